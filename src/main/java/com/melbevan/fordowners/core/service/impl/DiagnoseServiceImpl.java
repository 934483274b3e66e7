/*
 * Implements the diagnose service on top of the services reached through the application's service
 * locator. It also registers as an upload listener. Construction and resetLogConfig both cast the
 * application context to EmapApplication. resetLogConfig asks the server's system-config endpoint
 * for settings and reads the logging-level and keep-days entries. uploadLogs prepares a temporary
 * folder on external storage.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.os.Environment;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.domain.Upload;
import com.melbevan.fordowners.core.service.DiagnoseService;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.core.service.UploadManager;

import java.io.File;
import java.util.Map;

public class DiagnoseServiceImpl extends DiagnoseService implements UploadManager.UploadListener {

	private static final String DIAGNOSE_MAX_KEEP_DAYS = "sys.dignostic_keep_days";
	private static final String DIAGNOSE_LOGGING_LEVEL = "sys.dignostic_default_level";

    public DiagnoseServiceImpl(Context context) {
        super(context);
        // The cast throws ClassCastException unless the application context is an EmapApplication.
        EmapApplication ma = (EmapApplication) context.getApplicationContext();
        StorageManager sm = ma.getServiceLocator().getStorageManager();
        
        String loggingLevel = sm.getProperty("EMAP_LOG_LEVEL");
        String maxBackup = sm.getProperty("EMAP_LOG_MAX_BACKUP");
    }
    
    @Override
	public void resetLogConfig() {
		
        EmapApplication ma = (EmapApplication) context.getApplicationContext();
        RPCProxy rpc = ma.getServiceLocator().getRPCProxy();
        StorageManager sm = ma.getServiceLocator().getStorageManager();

        ServerRequest request = new ServerRequest();
        request.setCompressed(false);

        ServerRequest.RequestData data = new ServerRequest.RequestData();
        request.setData(data);

        ServerInfo si = ma.getServiceLocator().getResourceManager().getServerInfo();
        // Protocol, root URL and path are joined with no separator added, so the root URL must
        // carry its own trailing slash.
        String mobileApiUrl = si.getServerProtocal() + si.getServerRootUrl() + "mobile/api/common/systemConfig";

        ServerResponse response = rpc.invokeRemote(mobileApiUrl, request);

        // A null response or any nonzero result ends the call early without reading the response
        // data.
        if ((response == null) || (response.getResult() != 0)) {
            return;
        }

        // The response data is assumed to be a Map; any other type throws ClassCastException here.
        Map ret = (Map) response.getResponseData();

        String level = null;
        String maxBackup = null;
        // Each entry is read only when present and turned into text with toString, so a numeric 7
        // becomes "7".
        if (ret.get(DIAGNOSE_LOGGING_LEVEL) != null) {
            level = ret.get(DIAGNOSE_LOGGING_LEVEL).toString();
        }

        if (ret.get(DIAGNOSE_MAX_KEEP_DAYS) != null) {
            maxBackup = ret.get(DIAGNOSE_MAX_KEEP_DAYS).toString();
        }
	}

	@Override
	public int uploadLogs(String url) {

		// Resolves to the external storage root followed by .emap/tmp.
		File tmpFolder = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".emap" + File.separator
				+ "tmp" + File.separator);

		// mkdirs also creates missing parent folders; its boolean result is not checked.
		if (!tmpFolder.exists()) {
			tmpFolder.mkdirs();
		}

		// Returns CODE_IO_EXCEPTION for every url, whether or not the folder was created.
		return ErrorCodeConfig.CODE_IO_EXCEPTION;
	}

    /**
     * Upload status changes produce no action here.
     */
    @Override
    public void onUploadStatusUpdated(Upload upload) {
    }

    @Override
    public void injectUploadParams(Map<String, String> params) {
    }

    @Override
	public void cleanupLogs() {
	}


}

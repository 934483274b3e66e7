package com.melbevan.fordowners.core.service;

import android.content.Context;

import java.util.Map;

/**
 * Log diagnostics contract. Extending EmapService gives implementations a main-thread handler
 * through sendMessage, for UI work such as reporting uploadLogs results.
 */
public abstract class DiagnoseService extends EmapService {

	public DiagnoseService(Context context) {
		super(context);
	}

	/**
	 * GZip and upload all logs to server
	 * @param filePath
	 * @return 0 for success negative for errors
	 */
	public abstract int uploadLogs(String filePath);


	/**
	 * In this method you may or may not provide some extra upload params
	 * It's extra params, which usually contains some information to help
	 * diagnose issues.
	 * @param params needs to be injected
	 */
	public abstract void injectUploadParams(Map<String, String> params);

	/**
	 * Reset the system log configuration, may reset the log4j and other
	 * log configuration.
	 */
	public abstract void resetLogConfig(); 
	
	
	/**
	 * Clean up all the logs 
	 * may not remove all logs
	 */
	public abstract void cleanupLogs();
}

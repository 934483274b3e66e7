/*
 * Runs a Cordova plugin that turns JavaScript upload, download, cancel and progress commands into
 * service requests handled by the application's UploadManager and DownloadManager, and passes any
 * other action to FileTransfer. A start command parses a threadId plus service data, builds a
 * ServerRequest, serializes it to JSON, URL-encodes it into a query string, and hands the
 * resulting URL to a manager on the Cordova thread pool. Each running task has a TaskInfo entry
 * keyed by threadId in one of two maps. Manager status callbacks update or remove that entry and
 * answer the original CallbackContext. Cancel commands only set a flag that a later callback acts
 * on, and progress commands read the entry's stored progress.
 */
package com.melbevan.fordowners.core.plugin;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.Download;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.Upload;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.UploadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.filetransfer.FileTransfer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmapFileTransfer extends FileTransfer {

	/**
	 * Action names sent from JavaScript; execute compares them ignoring case, so "Download" also
	 * starts a download.
	 */
	public static final String CMD_DOWNLOAD_FILE = "download";
	public static final String CMD_CANCEL_DOWNLOAD = "cancelDownload";
	public static final String CMD_UPLOAD_FILE = "upload";
	public static final String CMD_CANCEL_UPLOAD = "cancelUpload";
	public static final String CMD_GET_DOWNLOAD_PROGRESS = "getDownloadProgress";
	public static final String CMD_GET_UPLOAD_PROGRESS = "getUploadProgress";
	
	/**
	 * Downloads and uploads both use the "threadId" key, but each is looked up in its own map, so
	 * one id may name an upload and a download at the same time.
	 */
	public static final String DOWNLOAD_ATTRI_ID = "threadId";
	public static final String DOWNLOAD_ATTRI_DATA = "data";
	public static final String DOWNLOAD_ATTRI_DATA_SERVICE_NAME = "serviceName";
	public static final String DOWNLOAD_ATTRI_DATA_URLPARAMETER = "urlParameter";
	public static final String DOWNLOAD_ATTRI_DATA_INPUTDATA = "inputData";
	public static final String DOWNLOAD_RET_RELATIVEPATH = "relativePath";
	public static final String DOWNLOAD_RET_FILENAME = "filename";
	
	public static final String UPLOAD_ATTRI_ID = "threadId";
	public static final String UPLOAD_ATTRI_PATH = "path";
	public static final String UPLOAD_ATTRI_DATA_SERVICE_NAME = "serviceName";

	
	public static final String PROGRESS_RET_PROGRESS = "progress";

	private static final String TAG = EmapFileTransfer.class.getSimpleName();
	
	/**
	 * Live tasks keyed by threadId. An entry is added when a start command is accepted and removed
	 * on a terminal status, so a second start with the same id fails and a later progress query
	 * reports no task. Every access locks the map itself.
	 */
	private HashMap<String, TaskInfo> mActivatedDownloadTasks = new HashMap<String, TaskInfo>();
    private HashMap<String, TaskInfo> mActivatedUploadTasks = new HashMap<String, TaskInfo>();

    
    /**
     * Per-task state shared between the JavaScript-facing command methods and manager callbacks on
     * other threads. Each accessor is synchronized because progress is read after the map lock is
     * released. The uuid stays null until the manager reports status 1, and only a cancel command
     * sets the aborted flag.
     */
    public static class TaskInfo {
    	private int progress = 0;
    	private String uuid = null;
    	private boolean isAborted = false;
    	public synchronized int getProgress() {
			return progress;
		}
		public synchronized void setProgress(int progress) {
			this.progress = progress;
		}
		public synchronized String getUuid() {
			return uuid;
		}
		public synchronized void setUuid(String uuid) {
			this.uuid = uuid;
		}
		public synchronized boolean isAborted() {
			return isAborted;
		}
		public synchronized void setAborted(boolean isAborted) {
			this.isAborted = isAborted;
		}
    }

    /**
     * Returns true for the six handled actions even when the command then fails, because those
     * failures go through the callback; only unmatched actions return the FileTransfer result.
     */
    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if (action.equalsIgnoreCase(CMD_DOWNLOAD_FILE)) {
        	doDownloadFile(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_CANCEL_DOWNLOAD)) {
        	doCancelDownload(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_UPLOAD_FILE)) {
        	doUploadFile(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_CANCEL_UPLOAD)) {
        	doCancelUpload(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_GET_DOWNLOAD_PROGRESS)) {
        	doGetDownloadProgress(args, callbackContext);
        } else if (action.equalsIgnoreCase(CMD_GET_UPLOAD_PROGRESS)) {
        	doGetUploadProgress(args, callbackContext);
        } else { 
        	ret = super.execute(action, args, callbackContext);
        }
		
		return ret;
	}

	/**
	 * Replies asynchronously: this method sends nothing unless the id is already active or the
	 * arguments fail to parse. Otherwise the UploadManager listener sends success or error later,
	 * when it sees a terminal status.
	 */
	protected void doUploadFile(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication application = (EmapApplication)this.cordova.getActivity().getApplication();
        final UploadManager uploadMgr = application.getServiceLocator().getUploadManager();
        ServerInfo serverInfo = application.getServiceLocator().getResourceManager().getServerInfo();

        try {
        	JSONObject object = args.getJSONObject(0);
            final String taskId = object.getString(UPLOAD_ATTRI_ID);

            // The id is claimed before the rest of the arguments are read, so two uploads with the
            // same threadId cannot both start; a parse failure below is handled in the catch.
            synchronized (mActivatedUploadTasks) {
            	if (!mActivatedUploadTasks.containsKey(taskId)) {
            		TaskInfo info = new TaskInfo();
                	mActivatedUploadTasks.put(taskId, info);
            	} else {
            		// A task with this id is already running
            		EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
            		callbackContext.error(result.toJSONObject());
            		return;
            	}
            }
           
            final String path = object.getString(UPLOAD_ATTRI_PATH);
            
            JSONObject data = object.getJSONObject("data");
            String serviceName = data.getString(UPLOAD_ATTRI_DATA_SERVICE_NAME);
            JSONObject inputData = data.getJSONObject("inputData");
            
            // Values keep their array order, and an empty array gives a zero-length argument
            // array.
            JSONArray urlparam = data.getJSONArray("urlParameter");
            String[] urlargs = new String[urlparam.length()];
            for (int i = 0; i < urlparam.length(); i++) {
            	urlargs[i] = urlparam.getString(i);
            }
            
            // Every inputData value is flattened to a string with optString, so numbers and nested
            // objects arrive as their text, e.g. {"n":5} becomes n -> "5".
            Map<String, String> iData = new HashMap<String, String>();
            Iterator<String> iterator = inputData.keys();
            while (iterator.hasNext()) {
            	String key_iDatda = iterator.next();
            	String value_iData = inputData.optString(key_iDatda);
            	iData.put(key_iDatda, value_iData);
            }
            
			ServerRequest request = new ServerRequest();
			ContainerInfo containerInfo = application.getServiceLocator().getResourceManager().getContainerInfo();
			request.setDeviceUUID(containerInfo.getDeviceId());
			
            ServerRequest.RequestData rdata = new ServerRequest.RequestData();
			rdata.setServiceName(serviceName);
			rdata.setInputData(iData);
			rdata.setUrlParameter(urlargs);
			request.setData(rdata);
			
			// Runs after the request is complete and before it is serialized, so an override can
			// change any field that goes into reqJson.
			injectServerRequest(request);
			
            ObjectMapper mapper = new ObjectMapper();
            String value = "";
            // If Jackson cannot serialize the request, the stack trace is printed and the URL is
            // still built and sent using the value as first set.
            try {
                value = mapper.writeValueAsString(request);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            
           try {
			// Encodes the JSON for use as a query value, e.g. {"a":1} becomes %7B%22a%22%3A1%7D.
			// UTF-8 is a charset Java must support, so the catch is not reached for this name.
			value = URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
            // The root URL is joined to "mobile/api/..." with no separator added, so it must
            // already end with a slash; the whole request travels in the reqJson query parameter.
            final String serviceUrl = serverInfo.getServerProtocal() + serverInfo.getServerRootUrl() + "mobile/api/services/invoke?reqJson=" + value;
            // The manager call runs off the thread that invoked execute, which returns at once, so
            // the listener fires after this method has finished.
            cordova.getThreadPool().execute(new Runnable() {
				@Override
                public void run() {
					// No extra headers are sent with the upload.
					HashMap<String, String> headers = new HashMap<String, String>();
					uploadMgr.uploadToFile(path, serviceUrl, taskId, headers, new UploadManager.UploadListener() {
						@Override
						public void onUploadStatusUpdated(Upload up) {
							// Callbacks run under the map lock, so removing an entry here cannot
							// interleave with a cancel or a new start for the same id.
							synchronized (mActivatedUploadTasks) {
								TaskInfo info = mActivatedUploadTasks.get(taskId);
								// A missing entry means the task has already been removed, and the
								// callback then does nothing.
								if (info == null) {
				                	return;
				                } 
								int status = up.getStatus();
				                // Statuses 3, 5 and 4 end the task. Each removes the entry before
				                // replying, answering with CODE_OK, CODE_CANCEL and
				                // CODE_IO_EXCEPTION respectively. Statuses outside 1 to 5 are
				                // ignored and leave the entry in place.
				                if (3 == status) {
				                	/*
				                	 * Upload success
				                	 */
				                	mActivatedUploadTasks.remove(taskId);
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
				                	callbackContext.success(result.toJSONObject());
				                } else if (5 == status) {
				                	/*
				                	 * Upload failed
				                	 */
				                	mActivatedUploadTasks.remove(taskId);
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null);
				                	callbackContext.error(result.toJSONObject());
				                } else if (4 == status) {
				                	/*
				                	 * Upload failed
				                	 */
				                	mActivatedUploadTasks.remove(taskId);
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null);
				                	callbackContext.error(result.toJSONObject());
				                } else if (2 == status) {
				                	/*
				                	 * Upload uploading process
				                	 */
				                    if (info.isAborted()) {
				                    	// A pending cancel is carried out here using the uuid
				                    	// recorded at status 1. While the task is flagged,
				                    	// progress is not updated, so a progress query keeps
				                    	// returning the last stored value.
				                    	uploadMgr.abort(info.getUuid());
				                    } else {
				                    	info.setProgress(up.getProgress());
				                    }
				                } else if (1 == status) {
				                	/*
				                	 * Upload uploading process
				                	 */
				                	String uuid = up.getUuid();
				                	// Records the manager's uuid, which abort needs; a cancel that
				                	// arrived before this status is applied right away.
				                	info.setUuid(uuid);
				                	if (info.isAborted()) {
				                    	uploadMgr.abort(uuid);
				                    }
				                }
							}
						}
					});
                }
	        });
        } catch (JSONException e) {
        	// A threadId registered above is released, so a later upload can use it.
        	JSONObject object = args.optJSONObject(0);
        	if (object != null && object.has(UPLOAD_ATTRI_ID)) {
        		synchronized (mActivatedUploadTasks) {
        			mActivatedUploadTasks.remove(object.optString(UPLOAD_ATTRI_ID));
        		}
        	}
        	// Missing or mistyped fields end here with Cordova's JSON_EXCEPTION status rather than
        	// an EmapClientResult.
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return;
        }
	}
	
	/**
	 * Empty hook called by both start methods with the fully built request.
	 */
	protected void injectServerRequest(ServerRequest request) {
		
	}
	
	/**
	 * Cancellation is cooperative: this only flags the entry, and the abort itself happens when
	 * the manager next reports status 1 or 2 for that task.
	 */
	protected void doCancelUpload(JSONArray param, CallbackContext callbackContext) {
		try {
        	String taskId = param.getJSONObject(0).getString(UPLOAD_ATTRI_ID);
            synchronized (mActivatedUploadTasks) {
            	if (mActivatedUploadTasks.containsKey(taskId)) {
            		mActivatedUploadTasks.get(taskId).setAborted(true);
                }
            }
            
            // Success is returned even for an unknown or finished threadId, so this reply does not
            // show whether a running task was flagged.
            EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
            callbackContext.success(result.toJSONObject());
		} catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
	}

	/**
	 * Builds the request the same way as doUploadFile, but sends it to the invokeStream endpoint
	 * through DownloadManager; the file's location comes back in the success result.
	 */
	protected void doDownloadFile(JSONArray args, CallbackContext callbackContext) {
		EmapApplication application = (EmapApplication)this.cordova.getActivity().getApplication();
        ServerInfo serverInfo = application.getServiceLocator().getResourceManager().getServerInfo();
		
        try {
        	JSONObject object = args.getJSONObject(0);
            final String taskId = object.getString(DOWNLOAD_ATTRI_ID);
            
            JSONObject data = object.getJSONObject(DOWNLOAD_ATTRI_DATA);
            String serviceName = data.getString(DOWNLOAD_ATTRI_DATA_SERVICE_NAME);
            JSONObject inputData = data.getJSONObject(DOWNLOAD_ATTRI_DATA_INPUTDATA);
            JSONArray urlparam = data.getJSONArray(DOWNLOAD_ATTRI_DATA_URLPARAMETER);
            String[] urlargs = new String[urlparam.length()];
            for (int i = 0; i < urlparam.length(); i++) {
            	urlargs[i] = urlparam.getString(i);
            }
            
            Map<String, String> iData = new HashMap<String, String>();
            Iterator<String> iterator = inputData.keys();
            while (iterator.hasNext()) {
            	String key_iDatda = iterator.next();
            	String value_iData = inputData.optString(key_iDatda);
            	iData.put(key_iDatda, value_iData);
            }
            
            
            final ServerRequest request = new ServerRequest();
			ContainerInfo containerInfo = application.getServiceLocator().getResourceManager().getContainerInfo();
			request.setDeviceUUID(containerInfo.getDeviceId());
			
            ServerRequest.RequestData rdata = new ServerRequest.RequestData();
			rdata.setServiceName(serviceName);
			rdata.setInputData(iData);
			rdata.setUrlParameter(urlargs);
			request.setData(rdata);
			
			injectServerRequest(request);
			
            ObjectMapper mapper = new ObjectMapper();
            String value = "";
            try {
				value = mapper.writeValueAsString(request);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
            try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            final String serviceUrl = serverInfo.getServerProtocal() + serverInfo.getServerRootUrl() + "mobile/api/services/invokeStream?reqJson=" + value;

            Log.d(TAG, serviceUrl);
            
            // Here the id is claimed only after every argument has parsed, so a JSONException
            // never leaves an entry behind; a duplicate threadId gets CODE_ERROR_UNKNOWN and no
            // download starts.
            synchronized (mActivatedDownloadTasks) {
            	if (mActivatedDownloadTasks.containsKey(taskId)) {
            		EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
            		callbackContext.error(result.toJSONObject());
            		return;
            	}
            	TaskInfo info = new TaskInfo();
            	mActivatedDownloadTasks.put(taskId, info);
            }
            
            cordova.getThreadPool().execute(new Runnable() {
				@Override
                public void run() {
					// The manager is looked up on the worker thread; the listener uses the final
					// taskId and callbackContext captured from the command.
					EmapApplication application = (EmapApplication)EmapFileTransfer.this.cordova.getActivity().getApplication();
					DownloadManager downloadMgr = application.getServiceLocator().getDownloadManager();
					downloadMgr.download(serviceUrl, new DownloadManager.DownloadListener() {
						@Override
						public void onDownloadStatusUpdated(Download download) {
							synchronized (mActivatedDownloadTasks) {
								TaskInfo info = mActivatedDownloadTasks.get(taskId);
								if (info == null) {
				                	return;
				                } 
								int status = download.getStatus();
				                if (3 == status) {
				                	/*
				                	 * Download success
				                	 */
				                	mActivatedDownloadTasks.remove(taskId);
				                	HashMap<String, String> ret = new HashMap<String, String>();
									// The path reported by the manager is returned as the result
									// data under the "filename" key.
									ret.put(DOWNLOAD_RET_FILENAME, download.getPath());
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, ret);
				                	callbackContext.success(result.toJSONObject());
				                } else if (5 == status) {
				                	/*
				                	 * Download failed
				                	 */
				                	mActivatedDownloadTasks.remove(taskId);
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null);
				                	callbackContext.error(result.toJSONObject());
				                } else if (4 == status) {
				                	/*
				                	 * Download failed
				                	 */
				                	mActivatedDownloadTasks.remove(taskId);
				                	EmapClientResult result = EmapClientResult.generateEmapClientResult(EmapFileTransfer.this.cordova.getActivity(), ErrorCodeConfig.CODE_IO_EXCEPTION, null);
				                	callbackContext.error(result.toJSONObject());
				                } else if (2 == status) {
				                	/*
				                	 * Download downloading process
				                	 */
				                    info.setProgress(download.getProgress());
				                    // Unlike the upload listener, this one stores progress before
				                    // the abort check, so the value from the callback that
				                    // triggers the abort is kept.
				                    if (info.isAborted()) {
				                    	downloadMgr.abort(info.getUuid());
				                    }
				                } else if (1 == status) {
				                	/*
				                	 * Download downloading process
				                	 */
				                	String uuid = download.getUuid();
				                	info.setUuid(uuid);
				                	if (info.isAborted()) {
				                    	downloadMgr.abort(uuid);
				                    }
				                }
							}
						}
					});
                }
	        });
        } catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            return;
        }
	}
	
	protected void doCancelDownload(JSONArray args, CallbackContext callbackContext) {
		try {
			String taskId = args.getJSONObject(0).getString(DOWNLOAD_ATTRI_ID);
			synchronized (mActivatedDownloadTasks) {
				if (mActivatedDownloadTasks.containsKey(taskId)) {
					mActivatedDownloadTasks.get(taskId).setAborted(true);
		        }
			}
			
			EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
			callbackContext.success(result.toJSONObject());
		} catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
	}
	
	/**
	 * Reads the entry under the map lock and answers success with its progress divided by 100. A
	 * threadId with no entry, because it never started or has already ended, gets CODE_NO_UPLOAD.
	 */
	private void doGetUploadProgress(JSONArray args, CallbackContext callbackContext) {
		try {
			String taskId = args.getJSONObject(0).getString(UPLOAD_ATTRI_ID);
			TaskInfo task = null;
			synchronized (mActivatedUploadTasks) {
				task = mActivatedUploadTasks.get(taskId);
			}
			if (task != null) {
				// Integer progress becomes a fraction, e.g. 45 gives 0.45; before any progress
				// update it is 0.
				float progress = task.getProgress() / 100.0f;
				EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, progress);
				callbackContext.success(result.toJSONObject());
			} else {
				EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_NO_UPLOAD, null);
				callbackContext.error(result.toJSONObject());
			}
        } catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
	}
	
	/**
	 * Same contract as the upload version, but looked up in the download map; an unknown or
	 * finished threadId gets code 751.
	 */
	private void doGetDownloadProgress(JSONArray args, CallbackContext callbackContext) {
		// The entry is fetched under the lock and read afterwards through TaskInfo's own
		// synchronized getter.
		try {
			String taskId = args.getJSONObject(0).getString(DOWNLOAD_ATTRI_ID);
			TaskInfo task = null;
			synchronized (mActivatedDownloadTasks) {
				task = mActivatedDownloadTasks.get(taskId);
			}
			if (task != null) {
				float progress = task.getProgress() / 100.0f;
				EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, progress);
				callbackContext.success(result.toJSONObject());
			} else {
				EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_NO_DOWNLOAD, null);
				callbackContext.error(result.toJSONObject());
			}
        } catch (JSONException e) {
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
	}
}

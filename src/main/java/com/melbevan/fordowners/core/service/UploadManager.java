package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.Upload;

import java.util.Map;

/**
 * UploadManager
 * the upload functionality here is responsible of uploading a local file to a remote server
 */
public abstract class UploadManager extends EmapService {

	public UploadManager(Context context) {
		super(context);
	}

	/**
	 * Upload a local file to local cloud, or Server cloud
	 * @param filePath of the file to upload
	 * @param url
	 * @param params
	 * @param callback
	 * @return error code or zero
	 */
	public abstract int uploadToFile(String filePath, String url, Map<String, String> params, UploadListener callback);
	
	/**
	 * Upload a File to a url
	 * @param filePath
	 * @param url
	 * @param uuid names the task, so abort(uuid) stops it
	 * @param params
	 * @param callback
	 * @return
	 */
	public abstract int uploadToFile(String filePath, String url, String uuid, Map<String,String> params, UploadListener callback);
	
	/**
	 * Abort a specific upload task WITHOUT waiting for blocking thread.
	 * @param taskId
	 */
	public abstract int abort(String taskId);
	
	/**
	 * 
	 * UploadListener
	 *
	 */
	public interface UploadListener{
		/**
		 * Called with an Upload on each status change; abort identifies a task by taskId, not by
		 * URL.
		 */
		void onUploadStatusUpdated(Upload upload);
	}
}

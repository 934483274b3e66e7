package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.Download;

/**
 * Download Manager
 * Download a file to a temporary folder
 * This Service should post a {@link Download} data object
 * during download progress update
 * so UI can show progress
 */
public abstract class DownloadManager extends EmapService {

	
	/**
	 * Each instance gets its own main-looper handler from EmapService, so progress can be relayed
	 * to the UI through sendMessage.
	 */
	public DownloadManager(Context context) {
		super(context);
	}

	
	/**
	 * Download a url file to local path, the local path should 
	 * be within a temporary folder, your implement should handle
	 * that path generation. you may generate it from URI
	 * @param url
	 * @param listener
	 */
	public abstract void download(final String url, final DownloadListener listener);
	
	/**
	 * Download an url file 
	 * @param url
	 * @param listener
	 * @param uuid names the task and the file it is saved to in the download folder
	 * @param toReplace If set, a file already there is downloaded again even when complete
	 */
	public abstract void download(final String url, final DownloadListener listener,
			String uuid, boolean toReplace);


	/**
	 * Download a url file to local path, the local path should 
	 * be within a temporary folder, your implement should handle
	 * that path generation. you may generate it from URI
	 * @param url
	 * @param listener
	 */
	public abstract void downloadStream(final String url, final DownloadListener listener);


	/**
	 * Download an url file
	 * @param url
	 * @param listener
	 * @param uuid names the task and the file it is saved to in the download folder
	 * @param toReplace If set, a file already there is downloaded again even when complete
	 */
	public abstract void downloadStream(final String url, final DownloadListener listener,
							  String uuid, boolean toReplace);

	/**
	 * Abort a specific download task
	 * @param uuid
	 */
	public abstract void abort(String uuid);
	
	/**
	 * 
	 * Download listener callback
	 *
	 */
	public interface DownloadListener{
		/**
		 * Called for every progress update the implementation posts, so it may run many times per
		 * URL; keep the work done here short.
		 */
		void onDownloadStatusUpdated(Download download);
	}
	
}

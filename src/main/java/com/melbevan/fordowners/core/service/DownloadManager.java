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
	 * @param dir the dir is a relative dir to OEM root dir
	 * @param keepFileName If set, the file name will be decided by the URL
	 * otherwise, the file name will be assign automatically
	 */
	public abstract void download(final String url, final DownloadListener listener,
			String dir, boolean keepFileName);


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
	 * @param dir the dir is a relative dir to OEM root dir
	 * @param keepFileName If set, the file name will be decided by the URL
	 * otherwise, the file name will be assign automatically
	 */
	public abstract void downloadStream(final String url, final DownloadListener listener,
							  String dir, boolean keepFileName);

	/**
	 * Abort a specific download task
	 * @param url
	 */
	public abstract void abort(String url);
	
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

/*
 * Declares the B2C operations a MobiAppManagerImpl subclass must add: fetching metadata for a
 * session, logging in, logging out, and downloading a container version with a listener.
 */
package com.melbevan.fordowners.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.MobiAppMeta;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.impl.MobiAppManagerImpl;

public abstract class B2CMobiAppManager extends MobiAppManagerImpl{

	public B2CMobiAppManager(Context context) {
		super(context);
	}

	
	public abstract MobiAppMeta meta(String sessionid);
	
	public abstract String b2clogin();
	
	public abstract void b2clogout();
	public abstract void downloadContainer(String version,DownloadManager.DownloadListener listener);
}

package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.EventLog;

/**
 * Tracking service 
 * It's designed to log all event types to a local storage
 * And then upload to a server database.
 *
 */
public abstract class TrackService extends EmapService {

	/**
	 * logEvent caches locally; nothing reaches the server until uploadEventLogs is called.
	 */
	public TrackService(Context context) {
		super(context);
	}

	/**
	 * Log user actions of each MobiApp here
	 * @param eventLog
	 */
	public abstract void logEvent(EventLog eventLog);
	
	/**
	 * Upload cached log items into the server side
	 **/
	public abstract void uploadEventLogs();
}

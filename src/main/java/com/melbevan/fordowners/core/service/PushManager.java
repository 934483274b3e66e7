package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.PushMessage;

/**
 * Push Manager
 * Implement of this Manager is implemented in core libs, usually
 * there is no need to handle it in the invoker side.
 * 
 */
public abstract class PushManager extends EmapService {

	/**
	 * The intent action must match the receiver's filter exactly; a changed string means push
	 * intents are no longer delivered there.
	 */
	public static final String INTENT_ACTION_DEALPUSH = "com.hp.emap.droid.core.DEAL_PUSH";
	
	/**
	 * this stands for the primary key of the message
	 */
	public static final String PUSH_MESSAGE_UUID = "PUSH_MESSAGE_UUID";
	
	/**
	 * Push handling lives in core libs; the main-thread handler from EmapService lets an
	 * implementation hand incoming pushes to the UI.
	 */
	public PushManager(Context context) {
		super(context);
	}
	
	/**
	 * Send a push message to somebody 
	 * A sent push message will appear on the Server management service
	 * @param userName the user id of the user
	 * @param message the message json string
	 * @param actionUrl could be in a uri/URL scheme
	 */
	public abstract void sendPushMessage(String userName, String message, String actionUrl);
	
	/**
	 * Get current Push Message in the pool
	 * @return
	 */
	public abstract PushMessage getCurrentPush();
	
	/**
	 * clear a push message when you read it
	 * A push message will automatically be cleared when you call get with it
	 * @param pushMessage
	 */
	public abstract void clearPushMessage(PushMessage pushMessage);
	
}

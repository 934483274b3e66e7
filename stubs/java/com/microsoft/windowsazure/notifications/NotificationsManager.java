/*
 * Stand-in for the Azure notifications library's manager: it records which handler class takes
 * the pushes of a sender id, kept in the app's preferences so the receiver finds it later.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {

	static final String PREFS_NAME = "notifications_manager";
	static final String KEY_HANDLER = "handler_class";
	static final String KEY_SENDER = "sender_id";

	public static void handleNotifications(Context context, String senderId,
			Class<? extends NotificationsHandler> handlerClass) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_SENDER, senderId).putString(KEY_HANDLER, handlerClass.getName()).commit();
	}

	static NotificationsHandler getHandler(Context context) throws ReflectiveOperationException {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_HANDLER, null);
		return name == null ? null : (NotificationsHandler) Class.forName(name).newInstance();
	}
}

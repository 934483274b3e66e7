/*
 * Stand-in for the Azure notifications library's receiver: a push delivered to the app (the GCM
 * RECEIVE broadcast) goes to the handler that NotificationsManager recorded.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			NotificationsHandler handler = NotificationsManager.getHandler(context);
			if (handler != null) {
				handler.onReceive(context, intent.getExtras());
			}
		} catch (ReflectiveOperationException e) {
			Log.e("NotificationsBroadcastReceiver", "no handler", e);
		}
	}
}

/*
 * Turns each incoming push bundle into a status-bar notification; a tap on it reopens MobiAppAct
 * with the push's type and id as extras. The id sets both the PendingIntent request code and the
 * notification id. A second push with the same id therefore replaces the first notification and
 * updates its intent, while pushes with different ids show side by side.
 */
package com.melbevan.fordowners.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melbevan.fordowners.core.MobiAppAct;
import com.microsoft.windowsazure.notifications.NotificationsHandler;

/**
 * Shows each push as a status-bar notification with its title and msg; a tap opens MobiAppAct with
 * the push's type and id, which the page receives as a gotonotification event.
 */
public class NotificationHandler extends NotificationsHandler {

	public static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Bundle bundle) {
		String id = bundle.getString("id");
		Intent intent = new Intent(context, MobiAppAct.class);
		intent.putExtra("type", bundle.getString("type"));
		intent.putExtra("id", id);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// A null id maps to 0. Two different ids whose hashCode values are equal also share one
		// slot, so the later push replaces the earlier one.
		int requestCode = id == null ? 0 : id.hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This runs on every push; creating a channel with an id that already exists leaves that
		// channel in place.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
				NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(bundle.getString("title"))
				.setContentText(bundle.getString("msg"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(requestCode, notification);
	}
}

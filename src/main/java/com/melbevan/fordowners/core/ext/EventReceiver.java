/*
 * Turns an alarm broadcast into a posted notification: it wraps an intent for MobiAppAct in a
 * PendingIntent, makes sure the channel exists, then builds and posts the notification.
 */
package com.melbevan.fordowners.core.ext;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.R;

/**
 * Posts the local notification of an event set by UIManager.setPushNotification when its alarm
 * fires: the event's alert under emap_core_event_title; a tap opens MobiAppAct with the event's
 * mobiId and data.
 */
public class EventReceiver extends BroadcastReceiver {

	public static final String CHANNEL_ID = "event";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id's hash is both the request code and the notification id, so a second broadcast
		// with the same id replaces the first notification and its extras instead of adding one;
		// the broadcast must carry id, since a null extra makes hashCode throw.
		int requestCode = intent.getStringExtra("id").hashCode();
		Intent open = new Intent(context, MobiAppAct.class);
		open.putExtra("mobiId", intent.getStringExtra("mobiId"));
		open.putExtra("data", intent.getStringExtra("data"));
		// NEW_TASK is required to start an activity from a receiver's context; SINGLE_TOP reuses a
		// MobiAppAct already on top.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists changes nothing, so this runs on every event.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
				NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.emap_core_event_title))
				.setContentText(intent.getStringExtra("alert"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(requestCode, notification);
	}
}

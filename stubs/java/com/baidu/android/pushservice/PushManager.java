/*
 * Stand-in for Baidu's push service, which can't be had here. startWork binds this device to the
 * api key and delivers the bind result (user id and channel id derived from the key and the
 * device) to the app's PushMessageReceiver; stopWork stops that delivery.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	private static volatile boolean working = false;

	public static void startWork(final Context context, int loginType, String apiKey) {
		working = true;
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", apiKey == null || apiKey.length() == 0 ? 10001 : 0);
		intent.putExtra("app_id", context.getPackageName());
		intent.putExtra("user_id", String.valueOf(UUID.nameUUIDFromBytes((apiKey + ":" + device).getBytes()).getMostSignificantBits() & Long.MAX_VALUE));
		intent.putExtra("channel_id", String.valueOf(UUID.nameUUIDFromBytes((device + ":" + apiKey).getBytes()).getLeastSignificantBits() & Long.MAX_VALUE));
		intent.putExtra("request_id", UUID.randomUUID().toString());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (working) {
					context.sendBroadcast(intent);
				}
			}
		});
	}

	public static void stopWork(Context context) {
		working = false;
	}
}

/*
 * Stand-in for Google Cloud Messaging, a push service that can't be had here. register hands out
 * a registration id derived from the sender id and the device, as the service would for this
 * app on this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = senderId + ":" + device + ":" + context.getPackageName();
		return "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes("utf-8"));
	}
}

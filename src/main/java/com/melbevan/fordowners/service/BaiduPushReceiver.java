/*
 * Receives the Baidu push bind callback and logs its error code. Only on code 0 does it pass the
 * user and channel ids to B2CPNService for hub registration, so a failed bind is only logged.
 */
package com.melbevan.fordowners.service;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.melbevan.fordowners.plugin.B2CPNService;

/**
 * Takes the Baidu bind result and registers its user and channel with the China notification hub.
 */
public class BaiduPushReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		Log.d("BaiduPushReceiver", "onBind errorCode=" + errorCode);
		if (errorCode == 0) {
			B2CPNService.registerWithNotificationHubs(userId, channelId);
		}
	}
}

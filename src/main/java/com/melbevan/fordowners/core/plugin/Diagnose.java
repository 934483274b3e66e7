/*
 * Lets web code write to the Android log: the log command is formatted as a MobiLog line tagged
 * with the current app id and written on Cordova's thread pool. Any other action goes to the base
 * plugin.
 */
package com.melbevan.fordowners.core.plugin;

import android.util.Log;

import com.melbevan.fordowners.core.MobiAppAct;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnose extends CordovaPlugin {
	public static final String MOBI_LOG_PREFIX = "MobiLog";

	/**
	 * Produces lines such as MobiLog{"mobiId":"a1","message":"hi"}; the prefix lets these lines be
	 * picked out of other log output.
	 */
	private final static String MOBI_LOG_FORMAT = MOBI_LOG_PREFIX
			+ "{\"mobiId\":\"%s\",\"message\":\"%s\"}";

	public static final String COMMAND_KEY_LOG = "log";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// log
		if (COMMAND_KEY_LOG.equalsIgnoreCase(action)) {
			return log(args, callbackContext);
		}

		return super.execute(action, args, callbackContext);
	}

	public boolean log(final JSONArray args,
			final CallbackContext callbackContext) {
		MobiAppAct mobiAct = (MobiAppAct) cordova.getActivity();
		// The app id is read on the calling thread, before the work is queued.
		final String mobiId = mobiAct.getMobiApp().getId();
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				JSONObject obj = args.optJSONObject(0);
				// level is passed straight to Log.println as its priority; a missing level gives
				// 0.
				int level = obj.optInt("level", 0);
				String tag = obj.optString("tag");
				String msg = obj.optString("msg");

				// Double quotes are escaped so the message stays inside its JSON string: say "hi"
				// becomes say \"hi\".
				msg = msg.replaceAll("\\\"", "\\\\\"");
				Log.println(level, tag, String.format(MOBI_LOG_FORMAT, mobiId, msg));
			}
		});

		// True is returned at once, and no callback result is ever sent.
		return true;
	}
}

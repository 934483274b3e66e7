/*
 * Routes the social actions named below by name, ignoring case. For the five listed actions,
 * execute calls a handler whose body is empty and returns true, so no result is ever sent on the
 * callback. Any other action goes to the CordovaPlugin base implementation, whose answer is
 * returned as is.
 */
package com.melbevan.fordowners.core.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Social extends CordovaPlugin {

	public static final String CMD_IS_BOUND = "isBound";
	public static final String CMD_BIND = "bind";
	public static final String CMD_UNBIND = "unbind";
	public static final String CMD_SHARE_TO = "shareTo";
	public static final String SNS_WECHAT = "weichat";
	public static final String SNS_FACEBOOK = "facebook";
	public static final String SNS_SINA = "sina";
	public static final String CMD_FOLLOW = "follow";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// A matched action counts as handled whatever its handler does.
		boolean result = true;
		if (CMD_BIND.equalsIgnoreCase(action)) {
			doBind(args, callbackContext);
		} else if (CMD_UNBIND.equalsIgnoreCase(action)) {
			doUnBind(args, callbackContext);
		} else if (CMD_IS_BOUND.equalsIgnoreCase(action)) {
			isBound(args, callbackContext);
		} else if (CMD_SHARE_TO.equalsIgnoreCase(action)) {
			doShareTo(args, callbackContext);
		} else if (CMD_FOLLOW.equalsIgnoreCase(action)) {
			doFollow(args, callbackContext);
		} else {
			result = super.execute(action, args, callbackContext);
		}
		return result;
	}

	private void doFollow(JSONArray args, CallbackContext callbackContext) {
	}

	private void doShareTo(JSONArray args, CallbackContext callbackContext) {
	}

	private void isBound(JSONArray args, CallbackContext callbackContext) {
	}

	private void doUnBind(JSONArray args, CallbackContext callbackContext) {
	}

	private void doBind(JSONArray args, CallbackContext callbackContext) {
	}
}

/*
 * Answers the web layer's device registration and unregistration calls. execute compares the
 * action to the two command names ignoring case. It returns false for anything else, which Cordova
 * reports as an invalid action. Both handlers reply at once on the calling thread with an OK
 * plugin result carrying CODE_OK and no data, and neither reads args.
 */
package com.melbevan.fordowners.core.plugin;

import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PushNotification extends CordovaPlugin {

	private static final String TAG = PushNotification.class.getSimpleName();
	public static final String CMD_UNREGISTER_DEVICE = "unregisterDevice";
	public static final String CMD_REGISTER_DEVICE = "registerDevice";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean retValue = true;
		// Logs the full argument array at debug level on every call.
		Log.d(TAG, "execute action = " + action + " ; args = " + args);
		if (action.equalsIgnoreCase(CMD_REGISTER_DEVICE)) {
			doRegisterDevice(args, callbackContext);
		} else if (action.equalsIgnoreCase(CMD_UNREGISTER_DEVICE)) {
			doUnregisterDevice(args, callbackContext);
		} else {
			retValue = false;
		}
		return retValue;
	}

	private void doUnregisterDevice(JSONArray args, final CallbackContext callbackContext) {
		EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
		callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK,ecr.toJSONObject()));
	}

	private void doRegisterDevice(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		app.getServiceLocator().getResourceManager().getServerInfo();
		EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
		callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
	}

}

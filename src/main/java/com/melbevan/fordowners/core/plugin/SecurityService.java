/*
 * Encrypts and decrypts strings for the web layer using the application's SecurityManager and its
 * stored secret key. execute matches "encrypt" or "decrypt" ignoring case and passes any other
 * action to the CordovaPlugin base implementation. Each operation runs on Cordova's thread pool
 * and fetches the key before reading the "data" string from args[0]. It answers with an
 * EmapClientResult wrapped in an OK or ERROR plugin result.
 */
package com.melbevan.fordowners.core.plugin;

import android.text.TextUtils;
import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityService extends CordovaPlugin {

	private static final String TAG = SecurityService.class.getSimpleName();
	public static final String COMMAND_KEY_ENCRYPT = "encrypt";
	public static final String COMMAND_KEY_DECRYPT = "decrypt";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "execute action = " + action);
		if (COMMAND_KEY_ENCRYPT.equalsIgnoreCase(action)) {
			return encrypt(args, callbackContext);
		} else if (COMMAND_KEY_DECRYPT.equalsIgnoreCase(action)) {
			return decrypt(args, callbackContext);
		}
		return super.execute(action, args, callbackContext);
	}

	/**
	 * The work runs on the thread pool, so the result arrives after this method has returned true.
	 * args[0] is expected to be an object with a "data" string; without one the data counts as
	 * empty (602).
	 */
	public boolean encrypt(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				com.melbevan.fordowners.core.service.SecurityManager sManager = app.getServiceLocator().getSecurityManager();
				// The key is checked before the input, so with no key the caller gets
				// CODE_SECURITY_INVALID_KEY even when data is also empty.
				byte[] secretKey = sManager.getSecretKey();
				if (secretKey == null) {
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SECURITY_INVALID_KEY,
							null);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ecr.toJSONObject()));
				} else {
					JSONObject obj = args.optJSONObject(0);
					// A missing args[0], a non-object value there, or an absent "data" key all
					// give null or "", and TextUtils.isEmpty treats both as invalid input.
					String data = obj == null ? null : obj.optString("data");
					if (TextUtils.isEmpty(data)) {
						EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_INPUT_DATA_INVALID,
								null);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ecr.toJSONObject()));
					} else {
						// The string returned by SecurityManager is sent unchanged as the result
						// data.
						String result = sManager.encrypt(data, secretKey);
						EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, result);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
					}
				}
			}
		});
		return true;
	}

	/**
	 * Mirrors encrypt step for step and differs only in calling SecurityManager.decrypt. It
	 * returns true at once, and the result arrives later from the pool thread.
	 */
	public boolean decrypt(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				com.melbevan.fordowners.core.service.SecurityManager sManager = app.getServiceLocator().getSecurityManager();
				byte[] secretKey = sManager.getSecretKey();
				if (secretKey == null) {
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_SECURITY_INVALID_KEY,
							null);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ecr.toJSONObject()));
				} else {
					JSONObject obj = args.optJSONObject(0);
					String data = obj == null ? null : obj.optString("data");
					if (TextUtils.isEmpty(data)) {
						EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_INPUT_DATA_INVALID,
								null);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, ecr.toJSONObject()));
					} else {
						// The decrypted text is reported with CODE_OK and an OK status, the same
						// way encrypt reports its output.
						String result = sManager.decrypt(data, secretKey);
						EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, result);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
					}
				}
			}
		});
		return true;
	}

}

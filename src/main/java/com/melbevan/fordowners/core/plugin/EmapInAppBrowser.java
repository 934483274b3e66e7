/*
 * Exposes a single popupWebsite action that hands its arguments and callback to the application's
 * UIManager to open an in-app browser, then replies to JavaScript with an EmapClientResult.
 */
package com.melbevan.fordowners.core.plugin;

import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.service.UIManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.inappbrowser.InAppBrowser;
import org.json.JSONArray;
import org.json.JSONException;

public class EmapInAppBrowser extends InAppBrowser {
	
	public static final String COMMAND_KEY_POPUP_WEBSITE = "popupWebsite";
	
	private static final String TAG = EmapInAppBrowser.class.getSimpleName();
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "execute action = " + action + " ; args = " + args);
		
		// Any other action returns false without reaching InAppBrowser's own handling, so Cordova
		// reports it as an unknown action.
		boolean ret = false;
		if (COMMAND_KEY_POPUP_WEBSITE.equalsIgnoreCase(action)) {
			ret = popupWebSite(args, callbackContext);
		} 
		return ret;
    }
	
	private boolean popupWebSite(JSONArray args, CallbackContext callbackContext) {
		boolean ret = false;
		try {
			EmapApplication application = (EmapApplication)this.cordova.getActivity().getApplication();
			UIManager uiManager = application.getServiceLocator().getUIManager();
			// The callback is passed on as well, and this method also answers it right after the
			// call returns.
			uiManager.inAppBrowse(this.cordova.getActivity(), args, callbackContext);
			EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
			// Result
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
			ret = true;
		} catch(Exception ex) {
			EmapClientResult result = EmapClientResult.generateEmapClientResult(this.cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
			// Failures are also sent with Status.OK, so JavaScript must read the code in the
			// payload, here CODE_ERROR_UNKNOWN, to see that the popup failed; execute still gets
			// false.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
		} 
		return ret;
	}
}

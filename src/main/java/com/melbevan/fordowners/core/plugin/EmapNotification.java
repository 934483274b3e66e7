/*
 * A Cordova plugin that extends the stock dialogs Notification plugin with five extra actions and
 * passes every other action to the parent. The toast and dialog actions read their first argument
 * object on the calling thread and hand the work to the UIManager from the application's service
 * locator. The dialog actions answer the caller later, from the button click listener. The push
 * actions schedule or cancel a notification by id on Cordova's thread pool. Each of the five
 * handlers returns true, and a malformed first argument produces a JSON_EXCEPTION result.
 */
package com.melbevan.fordowners.core.plugin;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.service.UIManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.apache.cordova.dialogs.Notification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmapNotification extends Notification {
	public static final String COMMAND_KEY_SHOW_INSTANT_MESSAGE = "showInstantMessage";
	public static final String COMMAND_KEY_CONFIRM = "confirm";
	public static final String COMMAND_KEY_SHOW_MESSAGE_BOX = "showMessageBox";
	public static final String COMMAND_KEY_ADD_EVENT = "addEvent";
	public static final String COMMAND_KEY_REMOVE_EVENT = "removeEvent";
	private static final String TAG = EmapNotification.class.getSimpleName();
	
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		// Actions match case-insensitively, so "CONFIRM" also selects confirm; an unmatched action
		// reaches the parent plugin, so its standard dialog actions stay available.
		if (COMMAND_KEY_SHOW_INSTANT_MESSAGE.equalsIgnoreCase(action)){
			return showInstantMessage(args, callbackContext);
		} else if (COMMAND_KEY_CONFIRM.equalsIgnoreCase(action)) {
			return confirm(args, callbackContext);
		} else if (COMMAND_KEY_SHOW_MESSAGE_BOX.equalsIgnoreCase(action)) {
			return showMessageBox(args, callbackContext);
		} else if (COMMAND_KEY_ADD_EVENT.equalsIgnoreCase(action)) {
			return addEvent(args, callbackContext);
		} else if (COMMAND_KEY_REMOVE_EVENT.equalsIgnoreCase(action)) {
			return removeEvent(args, callbackContext);
		} else {
			return super.execute(action, args, callbackContext);
		}
	}
	
	private boolean showInstantMessage(JSONArray args, CallbackContext callbackContext) {
		try {
			// Throws when the first argument is missing or is not an object, which leads to the
			// JSON_EXCEPTION result below.
			JSONObject obj = args.getJSONObject(0);
			String content = obj.optString("content");
			// optLong falls back to 1000 when the key is absent or not numeric; a missing content
			// becomes an empty string.
			long duration = obj.optLong("duration", 1000L);
			EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
			UIManager uiManager = app.getServiceLocator().getUIManager();
			uiManager.showInstantMessage(cordova.getActivity(), content, duration);
			// OK is sent as soon as the request has been handed to UIManager, not when the message
			// disappears.
			callbackContext.sendPluginResult(new PluginResult(Status.OK));
		} catch (JSONException ex) {
			Log.e(TAG, "showInstantMessage params error");
			callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
		}
		
		return true;
	}
	
	private boolean confirm(JSONArray args, final CallbackContext callbackContext) {
		try {
			JSONObject obj = args.getJSONObject(0);
			// caption is the only required field here: getString throws when it is absent, so the
			// caller gets JSON_EXCEPTION and no dialog appears.
			String caption = obj.getString("caption");
			String description = obj.optString("description");
			String okCaption = obj.optString("okCaption");
			// optString returns "" for an absent key, so isEmpty covers both a missing caption and
			// an explicit empty one, and both fall back to the platform's localized OK text.
			if(TextUtils.isEmpty(okCaption)) {
				okCaption = cordova.getActivity().getString(android.R.string.ok);
			}
			String cancelCaption = obj.optString("cancelCaption");
			if(TextUtils.isEmpty(cancelCaption)) {
				cancelCaption = cordova.getActivity().getString(android.R.string.cancel);
			}
			
            EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
            UIManager uiManager = app.getServiceLocator().getUIManager();
            // The method returns true before the user responds, and the callback stays pending
            // until the listener below runs.
            uiManager.alert(cordova.getActivity(), caption, description, okCaption, cancelCaption, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel is reported as an error status with the cancel code, so the caller's
					// error callback fires. Every other button yields OK with code 0.
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						callbackContext.sendPluginResult(new PluginResult(Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_CANCEL, null).toJSONObject()));
					} else {
						callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
					}
				}
			});
		} catch (JSONException ex) {
			Log.e(TAG, "confirm params error");
			callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
		}
		
		return true;
	}
	
	private boolean showMessageBox(JSONArray args, final CallbackContext callbackContext) {
		try {
			JSONObject obj = args.getJSONObject(0);
			// Unlike confirm, every field is optional here, so a missing caption gives an empty
			// string rather than an error.
			String caption = obj.optString("caption");
			String description = obj.optString("description");
			String okCaption = obj.optString("okCaption");
			if(TextUtils.isEmpty(okCaption)) {
				okCaption = cordova.getActivity().getString(android.R.string.ok);
			}
			
            EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
            UIManager uiManager = app.getServiceLocator().getUIManager();
            // A null cancel caption is passed, so only the OK button text is supplied.
            uiManager.alert(cordova.getActivity(), caption, description, okCaption, null, null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Whichever button is pressed, the result is OK with CODE_OK, so the caller
					// cannot tell buttons apart.
					callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
				}
			});
		} catch (JSONException ex) {
			Log.e(TAG, "showMessageBox params error");
			callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
		}
		
		return true;
	}
	
	private boolean addEvent(final JSONArray args, final CallbackContext callbackContext) {
		// Parsing and scheduling run off the calling thread, so execute returns at once and the
		// result arrives from the pool thread.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					JSONObject obj = args.getJSONObject(0);
					String notificationId = obj.optString("id");
					// A missing id becomes "" and a missing or non-numeric beginTime becomes 0,
					// while a missing content object makes getJSONObject throw.
					long beginTime = obj.optLong("beginTime");
					String alert = obj.optString("alert");
					JSONObject content = obj.getJSONObject("content");
					String mobiId = content.optString("mobiId");
					JSONObject data = content.optJSONObject("data");
					String dataStr = null;
					// optJSONObject yields null when data is absent or not an object, so null is
					// passed on rather than the text "null".
					if(data != null) {
						dataStr = data.toString();
					}
					EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
					UIManager uiManager = app.getServiceLocator().getUIManager();
					uiManager.setPushNotification(notificationId, beginTime, mobiId, alert, null, dataStr);
					callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
				} catch (JSONException ex) {
					Log.e(TAG, "addEvent params error");
					callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
				}
			}
		});
		
		return true;
	}
	
	private boolean removeEvent(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// A missing id becomes "", and that empty id is still passed on to the cancel
					// call.
					String notificationId = args.getJSONObject(0).optString("id");
					
					EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
					UIManager uiManager = app.getServiceLocator().getUIManager();
					uiManager.cancelPushNotification(notificationId);
					// OK is sent only after cancelPushNotification returns without throwing.
					callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
				} catch (JSONException ex) {
					Log.e(TAG, "removeEvent params error");
					callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));
				}
			}
		});
		
		return true;
	}
}

/*
 * Lets the web layer read, write and remove string values by key through the application's
 * StorageManager. persistProperty, readProperty and removeProperty use the property methods, while
 * saveRuntime and loadRuntime use the separate memory-prop methods. Each action parses args[0] on
 * Cordova's thread pool and returns true at once. It later answers with CODE_OK and an OK status.
 */
package com.melbevan.fordowners.core.plugin;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.service.StorageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage extends CordovaPlugin {

	public static final String COMMAND_KEY_PERSIST_PROP = "persistProperty";
	public static final String COMMAND_KEY_READ_PROP = "readProperty";
	public static final String COMMAND_KEY_REMOVE_PROP = "removeProperty";
	public static final String COMMAND_KEY_SAVE_RUNTIME = "saveRuntime";
	public static final String COMMAND_KEY_LOAD_RUNTIME = "loadRuntime";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Action names are matched ignoring case; unknown ones go to the CordovaPlugin base
		// implementation.
		if (COMMAND_KEY_PERSIST_PROP.equalsIgnoreCase(action)) {
			return persistProperty(args, callbackContext);
		} else if (COMMAND_KEY_READ_PROP.equalsIgnoreCase(action)) {
			return readProperty(args, callbackContext);
		} else if (COMMAND_KEY_REMOVE_PROP.equalsIgnoreCase(action)) {
			return removeProperty(args, callbackContext);
		} else if (COMMAND_KEY_SAVE_RUNTIME.equalsIgnoreCase(action)) {
			return saveRuntime(args, callbackContext);
		} else if (COMMAND_KEY_LOAD_RUNTIME.equalsIgnoreCase(action)) {
			return loadRuntime(args, callbackContext);
		}
		return super.execute(action, args, callbackContext);
	}

	public boolean readProperty(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// args[0] is expected to be a JSON object. A missing "key" reads as "", and that
				// empty key is looked up as is.
				JSONObject jo = args.optJSONObject(0);
				String key = jo.optString("key");
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				StorageManager sManager = app.getServiceLocator().getStorageManager();
				String value = sManager.getProperty(key);
				// No status other than CODE_OK is produced here; whatever getProperty returns is
				// passed through unchanged.
				EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, value);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
			}
		});
		return true;
	}

	public boolean removeProperty(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = args.optJSONObject(0);
				String key = jo.optString("key");
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				StorageManager sManager = app.getServiceLocator().getStorageManager();
				// Removal is a write of null under the key, so what happens to the stored entry is
				// decided by StorageManager.setProperty.
				sManager.setProperty(key, null);
				EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
			}
		});
		return true;
	}

	public boolean persistProperty(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = args.optJSONObject(0);
				String key = jo.optString("key");
				// A missing "value" is stored as "". Clearing a key goes through removeProperty
				// instead.
				String value = jo.optString("value");
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				StorageManager sManager = app.getServiceLocator().getStorageManager();
				sManager.setProperty(key, value);
				EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
			}
		});
		return true;
	}

	public boolean saveRuntime(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = args.optJSONObject(0);
				String key = jo.optString("key");
				String value = jo.optString("value");
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				StorageManager sManager = app.getServiceLocator().getStorageManager();
				// Writes through setMemoryProp, whose values only loadRuntime reads back in this
				// plugin.
				sManager.setMemoryProp(key, value);
				EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
			}
		});
		return true;
	}

	public boolean loadRuntime(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = args.optJSONObject(0);
				String key = jo.optString("key");
				EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
				StorageManager sManager = app.getServiceLocator().getStorageManager();
				// Reads through getMemoryProp, so it finds values saved by saveRuntime but not
				// those written by persistProperty.
				String value = sManager.getMemoryProp(key);
				EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, value);
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ecr.toJSONObject()));
			}
		});
		return true;
	}

}

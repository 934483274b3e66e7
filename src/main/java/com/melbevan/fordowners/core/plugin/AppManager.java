/*
 * Exposes app-lifecycle commands to the web layer as a Cordova plugin: execute matches the action
 * name without regard to case and hands off to one handler per command. Start, stop and stop-all
 * go through the MobiAppManager found via the application's service locator. getMetadata and
 * appReady build the same nested device, container and app map on Cordova's thread pool, and
 * appReady also marks the current app ready and notifies its activity. Every handler reports an
 * EmapClientResult through the callback, often after execute has already returned true, and the
 * metadata commands need the activity to be a MobiAppAct.
 */
package com.melbevan.fordowners.core.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.service.MobiAppManager;
import com.melbevan.fordowners.core.service.ResourceManager;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends CordovaPlugin {
	private static final String TAG = AppManager.class.getSimpleName();

	public static final String COMMAND_KEY_START_APP = "startApp";
	public static final String COMMAND_KEY_STOP_APP = "stopApp";
	public static final String COMMAND_KEY_STOP_ALL = "stopAll";
	public static final String COMMAND_KEY_GET_META = "getMetadata";
	public static final String COMMAND_KEY_APP_READY = "appReady";
	public static final String COMMAND_KEY_SET_ORIENTATION = "setOrientation";

	public static final String ORIENTATION_ALL = "all";
	public static final String ORIENTATION_LANDSCAPE = "landscape";
	public static final String ORIENTATION_PORTRAIT = "portrait";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
        
        // Logs the arguments in full, including any params passed to startApp.
        Log.d(TAG, "execute action = " + action + " ; args = " + args);
        
		// start app
		if (COMMAND_KEY_START_APP.equalsIgnoreCase(action)) {
			return startApp(args, callbackContext);
		}

		// stop app
		if (COMMAND_KEY_STOP_APP.equalsIgnoreCase(action)) {
			return stopApp(args, callbackContext);
		}

		// stopAll
		if (COMMAND_KEY_STOP_ALL.equalsIgnoreCase(action)) {
			return stopAll(args, callbackContext);
		}

		// getMeta
		if (COMMAND_KEY_GET_META.equalsIgnoreCase(action)) {
			return getMeta(args, callbackContext);
		}

		// appReady
		if (COMMAND_KEY_APP_READY.equalsIgnoreCase(action)) {
			return appReady(args, callbackContext);
		}
		// setOrientation
		if (COMMAND_KEY_SET_ORIENTATION.equalsIgnoreCase(action)) {
			return setOrientation(args, callbackContext);
		}

		// Returning false tells Cordova the action is unknown.
		return false;
	}

	public boolean startApp(final JSONArray args,
			final CallbackContext callbackContext) {
		// The work runs on the UI thread, so the result is sent later and true here only means the
		// command was accepted.
		cordova.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				JSONObject obj = args.optJSONObject(0);
				String appId = obj.optString("appId");
				String indexPage = obj.optString("indexPage");
				// Params are passed on as a JSON string, or as null when absent or not an object.
				JSONObject params = obj.optJSONObject("params");

				EmapApplication app = (EmapApplication) cordova.getActivity()
						.getApplication();
				MobiAppManager mobiAppManager = app.getServiceLocator()
						.getMobiAppManager();
				MobiApp mobiApp = mobiAppManager.getMobiApp(appId);

				// Only known apps are started; an unknown id gets an ERROR status with
				// CODE_APP_NOT_EXIST.
				if (mobiApp != null) {
					mobiAppManager.startMobiApp(appId, indexPage,
							params == null ? null : params.toString());
					callbackContext.sendPluginResult(new PluginResult(
									Status.OK,
							 		EmapClientResult
									.generateEmapClientResult(cordova.getActivity(),
													ErrorCodeConfig.CODE_OK,
													null).toJSONObject()));
				} else {
					callbackContext.sendPluginResult(new PluginResult(
									Status.ERROR,
									EmapClientResult
											.generateEmapClientResult(
													cordova.getActivity(),
													ErrorCodeConfig.CODE_APP_NOT_EXIST,
													null).toJSONObject()));
				}
			}
		});

		return true;
	}

	public boolean stopApp(JSONArray args, CallbackContext callbackContext) {
		try {
			// getJSONObject, unlike optJSONObject in startApp, throws when the first argument is
			// missing or not an object, which ends in a JSON_EXCEPTION result; stopApp runs
			// entirely on the calling thread.
			JSONObject obj = args.getJSONObject(0);
			String appId = obj.optString("appId");

			EmapApplication app = (EmapApplication) cordova.getActivity()
					.getApplication();
			MobiAppManager mobiAppManager = app.getServiceLocator()
					.getMobiAppManager();
			MobiApp mobiApp = mobiAppManager.getMobiApp(appId);
			if (mobiApp != null) {
				mobiAppManager.stopMobiApp(appId);
				callbackContext.sendPluginResult(new PluginResult(Status.OK,
						EmapClientResult.generateEmapClientResult(
								cordova.getActivity(),
								ErrorCodeConfig.CODE_OK, null)
								.toJSONObject()));
			} else {
				callbackContext.sendPluginResult(new PluginResult(
						Status.ERROR,
						EmapClientResult
								.generateEmapClientResult(
										cordova.getActivity(),
										ErrorCodeConfig.CODE_APP_NOT_EXIST,
										null).toJSONObject()));
			}
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(
					Status.JSON_EXCEPTION));
		}
		return true;
	}

	public boolean stopAll(JSONArray args, CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity()
				.getApplication();
		MobiAppManager mobiAppManager = app.getServiceLocator()
				.getMobiAppManager();

		// No arguments are read, and the result is always OK.
		mobiAppManager.stopAllMobiApps();
		callbackContext.sendPluginResult(new PluginResult(Status.OK,
				EmapClientResult.generateEmapClientResult(cordova.getActivity(),
						ErrorCodeConfig.CODE_OK, null)
						.toJSONObject()));

		return true;
	}

	public boolean getMeta(JSONArray args, final CallbackContext callbackContext) {
		// The activity, app and container reads happen on the pool thread, not on the thread that
		// called execute.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				EmapApplication application = (EmapApplication) cordova
						.getActivity().getApplication();
				ResourceManager resouceManager = application.getServiceLocator()
						.getResourceManager();
				MobiAppAct act = (MobiAppAct) cordova.getActivity();
				MobiApp mobiApp = act.getMobiApp();
				ContainerInfo containerInfo = resouceManager.getContainerInfo();

				// Resulting shape: {device:{platform,name,uuid,version,versionCode},
				// container:{version,sourceRoot}, app:{id,label,version,description, and
				// optionally containerVer,minContainerVer}}.
				HashMap<String, Object> meta = new HashMap<String, Object>();

				// device
				HashMap<String, Object> device = new HashMap<String, Object>();
				device.put("platform", containerInfo.getOs());
				device.put("name", containerInfo.getDeviceModel());
				device.put("uuid", containerInfo.getDeviceId());
				device.put("version", containerInfo.getOsVersion());
                device.put("versionCode", containerInfo.getOsVersionCode());
				meta.put("device", device);

				// inject meta
				injectMeta(meta);

				// container
				HashMap<String, Object> container = new HashMap<String, Object>();
				// Injected entries are added between device and the rest, so a subclass may
				// replace "device", but any "container" or "app" key it adds is overwritten from
				// here on.
				container.put("version", containerInfo.getContainerVersion());
				container.put("sourceRoot", "file://" + mobiApp.getPath());
				meta.put("container", container);

				// app
				HashMap<String, Object> app = new HashMap<String, Object>();
				app.put("id", mobiApp.getId());
				app.put("label", mobiApp.getLabel());
				app.put("version", mobiApp.getVersion());
				app.put("description", mobiApp.getDescription());
				JSONObject jsonExtends = mobiApp.getJsonExtends();
				// The two version fields are added only when the app carries extension JSON; a key
				// missing there becomes an empty string.
				if (jsonExtends != null) {
					app.put("containerVer",
							jsonExtends.optString("containerVer"));
					app.put("minContainerVer",
							jsonExtends.optString("minContainerVer"));
				}

				meta.put("app", app);

				EmapClientResult result = EmapClientResult
						.generateEmapClientResult(cordova.getActivity(),
								ErrorCodeConfig.CODE_OK, meta);
				callbackContext.sendPluginResult(new PluginResult(Status.OK,
						result.toJSONObject()));

			}
		});

		return true;
	}

	public boolean appReady(JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Builds the same map as getMeta, so a change to the map's shape must be made in
				// both to keep them alike.
				EmapApplication application = (EmapApplication) cordova
						.getActivity().getApplication();
				ResourceManager resouceManager = application.getServiceLocator()
						.getResourceManager();
				MobiAppAct act = (MobiAppAct) cordova.getActivity();
				MobiApp mobiApp = act.getMobiApp();
				ContainerInfo containerInfo = resouceManager.getContainerInfo();

				HashMap<String, Object> meta = new HashMap<String, Object>();

				// device
				HashMap<String, Object> device = new HashMap<String, Object>();
				device.put("platform", containerInfo.getOs());
				device.put("name", containerInfo.getDeviceModel());
				device.put("uuid", containerInfo.getDeviceId());
				device.put("version", containerInfo.getOsVersion());
                device.put("versionCode", containerInfo.getOsVersionCode());
				meta.put("device", device);

				// inject meta
				injectMeta(meta);

				// container
				HashMap<String, Object> container = new HashMap<String, Object>();
				container.put("version", containerInfo.getContainerVersion());
				container.put("sourceRoot", "file://" + mobiApp.getPath());
				meta.put("container", container);

				// app
				HashMap<String, Object> app = new HashMap<String, Object>();
				app.put("id", mobiApp.getId());
				app.put("label", mobiApp.getLabel());
				app.put("version", mobiApp.getVersion());
				app.put("description", mobiApp.getDescription());
				JSONObject jsonExtends = mobiApp.getJsonExtends();
				if (jsonExtends != null) {
					app.put("containerVer",
							jsonExtends.optString("containerVer"));
					app.put("minContainerVer",
							jsonExtends.optString("minContainerVer"));
				}

				meta.put("app", app);

				// The app is marked ready before the result is sent, so the web side gets its
				// reply only after the flag is set.
				application.getServiceLocator().getMobiAppManager()
						.setAppReady(mobiApp.getId(), true);
				EmapClientResult result = EmapClientResult
						.generateEmapClientResult(cordova.getActivity(),
								ErrorCodeConfig.CODE_OK, meta);
				callbackContext.sendPluginResult(new PluginResult(Status.OK,
						result.toJSONObject()));

				// notify mobi
				act.onAppReady();
			}
		});
		return true;
	}

	public boolean setOrientation(JSONArray args,
			final CallbackContext callbackContext) {
		JSONObject obj = args.optJSONObject(0);
		// A missing orientation defaults to "all", which maps to unspecified and leaves the choice
		// to the system.
		String orientation = obj.optString("orientation", ORIENTATION_ALL);
		Activity activity = cordova.getActivity();
		// An unrecognised value leaves the current orientation as it is but still reports OK.
		if (orientation.equalsIgnoreCase(ORIENTATION_ALL)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (orientation.equalsIgnoreCase(ORIENTATION_LANDSCAPE)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (orientation.equalsIgnoreCase(ORIENTATION_PORTRAIT)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(activity, ErrorCodeConfig.CODE_OK, null).toJSONObject()));
		return true;
	}

    /**
     * Inject info into dictionary (meta) of get meta
     *
     * @param meta
     */
    protected void injectMeta(HashMap<String, Object> meta) {
    }
}

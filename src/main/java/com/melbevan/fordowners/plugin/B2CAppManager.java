/*
 * Extends the core AppManager plugin with three more JavaScript actions and adds update data to
 * the plugin metadata. execute matches action names without regard to case. logout asks the
 * MOBIAPP_SERVICE service to log out. upgradeApp compares the installed app version with the
 * stored latestVersion, then either reports that the app is already current or opens MobiAppAct
 * for a manual update and logs out. bringToBack moves the task to the background, and every other
 * action goes to the parent. injectMeta copies minVersion and latestVersion from the
 * StorageManager into an updateInfo map.
 */
package com.melbevan.fordowners.plugin;

import android.content.Intent;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.plugin.AppManager;
import com.melbevan.fordowners.core.service.MobiAppManager;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.service.B2CMobiAppManager;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class B2CAppManager extends AppManager {
	
	public static final String CMD_LOGOUT  = "logout";
	public static final String CMD_UPGRADE = "upgradeApp";
	public static final String CMD_BRINGTOBACK = "bringToBack";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays true for the three local actions, so they count as handled. logout and bringToBack
		// never send a callback result.
		boolean dispatched = true;
		
		if (CMD_LOGOUT.equalsIgnoreCase(action)){
			doLogout(args, callbackContext);
		}else if (CMD_UPGRADE.equalsIgnoreCase(action)){
			dispatched =  upgradeApp(args, callbackContext);
		} else if (CMD_BRINGTOBACK.equalsIgnoreCase(action)) {
			cordova.getActivity().moveTaskToBack(true);
		}else{
			dispatched = super.execute(action, args, callbackContext);
		}
		
		return dispatched;
	}
	
	private void doLogout(JSONArray args, CallbackContext callbackContext){
		EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
		// The service is looked up by key and cast. Whatever is registered under MOBIAPP_SERVICE
		// must be a B2CMobiAppManager, or the cast throws ClassCastException.
		B2CMobiAppManager service = (B2CMobiAppManager)app.getServiceLocator().lookupService("MOBIAPP_SERVICE");
		service.b2clogout();
	}

	private boolean upgradeApp(JSONArray args, CallbackContext callbackContext){
		
		try {
			// args[0] must be a JSON object. A missing appId becomes an empty string rather than
			// null, because optString is used.
			String appId = args.getJSONObject(0).optString("appId");
			EmapApplication app = (EmapApplication)cordova.getActivity().getApplication();
			MobiAppManager service = app.getServiceLocator().getMobiAppManager();
			MobiApp mobiApp = service.getMobiApp(appId);
			String lver = mobiApp.getVersion();
			StorageManager sm = app.getServiceLocator().getStorageManager();
			String rver = sm.getProperty("latestVersion");
			// Compared part by part as numbers, so 1.10 is newer than 1.9 and 1.0.1 newer than 1.0;
			// without a stored latestVersion nothing is newer.
			String[] lparts = lver.split("\\.");
			String[] rparts = rver == null ? lparts : rver.split("\\.");
			int diff = 0;
			// The loop stops at the first part that differs, and a part that is missing counts as
			// 0. Example: installed 1.9 against latest 1.10 gives 9 - 10 = -1 at the second part,
			// so an upgrade is started.
			for(int i = 0; diff == 0 && i < Math.max(lparts.length, rparts.length); i++){
				diff = (i < lparts.length ? Integer.parseInt(lparts[i]) : 0) - (i < rparts.length ? Integer.parseInt(rparts[i]) : 0);
			}
			// Zero or a positive value means the installed version is the same or newer, which is
			// answered with the already-new error code.
			if(diff>=0){
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_UPGRADE_ALREDY_NEW, null).toJSONObject()));
			}else{
				Intent intent = new Intent (app, MobiAppAct.class);
				intent.putExtra("manualUpdate", true);
				// The activity is started from the Application context, which has no calling task,
				// so FLAG_ACTIVITY_NEW_TASK is needed.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
				// Logout follows the launch of the update screen. This branch sends no success
				// result.
				doLogout(args, callbackContext);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@Override
	protected void injectMeta(HashMap<String, Object> meta){
		EmapApplication application = (EmapApplication)cordova.getActivity().getApplication();
		HashMap<String, Object> updateInfo = new HashMap<String, Object>();
		StorageManager storageManager = application.getServiceLocator().getStorageManager();
		updateInfo.put("minVersion", storageManager.getProperty("minVersion"));
		updateInfo.put("latestVersion", storageManager.getProperty("latestVersion"));
		meta.put("updateInfo", updateInfo);
	}
}

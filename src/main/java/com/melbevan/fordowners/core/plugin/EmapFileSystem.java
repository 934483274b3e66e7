/*
 * Offers a single deleteFile command to web code as a Cordova plugin. The path from the first
 * argument goes to the ResourceManager obtained through the application's service locator, and the
 * boolean it returns picks a success or an error callback. The delete runs on the thread that
 * calls execute, and other actions go to the base plugin.
 */
package com.melbevan.fordowners.core.plugin;

import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.service.ResourceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmapFileSystem extends CordovaPlugin {
	private static final String TAG = EmapFileSystem.class.getSimpleName();

    public final static String CMD_DELETE_FILE= "deleteFile";

    /**
     * Key in the argument object that holds the file path, as in {"path":"..."}.
     */
    public final static String DELETE_FILE_ATTRI_PATH= "path";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
        
        Log.d(TAG, "execute action = " + action + " ; args = " + args);
        
		// doDeleteFile
		if (action.equalsIgnoreCase(CMD_DELETE_FILE)) {

            doDeleteFile(args, callbackContext);
            
			// True is returned whatever the delete outcome, because the outcome goes to the
			// callback.
			return true;
		}

		return super.execute(action, args, callbackContext);
	}

    private void doDeleteFile(final JSONArray args,
                              final CallbackContext callbackContext) {


        try {
            JSONObject param = args.getJSONObject(0);
            // getString throws if "path" is missing, and getJSONObject throws if the first
            // argument is absent or not an object; both end in a JSON_EXCEPTION result.
            String filePath = param.getString(DELETE_FILE_ATTRI_PATH);

            EmapApplication application = (EmapApplication) cordova.getActivity()
                .getApplication();
            ResourceManager rmgr = application.getServiceLocator()
                .getResourceManager();

            boolean deleteResult = rmgr.deleteFile(filePath);

            if (deleteResult) {

                EmapClientResult result = EmapClientResult.generateEmapClientResult(
                    cordova.getActivity(), ErrorCodeConfig.CODE_OK,
                    true);

                // The success payload carries true as its data.
                callbackContext.success(result.toJSONObject());
            }
            else{

                EmapClientResult result = EmapClientResult.generateEmapClientResult(
                    cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN,
                    null);

                // A failed delete gives no cause, only CODE_ERROR_UNKNOWN with null data.
                callbackContext.error(result.toJSONObject());
            }

        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(
				Status.JSON_EXCEPTION));
        }
    }
}

package com.melbevan.fordowners.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class B2COpenFileUtil extends CordovaPlugin {
	
	public static final String CMD_OPENFILE = "openFile";
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean retVal = false;
		if(action.equals(CMD_OPENFILE)){
			// getString throws JSONException when filepath is missing, and the exception leaves
			// execute.
			String file = args.getJSONObject(0).getString("filepath");
			if(file.startsWith("file://")){
				file = file.replace("file://", "");
			}
			openFile(file,callbackContext);
			return true;
		}
		// Any other action returns false, so Cordova treats it as unknown.
		return retVal;
	}
	
	 private void openFile(String filePath,CallbackContext callbackContext) throws JSONException{
	        String extension=filePath.substring(filePath.lastIndexOf(".")+1,filePath.length()).toLowerCase();
	        String typeString = "*/*";
	        if (extension.equalsIgnoreCase("pdf")){
	            typeString = "application/pdf";
	        }
	        
	        final Intent intent = new Intent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        
	        final PackageManager packageManager = cordova.getActivity().getPackageManager();
	        packageManager.queryIntentActivities(intent,
	                PackageManager.MATCH_DEFAULT_ONLY);
	        
	    	try {
	            intent.setDataAndType(Uri.fromFile(new File(filePath)), typeString);
	    		cordova.getActivity().startActivity(intent);
	    	} catch (Exception e) {
	    		EmapClientResult errorCode = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_UNSUPPORT, null);
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorCode.toJSONObject()));
	    		return;

	    	}
	    	EmapClientResult resultCode = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null);
	    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, resultCode.toJSONObject()));
	        
	    }

}

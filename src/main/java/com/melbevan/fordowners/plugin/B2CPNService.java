/*
 * Cordova plugin that registers the device with an Azure Notification Hub, using either GCM or
 * Baidu push to deliver messages. regPNS keeps the requested tags and the activity context in
 * static fields. Depending on isChina, it then either registers a GCM id in the background or
 * starts Baidu push work. The Baidu path completes only later, when the static
 * registerWithNotificationHubs(userId, channelId) is called with Baidu's ids. That call depends on
 * the hub, tags, ctx and baiduCallbackContext left by the earlier regBaiduPNS. Both paths register
 * one template named template1 and report whether the returned tags say ON.
 */
package com.melbevan.fordowners.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.service.NotificationHandler;
import com.melbevan.fordowners.util.PNSConfigurationSettings;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.TemplateRegistration;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B2CPNService extends CordovaPlugin {
	
	public static final String CMD_REGISTERPNS = "regPNS";
	public static final String CMD_UNREGPNS = "unRegPNS";
    private GoogleCloudMessaging gcm;
    /**
     * Static so that the static Baidu completion can reach the hub created by the most recent
     * regPNS call.
     */
    private static NotificationHub hub;
    /**
     * Tags from the most recent regPNS request, read by both registration paths when they
     * register.
     */
    private static String[] tags;
    private static EmapApplication app;
    private static Context ctx;
    /**
     * Held until the Baidu completion sends its single result, then set back to null. A second
     * regPNS before that replaces it.
     */
    private static CallbackContext baiduCallbackContext;
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean dispatched = false;
		
		if (action.equals(CMD_REGISTERPNS)){
			JSONObject obj = args.getJSONObject(0);
			// tags is required. getJSONArray throws JSONException out of execute when it is
			// missing, while an empty array is allowed.
			JSONArray tagArray = obj.getJSONArray("tags");
			ctx = this.cordova.getActivity();
			tags = new String[tagArray.length()];
			for(int i=0;i<tags.length;i++){
				tags[i] = tagArray.getString(i);
			}
			// An absent isChina defaults to false, which means the GCM path.
			boolean isChina = obj.optBoolean("isChina",false);
			if(!isChina){
				regPNS(callbackContext);
			}else{
				regBaiduPNS(callbackContext);
			}
			
			dispatched = true;
		}
        
        return dispatched;
	}
	
	private void regPNS(CallbackContext callbackContext){
		// Handle any received notifications right away.
        NotificationsManager.handleNotifications(this.cordova.getActivity(), PNSConfigurationSettings.SENDER_ID, NotificationHandler.class);

        gcm = GoogleCloudMessaging.getInstance(this.cordova.getActivity());
        hub = new NotificationHub(PNSConfigurationSettings.NotificationHubName_GCM,
                PNSConfigurationSettings.NotificationHubConnectionString, this.cordova.getActivity());
        // The GCM path stops Baidu push work and the Baidu path starts it, so after a registration
        // only the chosen channel is running.
        PushManager.stopWork(this.cordova.getActivity());
        registerWithNotificationHubs(callbackContext);
	}
	
	private void regBaiduPNS(CallbackContext callbackContext){
		hub = new NotificationHub(PNSConfigurationSettings.NotificationHubName_China,
				PNSConfigurationSettings.NotficiationHubConnectionString_China, this.cordova.getActivity());
		// No result is sent here. The callback is kept for registerWithNotificationHubs(userId,
		// channelId) to answer later.
		baiduCallbackContext = callbackContext;
		ctx = this.cordova.getActivity();
		PushManager.startWork(this.cordova.getActivity().getApplicationContext(),
                0,
                PNSConfigurationSettings.API_KEY);
	}
	
	private void registerWithNotificationHubs(final CallbackContext callbackContext) {
        // GCM registration and the hub calls block on the network, so they run on a background
        // thread.
        new AsyncTask() {
            @SuppressWarnings("unchecked")
			@Override
            protected Object doInBackground(Object... params) {
                try {
                	// Any existing template1 registration is removed before the new one is made
                	// under the same name.
                	hub.unregisterTemplate("template1");
                    String regid = gcm.register(PNSConfigurationSettings.SENDER_ID);
                    
                    String msg_var = "msg_var";
                    String tilte_var = "title_var";
                    String key_var = "id_var";
                    String type_var = "type_var";
                    // GCM payload template in which each field under data holds a $(name)
                    // placeholder. Example: msg becomes $(msg_var).
                    String template = "{\"data\":{" +
                    		"\"msg\":\"$("+msg_var+")\"," +
                    		"\"title\":\"$("+tilte_var+")\"," +
                    		"\"id\":\"$("+key_var+")\"," +
                    		"\"type\":\"$("+type_var+")\"}}";
                    
                    Log.i("GCM Reg id", regid);
                    TemplateRegistration tr = null;
                    // With no tags, the registration is made without a tag argument rather than
                    // with an empty array.
                    if(tags.length>0){
                    	tr = hub.registerTemplate(regid, "template1",template,tags);
                    }else{
                    	tr = hub.registerTemplate(regid, "template1",template);
                    }
                    List<String> tagList = tr.getTags();
	    			boolean pnsON = false;
	    			// The first ON or OFF tag decides the result, and with neither pnsON stays
	    			// false. Example: tags [a, OFF, ON] give false.
	    			for(int i=0;i<tagList.size();i++){
	    				String t = tagList.get(i);
	    				if(TextUtils.equals("ON", t)){
	    					pnsON = true;
	    					break;
	    				}else if(TextUtils.equals("OFF", t)){
	    					pnsON = false;
	    					break;
	    				}
	    			}
	    			
                    EmapClientResult eResult = EmapClientResult.generateEmapClientResult(ctx, ErrorCodeConfig.CODE_OK, pnsON);
                	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,eResult.toJSONObject()));
                } catch (Exception e) {
                	EmapClientResult eResult = EmapClientResult.generateEmapClientResult(B2CPNService.this.cordova.getActivity(), ErrorCodeConfig.CODE_UNSUPPORT, null);
                	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, eResult.toJSONObject()));
                }
                return null;
            }
        }.execute(null, null, null);
    }
	
	/**
	 * Second half of the Baidu path, called with Baidu's user and channel ids. regBaiduPNS must
	 * have run first so that hub, tags, ctx and baiduCallbackContext are set.
	 */
	public static void registerWithNotificationHubs(final String mUserId,final String mChannelId) {
        new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("unchecked")
			@Override
            protected Void doInBackground(Void... params) {
	                try {
	                	hub.unregisterTemplate("template1");
	                    String tilte_var = "title_var";
	                    String description_var = "msg_var";
	                    String key_var = "id_var";
	                    String type_var = "type_var";
	                    // Baidu payload template with title and description at the top level and
	                    // id and type nested in custom_content.
	                    String template = "{" +
	                    		"\"title\":\"$("+tilte_var+")\"," +
	                    		"\"description\":\"$("+description_var+")\"," +
	                    		"\"custom_content\":{\"id\":"+"\"$("+key_var+")\","+"\"type\":"+"\"$("+type_var+")\"}"+
	                    		"}";
	                    
	                    TemplateRegistration tr = null;
	                    if(tags.length>0){
	                    	tr = hub.registerBaiduTemplate(mUserId, mChannelId, "template1", template,tags);
	                    }else{
	                    	tr = hub.registerBaiduTemplate(mUserId, mChannelId, "template1",template);
	                    }
	                    List<String> tagList = tr.getTags();
		    			boolean pnsON = false;
		    			// The rule is the same as on the GCM path: the first ON or OFF tag wins,
		    			// otherwise the result is false.
		    			for(int i=0;i<tagList.size();i++){
		    				String t = tagList.get(i);
		    				if(TextUtils.equals("ON", t)){
		    					pnsON = true;
		    					break;
		    				}else if(TextUtils.equals("OFF", t)){
		    					pnsON = false;
		    					break;
		    				}
		    			}
	                    EmapClientResult eResult = EmapClientResult.generateEmapClientResult(ctx, ErrorCodeConfig.CODE_OK, pnsON);
	                	baiduCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,eResult.toJSONObject()));
	                	// Cleared so the stored callback gets only one result.
	                	baiduCallbackContext = null;
	                } catch (Exception e) {
	                	EmapClientResult eResult = EmapClientResult.generateEmapClientResult(ctx, ErrorCodeConfig.CODE_UNSUPPORT, null);
	                	baiduCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, eResult.toJSONObject()));
	                	baiduCallbackContext = null;
	                }
                return null;
            }
        }.execute(null, null, null);
    }

}

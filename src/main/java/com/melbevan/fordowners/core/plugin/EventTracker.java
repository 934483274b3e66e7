/*
 * A Cordova plugin with one action, logEvent, which builds an EventLog from a tag and optional
 * data. It stamps the log with the app id, the device id and the time, then passes it to
 * TrackService on Cordova's thread pool. The caller gets OK right after the task is queued, so
 * success does not mean the event was recorded. Subclasses can change each event through
 * injectEventLog before it is logged.
 */
package com.melbevan.fordowners.core.plugin;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.EventLog;
import com.melbevan.fordowners.core.service.ResourceManager;
import com.melbevan.fordowners.core.service.TrackService;

import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker extends CordovaPlugin {
	public static final String COMMAND_KEY_LOG_EVENT = "logEvent";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (COMMAND_KEY_LOG_EVENT.equalsIgnoreCase(action)){
			return logEvent(args, callbackContext);
		} else {
			return super.execute(action, args, callbackContext);
		}
	}
	
	public boolean logEvent(final JSONArray args, CallbackContext callbackContext){
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				// optJSONObject returns null instead of throwing, so no argument shape leads to a
				// JSON error.
				JSONObject obj = args.optJSONObject(0);
				if (obj == null) {
					// Without an argument object the event is logged with no tag and no data.
					obj = new JSONObject();
				}
				String tag = obj.optString("tag");
				JSONObject data = obj.optJSONObject("data");
				// The cast requires the hosting activity to be a MobiAppAct, because its app id is
				// read below.
				MobiAppAct activity = (MobiAppAct)cordova.getActivity();
				EmapApplication application = ((EmapApplication) activity.getApplication());
				TrackService trackService = application.getServiceLocator().getTrackService();
				ResourceManager resourceManager = application.getServiceLocator().getResourceManager();
				ContainerInfo containerInfo = resourceManager.getContainerInfo();
				
				EventLog eventLog = new EventLog();
				eventLog.setType(tag);
				eventLog.setAppId(activity.getMobiApp().getId());
				eventLog.setDeviceId(containerInfo.getDeviceId());
				// The timestamp is taken when the pool task runs, which can be later than the
				// JavaScript call.
				eventLog.setTs(System.currentTimeMillis());
				if (data != null){
					// Converts the org.json object into a HashMap by serializing it and parsing
					// the text with Jackson; if parsing fails the stack trace is printed and the
					// event is still logged without data.
					ObjectMapper mapper = new ObjectMapper();
					try {
						HashMap dataMap = mapper.readValue(data.toString(), HashMap.class);
						eventLog.setData(dataMap);		  
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			 
				// Runs after every field is set and before logging, so a subclass sees the
				// complete event and its changes are recorded.
				injectEventLog(eventLog);

				trackService.logEvent(eventLog);
			}
		});
		// Sent on the calling thread right after queueing, before the background task has run.
		callbackContext.sendPluginResult(new PluginResult(Status.OK, EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, null).toJSONObject()));
		return true;
	}
	
	// Hook for subclasses to adjust the event before it is logged.
	protected void injectEventLog(EventLog eventLog){
		
	}
}

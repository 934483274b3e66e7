/*
 * Turns an "execServiceConnector" call from JavaScript into a server RPC. The first argument is
 * parsed into a service name, a string map of inputs and flags, and built into a ServerRequest
 * that subclasses may extend. RPCProxy then sends it on a Cordova pool thread, and the outcome
 * goes back through the callback. A main-looper timer reports a timeout error if no response has
 * been stored by the deadline.
 */
package com.melbevan.fordowners.core.plugin;

import android.os.Handler;
import android.os.Looper;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.service.RPCProxy;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * execServiceConnector
 * Input:
	 * { 
	 * 	 data: {
	 * 			serviceName: '',
	 * 			inputData: ''
	 * 	 },
	 * 	 encrypt: true|false, 		// Optional, default to false
	 * 	 compressed: true|false, 	// Optional, default to false
	 * 	 timeOut: <milliseconds>	// Optional, default to 30 seconds
	 * }
 * 
 *
 */
public class WebService extends CordovaPlugin{
	
	public static final String CMD_EXEC_CONNECTOR = "execServiceConnector";
	public static final String EXEC_CONNECTOR_ATTRI_DATA = "data";
	public static final String EXEC_CONNECTOR_ATTRI_SERVICE_NAME = "serviceName";
	public static final String EXEC_CONNECTOR_ATTRI_INPUT_DATA = "inputData";
	public static final String EXEC_CONNECTOR_ATTRI_ENCRYPT = "encrypt";
	public static final String EXEC_CONNECTOR_ATTRI_COMPRESSED = "compressed";
	public static final String EXEC_CONNECTOR_ATTRI_TIMEOUT = "timeOut";
	
	@Override
	public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		// The action name is matched ignoring case. Returning true marks the call as handled even
		// though the result arrives later from the worker thread.
		if(action.equalsIgnoreCase(CMD_EXEC_CONNECTOR)){
			doExecConnector(args, callbackContext);
			return true;
		}else{
			return super.execute(action, args, callbackContext);
		}
	}
	
	/**
	 * Method to do exec connector
	 * @param jsonArray
	 * @param callbackContext
	 */
	private void doExecConnector(final JSONArray jsonArray, final CallbackContext callbackContext){
		// The hosting application must be an EmapApplication, because it supplies both the RPC
		// proxy and the server settings.
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		final RPCProxy rpcproxy = app.getServiceLocator().getRPCProxy();

		try{
			// A missing first argument or a missing "data" object throws JSONException, which the
			// outer catch reports.
			JSONObject object = jsonArray.getJSONObject(0);
			JSONObject data = object.getJSONObject(EXEC_CONNECTOR_ATTRI_DATA);
			
			final String serviceName = data.getString(EXEC_CONNECTOR_ATTRI_SERVICE_NAME);
			JSONObject inputData = null;
			// "inputData" may be a nested object or a string holding JSON; for example, the string
			// "{\"a\":1}" is parsed into the object {a:1}. If it is neither, the inner call throws
			// to the outer catch.
			try{
				inputData = data.getJSONObject(EXEC_CONNECTOR_ATTRI_INPUT_DATA);
			}catch(Exception e){
				String inputString = data.getString(EXEC_CONNECTOR_ATTRI_INPUT_DATA);
				inputData = new JSONObject(inputString);
			}
			// optBoolean yields false when the key is absent, and the timeout falls back to 30000
			// ms.
			final boolean compressed = object.optBoolean(EXEC_CONNECTOR_ATTRI_COMPRESSED);
			final boolean encrypt = object.optBoolean(EXEC_CONNECTOR_ATTRI_ENCRYPT);
			final int timeout = object.optInt(EXEC_CONNECTOR_ATTRI_TIMEOUT, 30000);
			
			// Every value is flattened to text for the request map, so 1 becomes "1" and a nested
			// object becomes its JSON text.
			final HashMap<String, String> inData = new HashMap<String, String>();
	        Iterator<String> iter = inputData.keys();
	        while (iter.hasNext()) {
	            String key = iter.next();
	            String value = inputData.getString(key);
	            inData.put(key, value);
	        }
			
			final ServerRequest request = new ServerRequest();
			request.setCompressed(compressed);
			request.setEncrypt(encrypt);
			
			ServerRequest.RequestData reqData = new ServerRequest.RequestData();
			reqData.setServiceName(serviceName);
			reqData.setInputData(inData);
			
			//Do inject here
			this.injectServerRequest(request);
			
			request.setData(reqData);
			
			ServerInfo serverInfo = app.getServiceLocator().getResourceManager().getServerInfo();
			final String serviceUrl = serverInfo.getServerProtocal() + serverInfo.getServerRootUrl() + "mobile/api/services/invoke";
			
			//Start the thread to do the RPC requests
			this.cordova.getThreadPool().execute(new Runnable() {
				
				// This field is shared by the worker thread, which writes it, and the main-thread
				// timer, which reads it; the timer fires its error only while the field is still
				// null.
				private ServerResponse response = null;
				
				@Override
				public void run() {
					//Report a timeout if no response has arrived in time
					Handler handler = new Handler(Looper.getMainLooper());
					// The timer is posted before the blocking call so the timeout counts from the
					// start of the request.
					handler.postDelayed(new Runnable(){

						@Override
						public void run() {
							if(response == null){
								EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_TIMEOUT, null);
								callbackContext.error(result.toJSONObject());
							}
						}
						
					}, timeout);
					// This call blocks this pool thread until the proxy returns.
					response = rpcproxy.invokeRemote(serviceUrl, request);
					
					if(null != response){
						// A result of 0 means success. Any other code is passed through with the
						// server's message, and a null response is reported as network not
						// available.
						if(0 == response.getResult()){
							EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, response.getResponseData());
							callbackContext.success(result.toJSONObject());
						}else{
							EmapClientResult result = EmapClientResult.generateEmapClientResult(response.getResult(), null, response.getMessage());
							callbackContext.error(result.toJSONObject());
						}
					}else{
						EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_NETWORKS_NOT_AVAILABLE, null);
						callbackContext.error(result.toJSONObject());
					}
				}
				
			});
			
		}catch(JSONException e){
			// Any parse failure returns only the JSON_EXCEPTION status, with no message.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}
	
	/**
	 * Method to inject server request
	 * @param request
	 */
	protected void injectServerRequest(ServerRequest request){
		
	}
	
}

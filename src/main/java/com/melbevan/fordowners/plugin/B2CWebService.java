/*
 * Handles the exec-connector plugin action by turning the JavaScript options into a ServerRequest
 * and posting it to the server's invoke endpoint; any other action goes to the WebService
 * superclass. The request is built on the calling thread. injectServerRequest then adds the stored
 * login session and audit fields, and the request is sent from the Cordova thread pool, so the
 * blocking RPC call runs off the calling thread. JavaScript learns the outcome only through the
 * callback context: success for result code 0, an error for other codes, and a timeout error
 * posted on the main looper.
 */
package com.melbevan.fordowners.plugin;

import android.os.Handler;
import android.os.Looper;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.plugin.WebService;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.service.ResourceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B2CWebService extends WebService {
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean valid = true;
		// The action match ignores case. This branch always returns true, because the outcome is
		// delivered later through the callback.
		if (action.equalsIgnoreCase(CMD_EXEC_CONNECTOR)) {
			doExecConnector(args, callbackContext);
		}else{
			valid = super.execute(action, args, callbackContext);
		}
	
		return valid;
	}

	private void doExecConnector(JSONArray args, final CallbackContext callbackContext) {
		final EmapApplication app = (EmapApplication) this.cordova.getActivity().getApplication();
		final RPCProxy rpcProxy = app.getServiceLocator().getRPCProxy();
		try {
			// The first argument is the options object. A missing data object, service name or
			// input data throws JSONException, which ends in the JSON_EXCEPTION result below.
			JSONObject opts = args.getJSONObject(0);

			final JSONObject data = opts.getJSONObject(EXEC_CONNECTOR_ATTRI_DATA);
			String serviceName = data.getString(EXEC_CONNECTOR_ATTRI_SERVICE_NAME);
			Object inputData = data.get(EXEC_CONNECTOR_ATTRI_INPUT_DATA);
			
			// Both flags default to false when absent, and the timeout defaults to 30000
			// milliseconds.
			boolean compressed=opts.optBoolean(EXEC_CONNECTOR_ATTRI_COMPRESSED);
			boolean encrypt=opts.optBoolean(EXEC_CONNECTOR_ATTRI_ENCRYPT);
			final int timeout =opts.optInt(EXEC_CONNECTOR_ATTRI_TIMEOUT,30000);
			
			final ServerRequest request=new ServerRequest();
			request.setCompressed(compressed);
			request.setEncrypt(encrypt);
			
			ServerRequest.RequestData requestData=new ServerRequest.RequestData();
			requestData.setServiceName(serviceName);
			// An object input is flattened into a map, with each key's value read through
			// getString. Any other input, such as an array or a plain string, is passed through
			// unchanged.
			if (inputData instanceof JSONObject){
				JSONObject jobject = (JSONObject)inputData;
				Map<String, String> inData = new HashMap<String, String>();
				for (@SuppressWarnings("unchecked")
				Iterator<String> it = jobject.keys();it.hasNext();) {
					String key = it.next();
					inData.put(key, jobject.getString(key));
				}
				requestData.setInputData(inData);
			}else{
				requestData.setInputData(inputData);
			}
			
			// This runs before the data is attached, so the session id and audit entries are in
			// place before the request is sent.
			this.injectServerRequest(request);
			
			request.setData(requestData);

			final ResourceManager resourceManager = app.getServiceLocator().getResourceManager();
			final ServerInfo serverInfo = resourceManager.getServerInfo(); 
			final String serviceUrl=serverInfo.getServerProtocal()+serverInfo.getServerRootUrl() + "mobile/api/services/invoke";
			
			cordova.getThreadPool().execute(new Runnable() {
				// Each call gets its own Runnable, so the timeout check reads only the response of
				// this request.
				private ServerResponse response=null;
				
				@Override
				public void run() {
	                 Handler handler = new Handler(Looper.getMainLooper()); // 先处理host service进行连接的超时
	                 // The timer is scheduled before the blocking call so that it starts with it.
	                 // If invokeRemote has not returned when the timeout elapses, the callback
	                 // gets CODE_TIMEOUT.
	                 handler.postDelayed(new Runnable() {
	                     @Override
	                     public void run() {
	                          if(response == null) {
	                        	   EmapClientResult result = EmapClientResult.generateEmapClientResult(B2CWebService.this.cordova.getActivity(), ErrorCodeConfig.CODE_TIMEOUT, null);
						callbackContext.error(result.toJSONObject());
	                          }
	                     }
	                 }, timeout);
	                 response=rpcProxy.invokeRemote(serviceUrl, request);
	                 if (response != null) {
	                          // A result code of 0 passes the response data on as success. Any
	                          // other code is forwarded with the server's message, and a null
	                          // response is reported as network not available.
	                          if (response.getResult() == 0) {
	                              EmapClientResult result = EmapClientResult.generateEmapClientResult(B2CWebService.this.cordova.getActivity(), ErrorCodeConfig.CODE_OK,response.getResponseData());
					callbackContext.success(result.toJSONObject());
	                         } else {
	                              EmapClientResult result = EmapClientResult.generateEmapClientResult(response.getResult(), null,response.getMessage());
					callbackContext.error(result.toJSONObject());
	                         }
	                     } else {
	                    	 EmapClientResult result = EmapClientResult.generateEmapClientResult(B2CWebService.this.cordova.getActivity(), ErrorCodeConfig.CODE_NETWORKS_NOT_AVAILABLE, null);
				 callbackContext.error(result.toJSONObject());
	                     }
						
				}
			});
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
	}

	@Override
	protected void injectServerRequest(ServerRequest request) {
		// The superclass fills the request first, and the session id and audit entries are then
		// set on top.
		super.injectServerRequest(request);
		final EmapApplication app = (EmapApplication) this.cordova.getActivity().getApplication();
		// This reads the session that b2clogin in the app manager stores under the same key. The
		// audit map is created when absent, and deviceUUID and mobiId replace any entries of the
		// same name.
		String sessionid = app.getServiceLocator().getStorageManager().getProperty("LOGIN_USER_SESSION");
		 final ResourceManager resourceManager = app.getServiceLocator().getResourceManager();
		 ContainerInfo containerInfo=resourceManager.getContainerInfo();
		 MobiAppAct act= (MobiAppAct)this.cordova.getActivity();
		request.setSessionId(sessionid);
		if (request.getAudit()==null){
			 request.setAudit(new HashMap<>());
		 }
		request.getAudit().put("deviceUUID", containerInfo.getDeviceId());
		request.getAudit().put("mobiId", act.getMobiApp().getId());
	}
}

/*
 * Serves phone-related calls from the web layer of a Cordova app. execute matches the action
 * string exactly and hands it to one handler, which answers through the given CallbackContext.
 * Dialling, SMS and e-mail read args[0] and pass the request to the ExternalService from the
 * application's service locator. Each then turns that service's success or failure callback into
 * an EmapClientResult. Reachability and time sync call the server's ping endpoint through the
 * RPCProxy on Cordova's thread pool. The IMEI and IMSI lookups also run on that pool, while the
 * GPS check answers on the calling thread.
 */
package com.melbevan.fordowners.core.plugin;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.config.ErrorCodeConfig;
import com.melbevan.fordowners.core.domain.EmapClientResult;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.service.ExternalService;
import com.melbevan.fordowners.core.service.RPCProxy;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneService extends CordovaPlugin {

	public static final String CMD_ATTRI_NUMBER = "number";
	/**
	 * Holds the same "number" key as CMD_ATTRI_NUMBER, so sms reads its recipient list from the
	 * key that dial reads its single number from.
	 */
	public static final String CMD_ATTRI_PHONE_NUMBERS = "number";
	public static final String CMD_ATTRI_BODY = "body";
	public static final String CMD_ATTRI_AUTODIAL = "autoDial";
	public static final String COMMAND_CHECK_GPS = "checkGPS";
	public static final String CMD_ATTRI_TO = "to";
	public static final String CMD_ATTRI_CC = "cc";
	public static final String CMD_ATTRI_SUBJECT = "subject";
	public static final String CMD_ATTRI_ATTACH = "attach";
	public static final String COMMAND_SMS = "sms";
	public static final String COMMAND_EMAIL = "email";
	/**
	 * execute compares against this exact string with equals, so "dail" is matched
	 * case-sensitively, as are all actions in this plugin.
	 */
	public static final String COMMAND_DIAL = "dail";
	public static final String COMMAND_SYNCTIME = "syncTime";
	public static final String COMMAND_IS_REACHABLE = "isReachable";
	public static final String COMMAND_IMEI = "imei";
	public static final String COMMAND_IMSI = "imsi";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays false for any action not listed below, which Cordova reports to the caller as an
		// invalid action.
		boolean result = false;
		if (COMMAND_DIAL.equals(action)) {
			result = dial(args, callbackContext);
		} else if (COMMAND_SMS.equals(action)) {
			result = sms(args, callbackContext);
		} else if (COMMAND_EMAIL.equals(action)) {
			result = email(args, callbackContext);
		} else if (COMMAND_SYNCTIME.equals(action)) {
			// doSyncTime returns nothing, so the action is marked handled here before its result
			// arrives from the thread pool.
			result = true;
			doSyncTime(args, callbackContext);
		} else if (COMMAND_IS_REACHABLE.equals(action)) {
			result = isReachable(args, callbackContext);
		} else if (COMMAND_IMEI.equals(action)) {
			result = imei(args, callbackContext);
		}else if (COMMAND_IMSI.equals(action)) {
			result = imsi(args, callbackContext);
		} else if (COMMAND_CHECK_GPS.equals(action)) {
			result = checkGps(callbackContext);
		}
		return result;
	}

	/**
	 * Answers success with no payload when the GPS provider is enabled, and error with the number
	 * 0 when it is not; it returns true in both cases because a result has already been sent.
	 */
	private boolean checkGps(final CallbackContext callbackContext) {
		Context ctx = cordova.getActivity().getApplicationContext();
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isOpen) {
			callbackContext.success();
		} else {
			callbackContext.error(0);
		}
		return true;
	}

	private boolean dial(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		ExternalService service = app.getServiceLocator().getExternalService();
		try {
			// args[0] must be an object with a "number" string. If either is missing,
			// getJSONObject or getString throws, and the catch below answers with a JSON_EXCEPTION
			// status without calling the service.
			JSONObject obj = args.getJSONObject(0);
			String numberstr = obj.getString(CMD_ATTRI_NUMBER);
			// autoDial is optional. When the key is absent it is true.
			boolean autoDial;
			if (obj.has(CMD_ATTRI_AUTODIAL)) {
				autoDial = obj.getBoolean(CMD_ATTRI_AUTODIAL);
			} else {
				autoDial = true;
			}
			service.dail(numberstr, autoDial, new ExternalService.ExternalCallBack() {

				@Override
				public void ecSuccess(Object result) {
					
					JSONObject obj = new JSONObject();
					// The success payload is an empty JSON object; the service's result argument
					// is not forwarded.
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, obj);
					callbackContext.success(ecr.toJSONObject());
				}

				@Override
				public void ecFail(Object result) {
					// Any failure maps to CODE_ERROR_UNKNOWN with no data, again ignoring the
					// service's result object.
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
					callbackContext.error(ecr.toJSONObject());
				}
			});
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}

		// Returns true even after a JSON error, because that path has already answered the
		// callback.
		return true;
	}

	private boolean sms(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		ExternalService service = app.getServiceLocator().getExternalService();
		try {
			JSONObject obj = args.getJSONObject(0);
			// The value is read as JSON array text, so a string holding a two-element array
			// becomes a two-entry String array. optString renders a real JSON array as its text
			// too, so both forms parse. If the key is absent, the default "" is not array text,
			// new JSONArray throws, and the request ends with JSON_EXCEPTION.
			String numberstr = obj.optString(CMD_ATTRI_PHONE_NUMBERS, "");
			JSONArray numarr = new JSONArray(numberstr);
			String[] phoneNumbers = new String[numarr.length()];
			for (int i = 0; i < numarr.length(); i++) {
				phoneNumbers[i] = numarr.getString(i);
			}
			// A missing body becomes an empty message rather than an error.
			String body = obj.optString(CMD_ATTRI_BODY, "");
			service.sms(phoneNumbers, body, new ExternalService.ExternalCallBack() {

				@Override
				public void ecSuccess(Object result) {
					JSONObject obj = new JSONObject();
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, obj);
					callbackContext.success(ecr.toJSONObject());
				}

				@Override
				public void ecFail(Object result) {
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
					callbackContext.error(ecr.toJSONObject());
				}
			});

		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
		return true;
	}

	private boolean email(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		ExternalService service = app.getServiceLocator().getExternalService();
		try {
			JSONObject obj = args.getJSONObject(0);

			// to and cc are optional and default to empty arrays. When present, each must be a
			// JSON array, otherwise getJSONArray throws and the catch answers with JSON_EXCEPTION.
			String[] tos = new String[] {};
			if (obj.has(CMD_ATTRI_TO)) {
				JSONArray toArray = obj.getJSONArray(CMD_ATTRI_TO);
				tos = new String[toArray.length()];
				for (int i = 0; i < toArray.length(); i++) {
					tos[i] = toArray.getString(i);
				}
			}

			String[] ccs = new String[] {};
			if (obj.has(CMD_ATTRI_CC)) {
				JSONArray ccArray = obj.getJSONArray(CMD_ATTRI_CC);
				ccs = new String[ccArray.length()];
				for (int i = 0; i < ccArray.length(); i++) {
					ccs[i] = ccArray.getString(i);
				}
			}
			// subject, body and attach each default to "" when absent.
			String subject = obj.optString(CMD_ATTRI_SUBJECT, "");
			String body = obj.optString(CMD_ATTRI_BODY, "");
			String attach = obj.optString(CMD_ATTRI_ATTACH, "");
			service.email(tos, ccs, subject, body, attach, new ExternalService.ExternalCallBack() {

				@Override
				public void ecSuccess(Object result) {
					JSONObject obj = new JSONObject();
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK, obj);
					callbackContext.success(ecr.toJSONObject());
				}

				@Override
				public void ecFail(Object result) {
					EmapClientResult ecr = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN, null);
					callbackContext.error(ecr.toJSONObject());
				}
			});
		} catch (JSONException e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}
		return true;
	}

	private boolean isReachable(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		final RPCProxy rpcProxy = app.getServiceLocator().getRPCProxy();
		ServerInfo serverInfo = app.getServiceLocator().getResourceManager().getServerInfo();
		// The endpoint joins protocol, root URL and path with no separator added, so any
		// separators must already be part of the stored protocol and root URL.
		final String serviceUrl = serverInfo.getServerProtocal()+serverInfo.getServerRootUrl()+"mobile/api/common/ping";
		// invokeRemote hands back the response directly, so the call is made on a pool thread and
		// the callback is answered from there after this method has returned true.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ServerRequest request = new ServerRequest();
				ServerResponse response =  rpcProxy.invokeRemote(serviceUrl, request);
				// A null response is reported as CODE_NETWORKS_NOT_AVAILABLE. A result of 0 gives
				// CODE_OK with data true, and any other result gives CODE_ERROR_UNKNOWN with
				// false.
				if(response!=null){
					if(response.getResult()==0){
						EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK,true);
						callbackContext.success(result.toJSONObject());
					}else{
						EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN,false);
						callbackContext.error(result.toJSONObject());
					}
				}else{
					EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_NETWORKS_NOT_AVAILABLE,false);
					callbackContext.error(result.toJSONObject());
				}
			}
		});
		return true;
	}
	
	private void doSyncTime(JSONArray args, final CallbackContext callbackContext) {
		EmapApplication app = (EmapApplication) cordova.getActivity().getApplication();
		final RPCProxy rpcProxy = app.getServiceLocator().getRPCProxy();
		ServerInfo serverInfo = app.getServiceLocator().getResourceManager().getServerInfo();
		// Uses the same ping endpoint as isReachable and takes the server time from its response
		// data.
		final String serviceUrl = serverInfo.getServerProtocal()+serverInfo.getServerRootUrl()+"mobile/api/common/ping";
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				ServerRequest request = new ServerRequest();
				ServerResponse response =  rpcProxy.invokeRemote(serviceUrl, request);
				if(response!=null){
					if(response.getResult()==0){
						@SuppressWarnings("unchecked")
						Map<String, Object> reponseData = (Map<String, Object>) response.getResponseData();
						    // A missing "timestampLong" yields 0. A present value must be a
						    // Double, and longValue drops any fraction, so 1234.9 becomes 1234.
						    Double time =  reponseData.get("timestampLong") == null?0:(Double)reponseData.get("timestampLong");
						    Long currentTime = time.longValue();
						EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK,currentTime);
						callbackContext.success(result.toJSONObject());
					}else{
						// Failure paths send false as data, the same shape that isReachable uses.
						EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_ERROR_UNKNOWN,false);
						callbackContext.error(result.toJSONObject());
					}
				}else{
					EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_NETWORKS_NOT_AVAILABLE,false);
					callbackContext.error(result.toJSONObject());
				}
			}
		});
	}

	private boolean imei(JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Android requires the phone-state permission for getDeviceId. The call can return
				// null when no ID is available, and that value is passed on unchanged.
				TelephonyManager manager = (TelephonyManager) cordova.getActivity()
		        .getSystemService(Context.TELEPHONY_SERVICE);
				String imei = manager.getDeviceId();
				EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK,imei);
				callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
			}
		});
		return true;
	}
	
	private boolean imsi(JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				TelephonyManager manager = (TelephonyManager) cordova.getActivity()
		        .getSystemService(Context.TELEPHONY_SERVICE);
				// getSubscriberId falls under the same permission rule and can also return null,
				// for example without a SIM.
				String imsi = manager.getSubscriberId();
				EmapClientResult result = EmapClientResult.generateEmapClientResult(cordova.getActivity(), ErrorCodeConfig.CODE_OK,imsi);
				callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, result.toJSONObject()));
			}
		});
		return true;
	}
}

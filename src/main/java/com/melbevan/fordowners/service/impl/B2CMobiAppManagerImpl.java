/*
 * Implements the B2C app manager. Each operation gathers device and container details from the
 * ResourceManager's ContainerInfo and sends them as a ServerRequest to the server root URL through
 * the RPCProxy. What comes back is stored in the StorageManager. b2clogin stores the returned
 * session under LOGIN_USER_SESSION and in the sessionid field, and meta also overwrites that field
 * with its argument. The class also listens to mobi app lifecycle events, logging launch and exit
 * events to the TrackService and leaving resume, pause and ready empty. Every invokeRemote call
 * here runs on the caller's thread.
 */
package com.melbevan.fordowners.service.impl;

import android.content.Context;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.config.StorageConfig;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppRuntime;
import com.melbevan.fordowners.core.config.ServerConfig;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.EventLog;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.domain.MobiAppMeta;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServerResponse;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.service.ResourceManager;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.core.service.TrackService;
import com.melbevan.fordowners.service.B2CMobiAppManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class B2CMobiAppManagerImpl extends B2CMobiAppManager implements MobiAppRuntime.MobiLifeCycleListener{

	/**
	 * Holds the last session set by meta or obtained by b2clogin. It starts empty, and b2clogin
	 * returns it even when login fails, so a failed login yields the previous value.
	 */
	public String sessionid="";
	
	public B2CMobiAppManagerImpl(Context context) {
		super(context);
	}
	@Override
	public MobiAppMeta meta(String sessionid) {
		this.sessionid=sessionid;
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		// Only the first installed app's version is reported; when there are no apps, the version
		// is sent as "0".
		MobiApp[] apps = listMobiApps();
		ContainerInfo containerInfo=application.getServiceLocator().getResourceManager().getContainerInfo();
		
		HashMap<String,String> input=new HashMap<String,String>();
		
		input.put("mobiAppId", "FordOwnerApp");
	        if (apps!=null && apps.length>0){
	                   input.put("mobiAppVer", apps[0].getVersion());
	        }else{
	                   input.put("mobiAppVer", "0");
	        }
		input.put("deviceUUID", containerInfo.getDeviceId());
		input.put("containerVer", containerInfo.getContainerVersion());
		input.put("containerLang", containerInfo.getContainerLanguage());
		input.put("deviceOS", containerInfo.getOs());
		input.put("osVersion", containerInfo.getOsVersion());
		input.put("deviceType", containerInfo.getDeviceType());
		input.put("language", containerInfo.getOsLanguage());
		// Location is not read, so the coordinates are always sent as "0".
		input.put("longitude", "0");
		input.put("latitude", "0");
		input.put("deviceName", containerInfo.getDeviceModel());
		
		 final RPCProxy rpcProxy = application.getServiceLocator().getRPCProxy();
		 final ServerInfo serverInfo = application.getServiceLocator().getResourceManager().getServerInfo();
		 final String serviceUrl=serverInfo.getServerProtocal()+serverInfo.getServerRootUrl();
		 final ServerRequest request=new ServerRequest();
		 request.setCompressed(false);
		 ServerRequest.RequestData requestData=new ServerRequest.RequestData();
		 requestData.setInputData(input);
		 request.setData(requestData);
		request.setSessionId(sessionid);
		// The request goes to the bare server root with no service name set. Only a non-null
		// response with result code 0 is processed.
		final ServerResponse response=rpcProxy.invokeRemote(serviceUrl, request);
		if (response !=null && response.getResult()==0){
			// The response data is cast to a string map and wrapped in a JSONObject, so a missing
			// key raises JSONException.
			JSONObject json = new JSONObject((Map<String, String>) response.getResponseData());
			
			StorageManager storageManager = application.getServiceLocator().getStorageManager();
			// getMetadata and upgradeApp read the versions under these keys.
			try {
				// The minimum version is written first. If only the latest version is missing, the
				// new minimum is kept and the previously stored latest value stays.
				storageManager.setProperty(StorageConfig.KEY_MIN_VERSION, json.getString(StorageConfig.KEY_MIN_VERSION));
				storageManager.setProperty(StorageConfig.KEY_LATEST_VERSION, json.getString(StorageConfig.KEY_LATEST_VERSION));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The metadata object is never built, so callers always receive null.
		return null;
	}
	@Override
	public String b2clogin(){
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		ContainerInfo containerInfo=application.getServiceLocator().getResourceManager().getContainerInfo();
		
		HashMap<String,String> input=new HashMap<String,String>();
		
		input.put("mobiAppID", "FordOwnerApp");
		input.put("deviceUUID", containerInfo.getDeviceId());
		input.put("containerVer", containerInfo.getContainerVersion());
		input.put("containerLang", containerInfo.getContainerLanguage());
		input.put("deviceOS", containerInfo.getOs());
		input.put("osVersion", containerInfo.getOsVersion());
		input.put("deviceType", containerInfo.getDeviceType());
		input.put("language", containerInfo.getOsLanguage());
		input.put("longitude", "0");
		// The captcha is sent empty, and no session id is set on this request.
		input.put("captcha", "");
		input.put("latitude", "0");
		input.put("deviceName", containerInfo.getDeviceModel());
		
		 final RPCProxy rpcProxy = application.getServiceLocator().getRPCProxy();
		 final ServerInfo serverInfo = application.getServiceLocator().getResourceManager().getServerInfo();
		 final String serviceUrl=serverInfo.getServerProtocal()+serverInfo.getServerRootUrl();
		 final ServerRequest request=new ServerRequest();
		 request.setCompressed(false);
		 ServerRequest.RequestData requestData=new ServerRequest.RequestData();
		 requestData.setInputData(input);
		 request.setData(requestData);
		
		final ServerResponse response=rpcProxy.invokeRemote(serviceUrl, request);
		if (response !=null && response.getResult()==0){
			JSONObject json = new JSONObject((Map<String, String>) response.getResponseData());
			try {
				// A response without sessionId throws here, leaving both the field and the stored
				// session unchanged.
				sessionid=json.getString("sessionId");
				StorageManager storageManager = application.getServiceLocator().getStorageManager();
				// This is the key that injectServerRequest in the web service plugin reads, so
				// later plugin calls carry this session.
				storageManager.setProperty("LOGIN_USER_SESSION", sessionid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sessionid;
	}
	

	@Override
	public void b2clogout() {
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		// All running mobi apps are stopped before System.exit ends the process, so no code after
		// this call runs.
		application.getServiceLocator().getMobiAppManager().stopAllMobiApps();
		System.exit(0);
	}


	/**
	 * Returns the container download URL for the version, with the request as reqJson.
	 */
	protected String getDownloadContainerUrl(String version){

		EmapApplication application=(EmapApplication)context.getApplicationContext();
		ContainerInfo containerInfo=application.getServiceLocator().getResourceManager().getContainerInfo();
		
		 final ServerInfo serverInfo = application.getServiceLocator().getResourceManager().getServerInfo();
		 final String serviceUrl=serverInfo.getServerProtocal()+serverInfo.getServerRootUrl();
		 final ServerRequest request=new ServerRequest();
		 request.setCompressed(false);
		 ServerRequest.RequestData requestData=new ServerRequest.RequestData();
		 HashMap<String,String> input=new HashMap<String,String>();
		 
		 input.put("mobiId", "FordOwnerApp");
		 input.put("version", version);
		 input.put("devicetype", containerInfo.getDeviceType());
		 input.put("osType", "android");
		 requestData.setInputData(input);
		 request.setData(requestData);
		 // The session is added before serialization, so it becomes part of the reqJson payload.
		 putSessionInRequest(request);
		
		String requestString = "";
		try {
			// Jackson serializes the whole ServerRequest, and the result is URL-encoded as UTF-8.
			// On an IOException the parameter value is left empty.
			requestString = URLEncoder.encode(new ObjectMapper().writeValueAsString(request), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// For example, version "2.1" gives serviceUrl plus DOWNLOAD_CONTAINER_SERVICE plus
		// "?reqJson=", followed by the encoded request.
		return serviceUrl + ServerConfig.DOWNLOAD_CONTAINER_SERVICE + "?reqJson=" + requestString;
	}
	@Override
	public void downloadContainer(String version, DownloadManager.DownloadListener listener) {
		String downloadUrl=getDownloadContainerUrl(version);
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		DownloadManager downloadManager=application.getServiceLocator().getDownloadManager();
		// The file name is built from the version, so version "2.1" downloads as
		// FordOwnerApp_2.1.apk. The download is reported to the given listener.
		downloadManager.downloadStream(downloadUrl, listener,"FordOwnerApp_"+version+".apk" ,false);
	}
	
	// 应用启动后，记录应用的启动事件。
	@Override
	public void onMobiAppCreated(MobiApp mobi) {
		// The event is stamped with the current time and the container's device id, and the
		// coordinates are fixed at 0.0.
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		
		ResourceManager resourceManager = application.getServiceLocator().getResourceManager();
		TrackService trackService=application.getServiceLocator().getTrackService();
		
		ContainerInfo containerInfo=resourceManager.getContainerInfo();
		
		EventLog eventLog=new EventLog();
		eventLog.setAppId(mobi.getId());
		eventLog.setTs(System.currentTimeMillis());
		eventLog.setDeviceId(containerInfo.getDeviceId());
		eventLog.setType("launch_app");
		HashMap<String,Object> data=new HashMap<String,Object>();
		data.put("appVer", mobi.getVersion());
		data.put("containerVer", containerInfo.getContainerVersion());
		data.put("language", containerInfo.getContainerLanguage());
		data.put("longitude", 0.0);
		data.put("latitude", 0.0);
		
		eventLog.setData(data);
		trackService.logEvent(eventLog);
		
	}
	
	@Override
	public void onMobiAppDestroyed(MobiApp mobi) {
		// Writes to standard output whether this callback runs on the main looper's thread.
		System.out.println("main thread = " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
		
		EmapApplication application=(EmapApplication)context.getApplicationContext();
		
		ResourceManager resourceManager = application.getServiceLocator().getResourceManager();
		TrackService trackService=application.getServiceLocator().getTrackService();
		
		ContainerInfo containerInfo=resourceManager.getContainerInfo();
		
		// Builds the same payload as onMobiAppCreated, with the event type exit_app.
		EventLog eventLog=new EventLog();
		eventLog.setAppId(mobi.getId());
		eventLog.setTs(System.currentTimeMillis());
		eventLog.setDeviceId(containerInfo.getDeviceId());
		eventLog.setType("exit_app");
		HashMap<String,Object> data=new HashMap<String,Object>();
		data.put("appVer", mobi.getVersion());
		data.put("containerVer", containerInfo.getContainerVersion());
		data.put("language", containerInfo.getContainerLanguage());
		data.put("longitude", 0.0);
		data.put("latitude", 0.0);
		
		eventLog.setData(data);
		trackService.logEvent(eventLog);
		
	}
	@Override
	public void onMobiAppResumed(MobiApp mobi) {
		
	}
	@Override
	public void onMobiAppPaused(MobiApp mobi) {
		
	}
	@Override
	public void onMobiAppReady(MobiApp mobi) {
		
	}

}

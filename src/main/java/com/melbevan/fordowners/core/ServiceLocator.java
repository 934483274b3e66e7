/*
 * Keeps a string-keyed registry of the application's services. initServices builds one
 * implementation per service interface, passing each the same application object, and registers it
 * under its ServiceConfig ID. The typed getters look up those same IDs and cast the result.
 * Because all access goes through the one map, a getter returns null until initServices (or
 * registerService with that ID) has run, and any later registration under an ID replaces the
 * earlier one.
 */
package com.melbevan.fordowners.core;

import android.util.Log;

import com.melbevan.fordowners.core.config.ServiceConfig;
import com.melbevan.fordowners.core.service.DiagnoseService;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.EmapService;
import com.melbevan.fordowners.core.service.ExternalService;
import com.melbevan.fordowners.core.service.MediaService;
import com.melbevan.fordowners.core.service.MobiAppManager;
import com.melbevan.fordowners.core.service.PushManager;
import com.melbevan.fordowners.core.service.RPCProxy;
import com.melbevan.fordowners.core.service.ResourceManager;
import com.melbevan.fordowners.core.service.SecurityManager;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.core.service.TrackService;
import com.melbevan.fordowners.core.service.UIManager;
import com.melbevan.fordowners.core.service.UploadManager;
import com.melbevan.fordowners.core.service.impl.DiagnoseServiceImpl;
import com.melbevan.fordowners.core.service.impl.DownloadManagerImpl;
import com.melbevan.fordowners.core.service.impl.ExternalServiceImpl;
import com.melbevan.fordowners.core.service.impl.MediaServiceImpl;
import com.melbevan.fordowners.core.service.impl.MobiAppManagerImpl;
import com.melbevan.fordowners.core.service.impl.PushManagerImpl;
import com.melbevan.fordowners.core.service.impl.RPCProxyImpl;
import com.melbevan.fordowners.core.service.impl.ResourceManagerImpl;
import com.melbevan.fordowners.core.service.impl.SecurityManagerImpl;
import com.melbevan.fordowners.core.service.impl.StorageManagerImpl;
import com.melbevan.fordowners.core.service.impl.TrackServiceImpl;
import com.melbevan.fordowners.core.service.impl.UIManagerImpl;
import com.melbevan.fordowners.core.service.impl.UploadManagerImpl;

import java.util.HashMap;

public class ServiceLocator {
	/**
	 * Keyed by the ServiceConfig service IDs. Each value is the single instance handed out for
	 * that ID.
	 */
	private HashMap<String, EmapService> services = new HashMap<>();
	
	/**
	 * HashMap.get returns null for an ID that was never registered, so callers must handle null
	 * before initServices has run.
	 */
	public EmapService lookupService(String serviceName) {
		return this.services.get(serviceName);
	}
	
	/**
	 * HashMap.put overwrites, so registering an ID a second time silently replaces the earlier
	 * service. A null service makes lookups return null, the same as an absent ID.
	 */
	public void registerService(String serviceName, EmapService service) {
		this.services.put(serviceName, service);
	}
	
	/**
	 * Constructs and registers services one at a time in the order written, with storage first and
	 * push last. If a constructor throws, the services before it stay registered and the ones
	 * after it are never added. Calling this method again replaces every entry with new instances.
	 */
	public void initServices(EmapApplication application) {
		Log.d("", "initServices begin");
		
		StorageManager stgMgr = new StorageManagerImpl(application);
		registerService(ServiceConfig.STORAGE_SERVICE, stgMgr);
		
		DiagnoseService diagnoseSvr = new DiagnoseServiceImpl(application);
		registerService(ServiceConfig.DIAGNOSE_SERVICE, diagnoseSvr);
		
		TrackService trackService  = new TrackServiceImpl(application);
		registerService(ServiceConfig.TRACK_SERVICE, trackService);
		
		MobiAppManager mgr = new MobiAppManagerImpl(application);
		registerService(ServiceConfig.MOBIAPP_SERVICE, mgr);
		
		ResourceManager resourceMgr = new ResourceManagerImpl(application);
		registerService(ServiceConfig.RESOURCE_SERVICE, resourceMgr);
		
		DownloadManager downloadMgr = new DownloadManagerImpl(application);
		registerService(ServiceConfig.DOWNLOAD_SERVICE, downloadMgr);
		
		RPCProxy rpcMgr = new RPCProxyImpl(application);
		registerService(ServiceConfig.RPCPROXY_SERVICE, rpcMgr);
		
		SecurityManager securityMgr = new SecurityManagerImpl(application);
		registerService(ServiceConfig.SECURITY_SERVICE, securityMgr);
		
		UIManager uiMgr = new UIManagerImpl(application);
		registerService(ServiceConfig.UI_SERVICE, uiMgr);
		
		ExternalService extSvr = new ExternalServiceImpl(application);
		registerService(ServiceConfig.EXTERNAL_SERVICE, extSvr);
		
		UploadManager upMgr = new UploadManagerImpl(application);
		registerService(ServiceConfig.UPLOAD_SERVICE, upMgr);
		
		
		MediaService mediaService = new MediaServiceImpl(application);
		registerService(ServiceConfig.MEDIA_SERVICE, mediaService);
		
		PushManager pushMgr = new PushManagerImpl(application);
		registerService(ServiceConfig.PUSHMANAGER_SERVICE, pushMgr);
		
		Log.d("", "initServices end");
	}
	
	/**
	 * Each typed getter casts the looked-up entry. A missing ID gives null, because a cast of null
	 * is null. An entry of another type under that ID throws ClassCastException.
	 */
	public UploadManager getUploadManager() {
		return (UploadManager) lookupService(ServiceConfig.UPLOAD_SERVICE);
	}
	public MediaService getMediaService() {
		return (MediaService) lookupService(ServiceConfig.MEDIA_SERVICE);
	}
	
	
	public MobiAppManager getMobiAppManager() {
		return (MobiAppManager) lookupService(ServiceConfig.MOBIAPP_SERVICE);
	}
	
	public StorageManager getStorageManager() {
		return (StorageManager) lookupService(ServiceConfig.STORAGE_SERVICE);
	}
	
	public ResourceManager getResourceManager() {
		return (ResourceManager) lookupService(ServiceConfig.RESOURCE_SERVICE);
	}
	
	public DownloadManager getDownloadManager() {
		return (DownloadManager) lookupService(ServiceConfig.DOWNLOAD_SERVICE);
	}
	
	public RPCProxy getRPCProxy() {
		return (RPCProxy) lookupService(ServiceConfig.RPCPROXY_SERVICE);
	}
	
	public SecurityManager getSecurityManager() {
		return (SecurityManager) lookupService(ServiceConfig.SECURITY_SERVICE);
	}
	
	public ExternalService getExternalService() {
		return (ExternalService) lookupService(ServiceConfig.EXTERNAL_SERVICE);
	}
	
	public UIManager getUIManager() {
		return (UIManager) lookupService(ServiceConfig.UI_SERVICE);
	}
	
	public TrackService getTrackService() {
		return (TrackService) lookupService(ServiceConfig.TRACK_SERVICE);
	}
	public DiagnoseService getDiagnoseService() {
		return (DiagnoseService) lookupService(ServiceConfig.DIAGNOSE_SERVICE);
	}
	public PushManager getPushManager() {
		return (PushManager) lookupService(ServiceConfig.PUSHMANAGER_SERVICE);
	}
}

/*
 * Sets up the app-wide services when the process starts, in a fixed order: the locator with its
 * core services, then the subclass's own services through registerServices, then the mobi app
 * runtime. Other code reaches the locator and the runtime through the getters, which return null
 * until onCreate has run.
 */
package com.melbevan.fordowners.core;

import android.app.Application;

import com.melbevan.fordowners.core.config.ServiceConfig;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.service.EmapService;
import com.melbevan.fordowners.core.service.ResourceManager;

/**
 * Starts the core services, lets a subclass add or replace its own, and keeps the runtime that
 * tracks open mobi apps.
 */
public abstract class EmapApplication extends Application {

	protected EmapSqliteOpenHelper emapSqliteOpenHelper;
	private ServiceLocator serviceLocator;
	private MobiAppRuntime mobiAppRuntime;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before initServices, since services look the locator up while they are built.
		serviceLocator = new ServiceLocator();
		serviceLocator.initServices(this);
		registerServices();

		mobiAppRuntime = new MobiAppRuntime(this);
		// Looked up after registerServices, so a replacement registered by a subclass is the
		// service that gets the runtime's lifecycle events; a service without the listener
		// interface is simply not added.
		EmapService mobiAppService = serviceLocator.lookupService(ServiceConfig.MOBIAPP_SERVICE);
		if (mobiAppService instanceof MobiAppRuntime.MobiLifeCycleListener) {
			mobiAppRuntime.addMobiLifeCycleListener((MobiAppRuntime.MobiLifeCycleListener) mobiAppService);
		}

		// First start: store the default server settings that getServerInfo reads.
		if (serviceLocator.getStorageManager().getProperty("MOBI_PUSH_SERVER_PORT") == null) {
			ResourceManager resourceManager = serviceLocator.getResourceManager();
			resourceManager.setServerInfo(new ServerInfo());
		}
	}

	public ServiceLocator getServiceLocator() {
		return serviceLocator;
	}

	public MobiAppRuntime getMobiAppRuntime() {
		return mobiAppRuntime;
	}

	public abstract EmapSqliteOpenHelper getEmapSqliteOpenHelper();

	/**
	 * Registers the subclass's services after the core ones, replacing any under the same name.
	 */
	protected void registerServices() {
	}
}

package com.melbevan.fordowners.core.service;

import android.content.Context;

import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.domain.MobiAppMeta;

public abstract class MobiAppManager extends EmapService {

	/**
	 * Return values of checkMobiAppNeedUpgrade: 0 keeps the current app, 1 upgrades the mobi app,
	 * and 2 and 3 concern the container. The names are matched as spelled.
	 */
	public static final int KEEP_CURRENT = 0;
	
	public static final int NEED_MOBI_UPGRADE = 1;
	
	/**
	 * MUST and NEED are separate values, so callers must test for each one, not only for a nonzero
	 * result.
	 */
	public static final int MUST_CONTINER_UPGRADE = 2;
	
	public static final int NEED_CONTINER_UPGRADE = 3;
	
	public MobiAppManager(Context context) {
		super(context);
	}
	
	/**
	 * Check whether a MobiApp needs an upgrade
	 * @param meta server info
	 * @return
	 */
	public abstract int checkMobiAppNeedUpgrade(MobiAppMeta meta);
	
	/**
	 * Update status for an existing mobiApp
	 * @param mobiApp
	 * @param status
	 */
	public abstract void setMobiAppStatus(MobiApp mobiApp, int status);

	/**
	 * Check whether the app is ready
	 * usually to complete some heavy work
	 * @param appId
	 * @return
	 */
	public abstract boolean isAppReady(String appId);

	/**
	 * Set the app ready or not
	 * Only after app setReady(true) will the page framework load all pages
	 * @param appId
	 * @param ready
	 */
	public abstract void setAppReady(String appId, boolean ready);
	
	/**
	 * In some case, it's better to force update mobi app info
	 * because some status changes are not systematic
	 * such as disabled external core plugin
	 * @param mobiApp
	 */
	public abstract void forceUpdateMobiAppStatus(MobiApp mobiApp);
	
	/**
	 * Set a new mobi app 
	 * @param appMeta
	 */
	public abstract void initMobiApp(MobiAppMeta appMeta);

	/**
	 * Re-download and try to set everything back in order, though not all can be fixed
	 * like core plugin upgrade
	 * @param mobiApp
	 */
	public abstract void cleanMobiApp(MobiApp mobiApp);
	
	/**
	 * Remove a mobi app
	 * @param mobiApp
	 */
	public abstract void removeMobiApp(MobiApp mobiApp);
	
	/**
	 * mobi app upgrade
	 * 1. update mobiApp table, including pages, apps 
	 * 2. update wwwFolder
	 * 3. external plugin do the trick
	 * note, this work should be done in a thread, it should not 
	 * blocking anything in the main threads
	 * @param appMeta
	 */
	public abstract void upgradeMobiApp(MobiAppMeta appMeta, MobiUpgradeListener listener);

	/**
	 * Cancel the existing mobi app upgrade
	 * @param appId
	 */
	public abstract void cancelMobiAppUpgrade(String appId);
	

	/**
	 * Start a mobi app, there should be only one mobi app enabled
	 * @param appId
	 * @param start
	 * @param params
	 */
	public abstract void startMobiApp(String appId, String start, String params);
	
	/**
	 * Stop a mobi app
	 * @param appId
	 */
	public abstract void stopMobiApp(String appId);
	
	/**
	 * Stop all mobi app currently running
	 */
	public abstract void stopAllMobiApps();
	
	/**
	 * List all Mobi apps
	 * @return
	 */
	public abstract MobiApp[] listMobiApps();
	
	/**
	 * Get mobi app info
	 * @param appId
	 * @return
	 */
	public abstract MobiApp getMobiApp(String appId);
	
	/**
	 * MobiUpgradeListener
	 *
	 */
	public interface MobiUpgradeListener{
		
		/**
		 * Interface fields are implicitly public static final. Negative statuses end the upgrade
		 * with cancel or error; DONE (3) is above UPGRADING (2); no status uses 0 or 1.
		 */
		static final int STATUS_CANCEL = -1;
		static final int STATUS_DONE = 3;
		static final int STATUS_UPGRADING = 2;
		static final int STATUS_ERROR = -2;
		
		/**
		 * when upgrade step changed
		 * @param mobiApp
		 * @param status
		 */
		void onStatusChange(MobiApp mobiApp, int status);
		
		/**
		 * when progress updated
		 * @param mobiApp
		 * @param progress
		 */
		void onProgressUpdated(MobiApp mobiApp, int progress);
	}
}

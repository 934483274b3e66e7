/*
 * Hosts one bundled web app, id MOBI_APP_ID, in a Cordova web view. On creation it compares the
 * stored "install_ver" with the package versionCode. On first run or a newer build it unpacks
 * emaplib.zip and app.zip from the assets into private storage, skipping each one whose version
 * marker file already matches the container version. It then loads the app record, applies window
 * settings from its extends JSON and loads its index page as a file URL. Lifecycle events go to
 * the shared MobiAppRuntime, login runs on a background thread, and push intents and readiness
 * reach the page as document events.
 */
package com.melbevan.fordowners.core;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.adobe.mobile.Config;
import com.melbevan.fordowners.config.StorageConfig;
import com.melbevan.fordowners.core.domain.Download;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.domain.ServiceInfo;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.MobiAppManager;
import com.melbevan.fordowners.core.service.ResourceManager;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.core.util.FileUtil;
import com.melbevan.fordowners.service.B2CMobiAppManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MobiAppAct extends CordovaActivity implements FragmentActivity {
	
	/**
	 * Id of the only app this activity installs and loads; setApp and installAppZip both use it.
	 */
	public static final String MOBI_APP_ID = "FordOwnerApp";
	private static String EMAPLIB_NAME = "emaplib";
	private static String EMAPLIB_ZIP = "emaplib.zip";
	private static String APP_ZIP = "app.zip";
	private EmapApplication application;
	/**
	 * Set in setApp and read by reload, setWindowProperties and MobiAppRuntime's lookups; it stays
	 * null until onCreate reaches setApp.
	 */
	private MobiApp mobiApp = null;
	/**
	 * Last URL passed through reload, so a repeated request for the same page does not load it
	 * again.
	 */
	private String url = null;
	private String jsonParams = null;
	private MobiAppRuntime runtime = null;
	private String pushContent = null;
	private String pushEventType = null;
	private boolean isRedirectPush = true;
	private boolean showSplash = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // super.init() builds appView when the base onCreate has not, since every call below uses
		 // the web view.
		 if (this.appView == null) {
	            super.init();
	        }
		this.appView.clearCache();
		application = (EmapApplication) getApplication();
		// The Adobe Mobile SDK is given the application context here, before onResume starts its
		// lifecycle collection.
		Config.setContext(this.getApplicationContext());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			    WebView wv = (WebView)this.appView.getView();
			    CookieManager cm = CookieManager.getInstance();
			    cm.setAcceptThirdPartyCookies(wv, true);
			    CookieManager.setAcceptFileSchemeCookies(true);
			}
		Intent intent = getIntent();
		// setApp must run before onMobiAppCreated so the listeners notified there get a non-null
		// MobiApp from getMobiApp.
		setApp(intent.getStringExtra("indexPage"), intent.getStringExtra("jsonParams"));
		runtime = application.getMobiAppRuntime();
		runtime.onMobiAppCreated(this, savedInstanceState);
		// The download reads the latest version already stored, since login, which fetches update
		// info, starts only after it.
		if (intent.getBooleanExtra("manualUpdate", false)) {
			downloadContainer();
		}
		login();
	}

	private void setApp(String indexPage, String jsonParams) {
		
		StorageManager storageManager = application.getServiceLocator().getStorageManager();
		// Holds the versionCode, as decimal text, of the build whose two archives were last both
		// unpacked.
		String install_ver = storageManager.getProperty("install_ver");
		// install_ver is stored only once both archives are unpacked, so a failed unpack is tried
		// again at the next start.
		if(TextUtils.isEmpty(install_ver)){
			// The library result is kept in a variable so the && below cannot skip its install;
			// installAppZip runs either way.
			boolean libInstalled = installEmapLibZip();
			if(installAppZip() && libInstalled){
				storageManager.setProperty("install_ver",String.valueOf(getAppver()));
			}
		}else{
			// A stored value that is not a whole number makes parseInt throw NumberFormatException
			// here.
			int i_ver = Integer.parseInt(install_ver);
			int c_ver = getAppver();
			// Example: stored "12" and versionCode 13 unpack again; a versionCode of 12 or lower
			// does nothing.
			if(c_ver > i_ver){//新版本
				boolean libInstalled = installEmapLibZip();
				if(installAppZip() && libInstalled){
					storageManager.setProperty("install_ver",String.valueOf(getAppver()));
				}
			}
		}

		MobiAppManager mobiAppManager = application.getServiceLocator()
				.getMobiAppManager();
		mobiApp = mobiAppManager.getMobiApp(MOBI_APP_ID);
		// The running app's id and path, read by the plugins that resolve relative paths.
		ResourceManager resourceManager = application.getServiceLocator().getResourceManager();
		ServiceInfo serviceInfo = resourceManager.getServiceInfo();
		serviceInfo.setMobiAppId(mobiApp.getId());
		serviceInfo.setMobiAppPath(mobiApp.getPath());
		resourceManager.setServiceInfo(serviceInfo);
		// Window flags and orientation are set from the record before the first page load in
		// reload.
		setWindowProperties(mobiApp);

		reload(indexPage, jsonParams);
	}

	/**
	 * Logs in to the server off the UI thread, then fetches the update info (minVersion,
	 * latestVersion). Without a reachable server the app starts all the same.
	 */
	private void login() {
		// The cast requires the registered MobiAppManager to be a B2CMobiAppManager, or a
		// ClassCastException is thrown on the UI thread.
		final B2CMobiAppManager manager = (B2CMobiAppManager) application.getServiceLocator().getMobiAppManager();
		cordovaInterface.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// b2clogin's result is passed to meta, so meta runs only after login returns;
					// only RuntimeException is caught.
					manager.meta(manager.b2clogin());
				} catch (RuntimeException e) {
					Log.w(TAG, "login failed", e);
				}
			}
		});
	}

	/**
	 * Downloads the latest container and hands it to the system installer.
	 */
	private void downloadContainer() {
		B2CMobiAppManager manager = (B2CMobiAppManager) application.getServiceLocator().getMobiAppManager();
		String version = application.getServiceLocator().getStorageManager().getProperty(StorageConfig.KEY_LATEST_VERSION);
		manager.downloadContainer(version, new DownloadManager.DownloadListener() {
			@Override
			public void onDownloadStatusUpdated(Download download) {
				// Only status 3 opens the installer; every other status update is ignored.
				if (download.getStatus() == 3) {
					// ACTION_VIEW with the APK MIME type on the downloaded file hands it to the
					// system package installer.
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(new File(download.getPath())),
							"application/vnd.android.package-archive");
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
			}
		});
	}
	
	 /**
     * 获取应用程序版本号。
     * @return 当前应用的版本号
     */
    private int getAppver(){
    	PackageManager pm = getPackageManager();
     	// Stays 0 when the package info is not found, which setApp then treats as not newer than
     	// any stored version.
     	int pkVersion = 0;
		try {
			PackageInfo packInfo = pm.getPackageInfo(getPackageName(),0);
			pkVersion=  packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return pkVersion;
    }
	
	protected boolean installEmapLibZip(){
		Log.i(TAG, "install Emap Lib begin at " + new Date());
		ServiceInfo serviceInfo = application.getServiceLocator().getResourceManager().getServiceInfo();
		// Target is <private dir>/<mobi app dir>/emaplib; getDir creates the private directory
		// when it is missing.
		File internalDir = getDir(serviceInfo.getInternalDir(),Context.MODE_PRIVATE);
		String appsdir = internalDir.getAbsolutePath() + File.separator + serviceInfo.getMobiAppDir();
		final String libdir = appsdir + File.separator + EMAPLIB_NAME;
		File lib = new File (libdir);
		boolean needCopy = true;
		String cver = application.getServiceLocator().getResourceManager().getContainerInfo().getContainerVersion();
		if(lib.exists()){
			String[] files = lib.list();
			// The first entry starting with "lib_version" decides: with cver "2.1", a file
			// lib_version_2.1 skips the copy and lib_version_2.0 forces it.
			for(String sub: files){
				if(sub.startsWith("lib_version")){
					String ver = sub.substring("lib_version_".length());
					if(ver.equals(cver)){
						needCopy = false;
					}
					break;
				}
			}
		}else{
			lib.mkdirs();
		}
		
		if(needCopy){
			try {
				// The zip is copied out of the assets next to the target, unpacked into libdir
				// over any existing files, then deleted.
				FileUtil.copyAssetFile(this, EMAPLIB_ZIP , appsdir, EMAPLIB_ZIP);
				FileUtil.unzipFile(appsdir + File.separator + EMAPLIB_ZIP, libdir);
				FileUtil.delFileRecursively(new File(appsdir + File.separator + EMAPLIB_ZIP));
				
				// The marker is written only after a full unpack, so an IOException before it
				// leaves no new marker and the next start copies again.
				File verFile = new File(libdir,"lib_version_" + cver);
				verFile.createNewFile();
				
			} catch (IOException e) {
				e.printStackTrace();
				// false keeps setApp from storing install_ver.
				return false;
			}
		}
		Log.d(TAG, "install Emap Lib end at " + new Date());
		return true;
	}
	
	protected boolean installAppZip(){
		Log.i(TAG, "install Emap App begin at " + new Date());
		ServiceInfo serviceInfo = application.getServiceLocator().getResourceManager().getServiceInfo();
		File internalDir = getDir(serviceInfo.getInternalDir(),Context.MODE_PRIVATE);
		String appsdir = internalDir.getAbsolutePath() + File.separator + serviceInfo.getMobiAppDir();
		// App files live beside emaplib under the same apps directory, in a folder named
		// MOBI_APP_ID.
		final String appdir = appsdir + File.separator + MOBI_APP_ID;
		File appFile = new File (appdir);
		boolean needCopy = true;
		// firstTime becomes false when the app folder already exists, which decides whether the
		// old record is marked before its files are replaced.
		boolean firstTime = true;
		String cver = application.getServiceLocator().getResourceManager().getContainerInfo().getContainerVersion();
		
		if(appFile.exists()){
			String[] files = appFile.list();
			for(String sub: files){
				// Same marker scheme as installEmapLibZip, with names app_version_<container
				// version>.
				if(sub.startsWith("app_version")){
					String ver = sub.substring("app_version_".length());
					if(ver.equals(cver)){
						needCopy = false;
					}
					break;
				}
			}
			firstTime = false;
		}else{
			appFile.mkdirs();
		}
		
		if(needCopy){
			MobiAppManager mobiAppManager = application.getServiceLocator().getMobiAppManager();
			MobiApp mobiApp = new MobiApp();
			mobiApp.setId(MOBI_APP_ID);
			mobiApp.setPath(appsdir + File.separator + MOBI_APP_ID);
			
			// An existing install is saved with status 1 before its files are removed; status 3 is
			// saved only after the new files and their info are in place.
			if(!firstTime){
				mobiApp.setStatus(1);
				mobiAppManager.forceUpdateMobiAppStatus(mobiApp);
			}
			
			try {
				// Unlike the library, the app folder is deleted first, taking its old marker with
				// it, so only the new files remain.
				FileUtil.delFileRecursively(new File(appdir));
				FileUtil.copyAssetFile(this, APP_ZIP , appsdir, APP_ZIP);
				FileUtil.unzipFile(appsdir + File.separator + APP_ZIP, appdir);
				FileUtil.delFileRecursively(new File(appsdir + File.separator + APP_ZIP));
				
				File verFile = new File(appdir,"app_version_" + cver);
				verFile.createNewFile();
				
				// Fills the record from the unpacked files before it is saved with
				// forceUpdateMobiAppStatus.
				MobiApp.readInfoFromDir(new File(mobiApp.getPath()), mobiApp);
				mobiApp.setStatus(3);
				mobiAppManager.forceUpdateMobiAppStatus(mobiApp);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		Log.d(TAG, "install Emap App end at " + new Date());
		return true;
	}

	private void setWindowProperties(MobiApp mobiApp) {
		JSONObject info = mobiApp.getJsonExtends();
		boolean showSysBar = true;
		// optString turns a JSON boolean into text, so both true and "TRUE" keep the system bar;
		// false or any other text gives fullscreen.
		String sysbar = info.optString("systemBar");
		if(sysbar == null){
			showSysBar = info.optBoolean("systemBar");
		}else{
			showSysBar = sysbar.equalsIgnoreCase("true");
		}
		
		if (!showSysBar) {
			// FORCE_NOT_FULLSCREEN is cleared before FULLSCREEN is set, and the reverse below,
			// since the two flags oppose each other.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		String orientation = info.optString("orientation");
	
		// Only "landscape" or "portrait", in any case, locks the orientation; "all" or any other
		// value leaves it as it is.
		if (orientation != null && !orientation.equalsIgnoreCase("all")) {
			if (orientation.equalsIgnoreCase("landscape")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (orientation.equalsIgnoreCase("portrait")) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	public void reload(String indexPage, final String jsonParams) {
		// Kept for the resume event that appReady fires.
		this.jsonParams = jsonParams;

		String url = null;
		if (TextUtils.isEmpty(indexPage)) {
			url = "file://" + mobiApp.getPath() + File.separator
					+ mobiApp.getJsonExtends().optString("index");
		} else {
			url = "file://" + mobiApp.getPath() + File.separator + indexPage;
		}

		// A URL equal to the last one, ignoring case, is not loaded again; only url and jsonParams
		// are updated.
		if (this.url == null || !this.url.equalsIgnoreCase(url)) {
			this.loadUrl(url);

		}
		this.url = url;
	}

	
    @Override
	protected void onPause() {
		super.onPause();
		// Place the line below in the code block for your
		// pause/background user action in your application
		Config.pauseCollectingLifecycleData();
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
		// Place the line below in the code block for your unpause /foreground
		// user action in your application
		Config.collectLifecycleData();
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that
		// created the activity.
		this.setIntent(intent);
    	String type = intent.getStringExtra("type");
		String id = intent.getStringExtra("id");
		// Both "type" and "id" extras must be non-empty, and only HOTDEAL and OFFER reach the
		// page; id abc fires gotonotification with {id:"abc"}.
		if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
			
			if( TextUtils.equals("HOTDEAL", type) || TextUtils.equals("OFFER",type)){
				// the id is quoted as a JS string literal so it cannot break out of the script
				String js = "javascript:try{cordova.fireDocumentEvent('gotonotification', {id:"
						+ JSONObject.quote(id)
						+ "});}catch(e){console.log(e);};";
				this.loadUrl(js);
			}
		
		}
    }
 
    @Override
    protected void onStart() {
    	super.onStart();
    	// MobiAppRuntime reports onStart to listeners as onMobiAppResumed, and onStop as
    	// onMobiAppPaused.
    	runtime.onMobiAppStarted(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	runtime.onMobiAppStopped(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The runtime drops this activity from its list and marks the app not ready.
        runtime.onMobiAppDestoryed(this);
    }
    
    /**
     * Fires the resume event with the jsonParams last passed to reload, posted to the UI thread
     * since the web view is driven from there.
     */
    public void onAppReady() {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// jsonParams is inserted as raw script, not quoted, so it must be a JSON or
				// JavaScript value: {"a":1} gives emapContent:{"a":1}, and null gives
				// emapContent:null.
				String js = "javascript:try{cordova.fireDocumentEvent('resume', {emapContent:"
						+ jsonParams + "});}catch(e){console.log('exception firing resume event from native');};";
				loadUrl(js);
			}
		});
	}
    
    public MobiApp getMobiApp(){
    	return mobiApp;
    }

    /**
     * Returns the platform FragmentManager from getFragmentManager.
     */
    @Override
    public FragmentManager getSupportFragmentManager() {
    	return getFragmentManager();
    }
}

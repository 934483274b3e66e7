/*
 * Keeps an in-memory map of mobi apps, filled from the DAO at construction and updated alongside
 * it on insert, update and remove, and drives their upgrades. upgradeMobiApp registers a
 * MobiUpgradeTask per app id, builds a download URL from the app's id, local version and language,
 * and hands it to the download manager. The task's listener then unzips the finished archive,
 * copies the app's folder into the per-app directory, and saves the new version, path and status.
 * Listener callbacks are always posted to the main looper. The cache and the pending-upgrade table
 * are guarded by the instance monitor in the synchronized methods.
 */
package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.dao.MobiAppDao;
import com.melbevan.fordowners.core.dao.impl.MobiAppDaoImpl;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.Download;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.domain.MobiAppMeta;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServerRequest;
import com.melbevan.fordowners.core.domain.ServiceInfo;
import com.melbevan.fordowners.core.service.DownloadManager;
import com.melbevan.fordowners.core.service.MobiAppManager;
import com.melbevan.fordowners.core.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MobiAppManagerImpl extends MobiAppManager {

	private MobiAppDao mMobiAppDao;
	/**
	 * Fetched from the service locator on the first upgrade; the inner task uses it to start and
	 * abort downloads.
	 */
	private DownloadManagerImpl mDownloadManager;
	/**
	 * Cache keyed by app id; getMobiApp and listMobiApps read only from it, so a DAO change has to
	 * reach this map too or lookups go stale.
	 */
	private HashMap<String, MobiApp> mMobiApps = new HashMap<String, MobiApp>();
	/**
	 * Upgrades in progress keyed by app id; an entry blocks a second upgrade of the same app and
	 * lets cancelMobiAppUpgrade reach the task.
	 */
	private HashMap<String, MobiUpgradeTask> mMobiUpgrades = new HashMap<String, MobiUpgradeTask>();
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Readiness flags are held only in memory and never persisted; an id that was never set reads
	 * as not ready.
	 */
	private HashMap<String, Boolean> mapAppsReady = new HashMap<String, Boolean>();

	public MobiAppManagerImpl(Context context) {
		super(context);
		if(mMobiAppDao == null) {
			EmapApplication app = (EmapApplication) context.getApplicationContext();
			mMobiAppDao = new MobiAppDaoImpl(app.getEmapSqliteOpenHelper());
		}
		// Loading every row up front means later lookups need no database read.
		List<MobiApp> mobis = mMobiAppDao.findAll();
		Iterator<MobiApp> itr = mobis.iterator();
		while(itr.hasNext()) {
			MobiApp app = itr.next();
			mMobiApps.put(app.getId(), app);
		}
	}

	@Override
	public synchronized void initMobiApp(MobiAppMeta meta) {
		String mobiId = meta.getMobiId();
		if(!mMobiApps.containsKey(mobiId)) {
			MobiApp app = new MobiApp();
			app.setId(mobiId);
			app.setLabel(meta.getMobiName());
			app.setDescription(meta.getDescription());
			EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
			ContainerInfo ci = emapApp.getServiceLocator().getResourceManager().getContainerInfo();
			app.setLang(ci.getContainerLanguage());
			app.setStatus(1);
			// Version "0" makes checkMobiAppNeedUpgrade treat any positive latest version as
			// newer, and it is sent as localVer in the download URL.
			app.setVersion("0");
			mMobiAppDao.insert(app);
			mMobiApps.put(mobiId, app);
		}
	}

	@Override
	public synchronized void forceUpdateMobiAppStatus(MobiApp mobiApp) {
		String mobiId = mobiApp.getId();
		if(!mMobiApps.containsKey(mobiId)) {
			EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
			ContainerInfo ci = emapApp.getServiceLocator().getResourceManager().getContainerInfo();
			mobiApp.setLang(ci.getContainerLanguage());
			mobiApp.setVersion("1");
			mMobiAppDao.insert(mobiApp);
			mMobiApps.put(mobiId, mobiApp);			
		} else {
			MobiApp oldMApp = mMobiApps.get(mobiId);
			oldMApp.setStatus(mobiApp.getStatus());
			mMobiAppDao.update(oldMApp);
		}
	}

	@Override
	public void upgradeMobiApp(MobiAppMeta meta, MobiUpgradeListener listener) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		// The manager is resolved on first use; if the locator yields none, the whole call does
		// nothing.
		if(mDownloadManager == null) {
			mDownloadManager = (DownloadManagerImpl) emapApp.getServiceLocator().getDownloadManager();
		}
		if(mDownloadManager != null) {
			MobiUpgradeTask upgradeTask = null;
			String mobiId = meta.getMobiId();
			// Registration happens under the lock, so two callers for the same id cannot both
			// create a task; the download itself is started outside the lock.
			synchronized(this) {
				if(!mMobiApps.containsKey(mobiId)) {
					initMobiApp(meta);
				}
				MobiApp mobiApp = mMobiApps.get(mobiId);
				String url = getDownloadUrl(mobiApp);
				// Returns without notifying the listener when this id already has a registered
				// upgrade or no URL could be built.
				if(mMobiUpgrades.containsKey(mobiId) || (url == null || url.length() == 0)) return;
				upgradeTask = new MobiUpgradeTask(mobiApp, meta);
				mMobiUpgrades.put(mobiId, upgradeTask);
			}
			ServiceInfo si = emapApp.getServiceLocator().getResourceManager().getServiceInfo();
			File appsDir = context.getDir(si.getInternalDir(), Context.MODE_PRIVATE);
			// The target is <internal dir>/<mobi app dir>/<id>, the same path that removeMobiApp
			// and cleanMobiApp delete.
			String appPath = appsDir.getAbsolutePath() + File.separator + si.getMobiAppDir() + File.separator + mobiId;
			upgradeTask.upgrade(appPath, listener);
			// Dropping the entry once upgrade returns lets the id accept another upgrade request.
			synchronized(this){
				mMobiUpgrades.remove(mobiId);
			}
		}
	}

	/**
	 * Returns 0 if the app is up to date, 1 if the app can be upgraded,
	 * 2 if the container is below the required minimum version and
	 * 3 if a newer container version is available.
	 */
	@Override
	public synchronized int checkMobiAppNeedUpgrade(MobiAppMeta meta) {
		String mobiId = meta.getMobiId();
		if(mMobiApps.containsKey(mobiId)) {
			MobiApp mobiApp = mMobiApps.get(mobiId);
			String rver = meta.getLatestVersion();
			String lver = mobiApp.getVersion();
			// Versions are compared as floats: for example, local "1.2" against latest "1.5" gives
			// 1.2 < 1.5, so the container checks follow. An id that is not in the cache skips
			// straight to those checks.
			float rv = Float.parseFloat(rver);
			float lv = Float.parseFloat(lver);
			if(lv >= rv) return KEEP_CURRENT;
		}
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		ContainerInfo ci = emapApp.getServiceLocator().getResourceManager().getContainerInfo();
		String lcvs = ci.getContainerVersion();
		String tmp = meta.getMinContainerVersion();
		float lcv = Float.parseFloat(lcvs);
		// rmcv starts at the local container version, so a missing "android" key or an unparsable
		// string leaves the minimum check passing.
		float rmcv = lcv;
		ObjectMapper mapper = new ObjectMapper();
		try {
			Map<String, String> mcvs = mapper.
					readValue(tmp, new TypeReference<Map<String, String>>() {});
			if(mcvs.containsKey("android")) {
				tmp = mcvs.get("android");
				rmcv = Float.parseFloat(tmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For example, container version "1.8" with minimum {"android":"2.0"} gives 1.8 < 2.0,
		// which returns MUST_CONTINER_UPGRADE.
		if(lcv >= rmcv) {
			tmp = meta.getContainerVersion();
			// rcv defaults to 0, so without a parsable "android" entry the result is
			// NEED_MOBI_UPGRADE; {"android":"2.1"} against a local 1.8 gives
			// NEED_CONTINER_UPGRADE.
			float rcv = 0.0f;
			try {
				Map<String, String> cvs = mapper.
						readValue(tmp, new TypeReference<Map<String, String>>() {});
				if(cvs.containsKey("android")) {
					tmp = cvs.get("android");
					rcv = Float.parseFloat(tmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(rcv > lcv) {
				return NEED_CONTINER_UPGRADE;
			}
			return NEED_MOBI_UPGRADE;
		}
		return MUST_CONTINER_UPGRADE;
	}

	@Override
	public synchronized MobiApp[] listMobiApps() {
		Collection<MobiApp> values = mMobiApps.values();
		// The array is a fresh snapshot that later cache changes don't alter, although the MobiApp
		// objects in it are the cached instances.
		MobiApp[] apps = new MobiApp[values.size()];
		values.toArray(apps);
		return apps;
	}

	@Override
	public synchronized MobiApp getMobiApp(String id) {
		return mMobiApps.containsKey(id) ? mMobiApps.get(id) : null;
	}

	@Override
	public void startMobiApp(String mobiAppId, String indexPage, String jsonParams) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		MobiApp mobiApp = getMobiApp(mobiAppId);
		// Only an app at status 3, the status a successful upgrade sets, is started; the service
		// info then records its id and path as the current app.
		if(mobiApp != null && mobiApp.getStatus() == 3) {
			emapApp.getMobiAppRuntime().startMobiApp(getMobiApp(mobiAppId), indexPage, jsonParams);
			//set the current info
			ServiceInfo serviceInfo = emapApp.getServiceLocator().getResourceManager().getServiceInfo();
			
			serviceInfo.setMobiAppId(mobiApp.getId());
			serviceInfo.setMobiAppPath(mobiApp.getPath());
			emapApp.getServiceLocator().getResourceManager().setServiceInfo(serviceInfo);
		}
	}

	@Override
	public void stopMobiApp(String mobiAppId) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		emapApp.getMobiAppRuntime().stopMobiApp(getMobiApp(mobiAppId));
	}

	@Override
	public void stopAllMobiApps() {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		emapApp.getMobiAppRuntime().stopAllMobiApps();
	}

	@Override
	public synchronized void cancelMobiAppUpgrade(String mobiAppId) {
		if(mMobiUpgrades.containsKey(mobiAppId)) {
			MobiUpgradeTask mut = mMobiUpgrades.get(mobiAppId);
			mut.abort();
		}
	}

	/**
	 * Builds a GET URL for the downloadDiff endpoint whose reqJson parameter is the URL-encoded
	 * JSON of a ServerRequest carrying mobiId, localVer and language.
	 */
	protected String getDownloadUrl(MobiApp mapp) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		ServerInfo si = emapApp.getServiceLocator().getResourceManager().getServerInfo();
		
		String rurl = si.getServerProtocal() + si.getServerRootUrl() + "mobile/api/mobi/downloadDiff";
		ServerRequest request = new ServerRequest();
		request.setCompressed(false);
		ServerRequest.RequestData data = new ServerRequest.RequestData();
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("mobiId", mapp.getId());
		// A null version is sent as "0", the same value that initMobiApp stores.
		param.put("localVer", mapp.getVersion() == null ? "0" : mapp.getVersion().trim());
		param.put("language", mapp.getLang());
		data.setInputData(param);
		request.setData(data);
		
		// Empty here; because it is protected, a subclass can override it to add to the request
		// before serialization.
		putSessionInRequest(request);
		
		ObjectMapper mapper = new ObjectMapper();
		String requestString = "";
		try {
			requestString = mapper.writeValueAsString(request);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		
		try {
			requestString = URLEncoder.encode(requestString,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		rurl += "?reqJson=" + requestString;
		return rurl;
	}

	protected void putSessionInRequest(ServerRequest request) {
		
	}
	
	@Override
	public void removeMobiApp(MobiApp mapp) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		ServiceInfo si = emapApp.getServiceLocator().getResourceManager().getServiceInfo();
		File appsDir = context.getDir(si.getInternalDir(), Context.MODE_PRIVATE);
		String tempPath = appsDir.getAbsolutePath() + File.separator + si.getMobiAppDir() + File.separator + mapp.getId();
		File mbp = new File(tempPath);
		FileUtil.delFileRecursively(mbp);
		mapp.setStatus(1);
		mapp.setVersion("0");
		
		// When the argument is not the cached object, the cached instance is reset too, so the
		// update in setMobiAppStatus persists version "0" and status 1 on it.
		if(mMobiApps.containsKey(mapp.getId())){
			mapp = mMobiApps.get(mapp.getId());
			mapp.setVersion("0");
		}
		
		setMobiAppStatus(mapp, 1);
	}

	@Override
	public synchronized void cleanMobiApp(MobiApp mapp) {
		EmapApplication emapApp = (EmapApplication) context.getApplicationContext();
		ServiceInfo si = emapApp.getServiceLocator().getResourceManager().getServiceInfo();
		File appsDir = context.getDir(si.getInternalDir(), Context.MODE_PRIVATE);
		String tempPath = appsDir.getAbsolutePath() + File.separator + si.getMobiAppDir() + File.separator + mapp.getId();
		File mbp = new File(tempPath);
		FileUtil.delFileRecursively(mbp);
		mapp.setStatus(1);
		// Removing the app from both the DAO and the cache makes the next initMobiApp or upgrade
		// treat the id as new.
		mMobiAppDao.remove(mapp);
		mMobiApps.remove(mapp.getId());
	}

	@Override
	public void setMobiAppStatus(MobiApp mapp, int status) {
		mapp.setStatus(status);
		mMobiAppDao.update(mapp);
	}
	
	@Override
	public void setAppReady(String mobiAppId, boolean ready){
		mapAppsReady.put(mobiAppId, ready);
	}
	
	@Override
	public boolean isAppReady(String mobiAppId){
		
		Boolean value = mapAppsReady.get(mobiAppId);
		
		return value != null ? value.booleanValue() : false;
	}

	/**
	 * Runs one upgrade: it marks the app status 2, starts the download, and on each callback
	 * either reports progress, installs the archive, or restores the earlier status. Every failure
	 * or cancel restores status 1 if the app was at 1 when the task was built (mIsInit) and status
	 * 3 otherwise.
	 */
	private class MobiUpgradeTask {

		/**
		 * Set by abort and read in the download callbacks; being atomic, a set made on another
		 * thread is seen there.
		 */
		private AtomicBoolean mAborted = new AtomicBoolean(false);
		private MobiApp mMobiApp;
		private String mUrl;
		private MobiAppMeta mMeta;
		private boolean mIsInit;

		public MobiUpgradeTask(MobiApp mobiApp, MobiAppMeta meta) {
			mMobiApp = mobiApp;
			// The URL is built again here from the app's current fields.
			mUrl = getDownloadUrl(mobiApp);
			mMeta = meta;
			mIsInit = mobiApp.getStatus() == 1;
		}

		public void upgrade(final String targetPath, final MobiUpgradeListener listener) {
			mMobiApp.setStatus(2);
			mMobiAppDao.update(mMobiApp);
			if(listener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_UPGRADING);
					}
				});
			}
			mDownloadManager.downloadStreamCallbackInCaller(mUrl, new DownloadManager.DownloadListener() {
				@Override
				public void onDownloadStatusUpdated(final Download download) {
					// After an abort the download manager is told to abort this download, but the
					// rest of the callback still runs for the current status.
					if(mAborted.get()) {
						mDownloadManager.abort(download.getUuid());
					}
					if(2 == download.getStatus()) {
						if(listener != null) {
							// the download covers the first 90% of the upgrade progress
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// For example, a download progress of 50 is reported as 45.
									listener.onProgressUpdated(mMobiApp, download.getProgress() * 9 / 10);
								}});
						}
					} else if(3 == download.getStatus()) {
						if(listener != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onProgressUpdated(mMobiApp, 90);
								}});
						}
						//unzip
						boolean isContinue = true;
						// On status 3 the file at download.getPath() is unzipped into <download
						// path>/<uuid>_temp, which is searched for the app folder and then deleted
						// together with the archive.
						String file = download.getPath();
						if(isContinue) {
							EmapApplication emapApp = (EmapApplication) 
									context.getApplicationContext();
							ServiceInfo si = emapApp.getServiceLocator().getResourceManager().getServiceInfo();
							String ziptmp = si.getDownloadPath() +
									File.separator + download.getUuid() + "_temp"; 
							// Unzipping is skipped once the task is aborted; the branch below then
							// restores the status and reports STATUS_CANCEL.
							if(!mAborted.get()) {
								try {
									FileUtil.unzipFile(file, ziptmp);
								} catch (IOException e) {
									isContinue = false;
									e.printStackTrace();
									if(mIsInit) {
										mMobiApp.setStatus(1);
									} else {
										mMobiApp.setStatus(3);
									}
									mMobiAppDao.update(mMobiApp);
									if(listener != null) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_ERROR);
											}});
										}
								}
							}
							if(!mAborted.get()) {
								if(isContinue) {
									File temppath = new File(ziptmp);
									File[] files = temppath.listFiles();
									File targetDir = new File(targetPath);
									// Stays false unless the archive holds the app's folder.
									isContinue = false;
									for(File f : files) {
										// The first directory whose name starts with the app id is
										// taken (id "abc" matches "abc" or "abc_1.0"). It is
										// copied over targetPath, and the loop stops after it
										// whether or not the copy succeeded.
										if(f.isDirectory() && f.getName().indexOf(mMobiApp.getId()) == 0) {
											if(FileUtil.copyOrCoverDirectory(f, targetDir)) {
												isContinue = true;
												try {
													// readInfoFromDir fills the app from the installed
													// folder before the new version, path, status 3 and
													// update time are saved; any exception here counts
													// as failure.
													MobiApp.readInfoFromDir(targetDir, mMobiApp);
													mMobiApp.setVersion(mMeta.getLatestVersion());
													mMobiApp.setPath(targetDir.getAbsolutePath());
													mMobiApp.setStatus(3);
													long timestamp = System.currentTimeMillis();
													mMobiApp.setUpdateTime(timestamp);
													mMobiAppDao.update(mMobiApp);
													if(listener != null) {
														mHandler.post(new Runnable() {
															@Override
															public void run() {
																listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_DONE);
															}
														});
													}
												} catch (Exception e) {
													e.printStackTrace();
													isContinue = false;
												}
											} else {
												isContinue = false;
											}
											break;
										}
									}
									if(!isContinue) {
										if(mIsInit) {
											mMobiApp.setStatus(1);
										} else {
											mMobiApp.setStatus(3);
										}
										mMobiAppDao.update(mMobiApp);
										if(listener != null) {
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_ERROR);
												}});
											}
									}
									// The temp folder is removed on both success and failure, but
									// only on this non-aborted path.
									FileUtil.delFileRecursively(temppath);
								}
							} else{
								if(mIsInit) {
									mMobiApp.setStatus(1);
								} else {
									mMobiApp.setStatus(3);
								}
								mMobiAppDao.update(mMobiApp);
								if(listener != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_CANCEL);
										}});
									}
							}
						}
						// The downloaded archive is deleted on every status-3 callback, including
						// after an unzip failure or an abort.
						File tmp = new File(file);
						tmp.delete();
					} else if(5 == download.getStatus()) {
						// Status 5 ends in STATUS_CANCEL, after the pre-upgrade status is restored
						// and saved.
						if(mIsInit) {
							mMobiApp.setStatus(1);
						} else {
							mMobiApp.setStatus(3);
						}
						mMobiAppDao.update(mMobiApp);
						if(listener != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_CANCEL);
								}});
							}
					} else if(4 == download.getStatus()) {
							// Status 4 ends in STATUS_ERROR, after the pre-upgrade status is
							// restored and saved.
							if(mIsInit) {
								mMobiApp.setStatus(1);
							} else {
								mMobiApp.setStatus(3);
							}
							mMobiAppDao.update(mMobiApp);
							if(listener != null) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										listener.onStatusChange(mMobiApp, MobiUpgradeListener.STATUS_ERROR);
									}});
								}
					}
				}
			});
		}

		/**
		 * Only raises the flag; nothing changes until the next download callback checks it.
		 */
		public void abort() {
			mAborted.set(true);
		}

	}
}

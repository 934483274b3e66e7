/*
 * Shared by all MobiAppAct instances. Each activity adds and removes itself through the on*
 * lifecycle methods, which also post the matching callback to every listener. startMobiApp
 * searches the list by MobiApp equality and either launches a new activity or reuses the one
 * found, while the stop methods finish activities taken from the list.
 */
package com.melbevan.fordowners.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.service.MobiAppManager;

import java.util.ArrayList;

/**
 * Tracks open MobiAppAct instances, the one in front first, and relays their lifecycle to
 * registered listeners on each activity's UI thread.
 */
public class MobiAppRuntime {

	/**
	 * Entries are added in onMobiAppCreated and removed in onMobiAppDestoryed or
	 * stopActiveMobiApp.
	 */
	private ArrayList<MobiAppAct> activities = new ArrayList<MobiAppAct>();
	private EmapApplication application;

	private ArrayList<MobiLifeCycleListener> mobiLifeCycleListeners = new ArrayList<MobiLifeCycleListener>();

	public MobiAppRuntime(EmapApplication application) {
		this.application = application;

	}

	@SuppressLint("NewApi")
	public void startMobiApp(MobiApp mobiApp, String indexPage, String jsonParams) {

		MobiAppAct launchedAct = null;
		// Matching uses MobiApp.equals, so MobiApp's equality rules decide whether an open
		// activity is reused.
		for (MobiAppAct act : activities) {
			if (act.getMobiApp().equals(mobiApp)) {
				launchedAct = act;
				break;
			}
		}
		
		if (launchedAct == null) {
			Intent intent = new Intent(application, MobiAppAct.class);
			intent.putExtra("indexPage", indexPage);
			intent.putExtra("mobiAppId", mobiApp.getId());
			intent.putExtra("jsonParams", jsonParams);
			// NEW_TASK is required because the start comes from the application context, not an
			// activity; with MULTIPLE_TASK each launch gets its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			application.startActivity(intent);

		} else {
			// moveTaskToFront exists only from API 11; older systems finish the open activity and
			// start a fresh one with the same extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActivityManager activityManager = (ActivityManager) application
						.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.moveTaskToFront(launchedAct.getTaskId(), 0);
				// The activity brought to front becomes index 0, the active one.
				activities.remove(launchedAct);
				activities.add(0, launchedAct);
				// reload loads nothing when the computed URL equals the current one.
				launchedAct.reload(indexPage, jsonParams);
			} else {
				launchedAct.finish();
				Intent intent = new Intent(application, MobiAppAct.class);
				intent.putExtra("indexPage", indexPage);
				intent.putExtra("mobiAppId", mobiApp.getId());
				intent.putExtra("jsonParams", jsonParams);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				application.startActivity(intent);
			}
		}

	}

	public void stopMobiApp(MobiApp mobiApp) {
		// Only the first match is finished; its list entry goes later, when its onDestroy calls
		// onMobiAppDestoryed.
		for (MobiAppAct act : activities) {
			if (mobiApp.equals(act.getMobiApp())) {
				act.finish();
				break;
			}
		}
	}

	public void stopAllMobiApps() {
		// finish only schedules destruction, so the list does not change during this loop.
		for (MobiAppAct act : activities) {
			act.finish();
		}
	}

	public void stopActiveMobiApp() {
		if (activities != null && !activities.isEmpty()) {
			// Index 0 is the activity most recently created or brought to front, because
			// onMobiAppCreated and startMobiApp insert it at the front.
			MobiAppAct act = activities.remove(0);
			act.finish();
		}
	}

	public void onMobiAppCreated(final MobiAppAct activity, Bundle savedInstanceState) {
		activities.add(0, activity);

		for (final MobiLifeCycleListener listener : mobiLifeCycleListeners) {
			// Each callback is posted to the activity's UI thread; when this already runs on that
			// thread, runOnUiThread calls it at once.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onMobiAppCreated(activity.getMobiApp());
				}
			});
		}
	}

	public void onMobiAppReady(final MobiAppAct activity) {
		for (final MobiLifeCycleListener listener : mobiLifeCycleListeners) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onMobiAppReady(activity.getMobiApp());
				}
			});
		}
	}

	public void onMobiAppDestoryed(final MobiAppAct activity) {
		
		activities.remove(activity);
		
		MobiAppManager mobiAppManager = application.getServiceLocator().getMobiAppManager();
		// A destroyed app is marked not ready in MobiAppManager before listeners are told.
		mobiAppManager.setAppReady(activity.getMobiApp().getId(), false);
		
		for (final MobiLifeCycleListener listener : mobiLifeCycleListeners) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onMobiAppDestroyed(activity.getMobiApp());
				}
			});
		}
	}

	public void onMobiAppStarted(final MobiAppAct activity) {
		for (final MobiLifeCycleListener listener : mobiLifeCycleListeners) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onMobiAppResumed(activity.getMobiApp());
				}
			});
		}

	}

	public void onMobiAppStopped(final MobiAppAct activity) {
		for (final MobiLifeCycleListener listener : mobiLifeCycleListeners) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.onMobiAppPaused(activity.getMobiApp());
				}
			});
		}
	}

	/**
	 * Returns the first activity whose MobiApp equals mobi, or null when none does.
	 */
	public MobiAppAct findMobiActivity(MobiApp mobi) {
		for (MobiAppAct act : activities)
			if (act.getMobiApp().equals(mobi))
				return act;

		return null;
	}

	public synchronized void addMobiLifeCycleListener(
			MobiLifeCycleListener mobiLifeCycleListener) {
		this.mobiLifeCycleListeners.add(mobiLifeCycleListener);
	}

	public synchronized void removeMobiLifeCycleListener(
			MobiLifeCycleListener mobiLifeCycleListener) {
		this.mobiLifeCycleListeners.remove(mobiLifeCycleListener);
	}

	public interface MobiLifeCycleListener {
		public void onMobiAppResumed(MobiApp mobiApp);

		public void onMobiAppPaused(MobiApp mobiApp);

		public void onMobiAppCreated(MobiApp mobiApp);

		public void onMobiAppDestroyed(MobiApp mobiApp);

		public void onMobiAppReady(MobiApp mobiApp);
	}

}

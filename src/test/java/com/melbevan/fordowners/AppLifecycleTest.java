/*
 * Drives the app's lifecycle calls through the Cordova bridge and checks what each call answers
 * and what it does to the activity, the page, storage and the event log. Each test gets a fresh
 * AppDriver started in start(). The ServiceLocator taken from its application lets a test set
 * stored properties or read service state directly. Calls that end the process are caught through
 * AppDriver.trapExit, whose list gets one entry for each exit. allowExit clears the security
 * manager after every test so it does not carry into the next one.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.ServiceLocator;
import com.melbevan.fordowners.core.dao.impl.EventLogDaoImpl;
import com.melbevan.fordowners.core.domain.EventLog;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1-7: the app lifecycle through AppManager (B2CAppManager), MobiAppRuntime and
 * B2CMobiAppManagerImpl, called through Cordova's bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

	private AppDriver app;
	private ServiceLocator services;

	@Before
	public void start() {
		app = new AppDriver();
		app.start();
		// The locator comes from the application the activity runs under, so properties set
		// through it are the ones the plugins read back, as getMetadata does with latestVersion.
		services = ((EmapApplication) app.activity().getApplication()).getServiceLocator();
	}

	@After
	public void allowExit() {
		// Clears any security manager installed during the test so it is not left in force for
		// later tests.
		System.setSecurityManager(null);
	}

	/**
	 * Builds the single-object argument most AppManager calls take, {"appId": id}.
	 */
	private static JSONObject appId(String id) throws Exception {
		return new JSONObject().put("appId", id);
	}

	@Test
	public void startAppReloadsTheRunningAppAndAppReadyHandsItsParamsToThePage() throws Exception {
		// indexPage carries its own query string, which must survive into the URL loaded from the
		// app's folder; params is what appReady later passes on to the page.
		JSONObject args = appId("FordOwnerApp").put("indexPage", "index.html?page=2")
				.put("params", new JSONObject().put("car", "focus"));
		AppDriver.Result started = app.call("AppManager", "startApp", args);
		assertEquals(0, started.json().getInt("result"));
		assertTrue(shadowOf(app.webView()).getLastLoadedUrl().endsWith("/FordOwnerApp/index.html?page=2"));

		AppDriver.Result ready = app.call("AppManager", "appReady");
		assertEquals(0, ready.json().getInt("result"));
		assertTrue(services.getMobiAppManager().isAppReady("FordOwnerApp"));
		// The last script sent to the page is read after settling, and it must fire resume with
		// the startApp params as emapContent.
		app.settle(100);
		String resume = app.pageScripts.get(app.pageScripts.size() - 1);
		assertTrue(resume, resume.contains("fireDocumentEvent('resume', {emapContent:{\"car\":\"focus\"}})"));

		// An id with no installed app fails with a non-ok status and result 603.
		AppDriver.Result unknown = app.call("AppManager", "startApp", appId("NoSuchApp"));
		assertFalse(unknown.ok);
		assertEquals(603, unknown.json().getInt("result"));
	}

	@Test
	public void stopAppAndStopAllFinishTheAppsActivity() throws Exception {
		// Stopping an unknown app answers 603 and leaves the activity running, while the real id
		// finishes it.
		assertEquals(603, app.call("AppManager", "stopApp", appId("NoSuchApp")).json().getInt("result"));
		assertFalse(app.activity().isFinishing());

		assertEquals(0, app.call("AppManager", "stopApp", appId("FordOwnerApp")).json().getInt("result"));
		assertTrue(app.activity().isFinishing());

		// relaunch gives a fresh, unfinished activity, so stopAll's effect is checked on its own.
		app.relaunch();
		assertEquals(0, app.call("AppManager", "stopAll").json().getInt("result"));
		assertTrue(app.activity().isFinishing());
	}

	@Test
	public void getMetadataDescribesDeviceContainerAndInstalledApp() throws Exception {
		services.getStorageManager().setProperty("latestVersion", "1.5");
		JSONObject meta = app.call("AppManager", "getMetadata").json().getJSONObject("content");

		assertEquals("android", meta.getJSONObject("device").getString("platform"));
		assertEquals("1.5", meta.getJSONObject("updateInfo").getString("latestVersion"));
		assertEquals("1.0", meta.getJSONObject("container").getString("version"));
		assertEquals("file://" + app.activity().getMobiApp().getPath(),
				meta.getJSONObject("container").getString("sourceRoot"));
		JSONObject info = meta.getJSONObject("app");
		assertEquals("FordOwnerApp", info.getString("id"));
		assertEquals("Ford Owners", info.getString("label"));
		assertEquals("1.0", info.getString("minContainerVer"));
	}

	@Test
	public void setOrientationAndBringToBack() throws Exception {
		app.exec("AppManager", "setOrientation", new org.json.JSONArray().put(new JSONObject().put("orientation", "landscape")));
		app.settle(50);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity().getRequestedOrientation());
		// "all" clears the lock and maps to SCREEN_ORIENTATION_UNSPECIFIED.
		app.exec("AppManager", "setOrientation", new org.json.JSONArray().put(new JSONObject().put("orientation", "all")));
		app.settle(50);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity().getRequestedOrientation());

		app.exec("AppManager", "bringToBack", new org.json.JSONArray());
		app.settle(50);
		assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
	}

	@Test
	public void logoutStopsAllAppsAndEndsTheProcess() {
		// logout must both finish the activity and end the process exactly once.
		List<Integer> exits = AppDriver.trapExit();
		app.exec("AppManager", "logout", new org.json.JSONArray());
		app.settle(50);
		assertTrue(app.activity().isFinishing());
		assertEquals(1, exits.size());
	}

	@Test
	public void upgradeAppAnswers550UnlessTheServerHasANewerVersion() throws Exception {
		List<Integer> exits = AppDriver.trapExit();
		// A server version equal to the installed one and no server version at all both answer
		// 550, and neither exits.
		services.getStorageManager().setProperty("latestVersion", app.activity().getMobiApp().getVersion());
		AppDriver.Result same = app.call("AppManager", "upgradeApp", appId("FordOwnerApp"));
		assertEquals(550, same.json().getInt("result"));
		services.getStorageManager().setProperty("latestVersion", null);
		assertEquals(550, app.call("AppManager", "upgradeApp", appId("FordOwnerApp")).json().getInt("result"));
		assertTrue(exits.isEmpty());

		// A newer server version makes upgradeApp restart MobiAppAct with manualUpdate set to true
		// and exit the process once.
		services.getStorageManager().setProperty("latestVersion", "1.0.1");
		app.exec("AppManager", "upgradeApp", new org.json.JSONArray().put(appId("FordOwnerApp")));
		Intent restart = shadowOf(app.activity().getApplication()).getNextStartedActivity();
		assertEquals(MobiAppAct.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("manualUpdate", false));
		assertEquals(1, exits.size());
	}

	@Test
	public void createAndDestroyLogLaunchAndExitEvents() {
		// launch_app must be logged by start-up, and exit_app must appear only once the activity
		// is paused, stopped and destroyed.
		app.settle(200);
		// A separate DAO over the application's SQLite helper reads the event log as stored.
		EventLogDaoImpl dao = new EventLogDaoImpl(((EmapApplication) app.activity().getApplication()).getEmapSqliteOpenHelper());
		assertNotNull(find(dao.findAll(), "launch_app"));
		assertNull(find(dao.findAll(), "exit_app"));
		app.controller().pause().stop().destroy();
		app.settle(200);
		// The exit entry carries the app id and, in its data map, container version 1.0.
		EventLog exit = find(dao.findAll(), "exit_app");
		assertEquals("FordOwnerApp", exit.getAppId());
		assertEquals("1.0", exit.getData().get("containerVer"));
	}

	/**
	 * Returns the first log of the given type, or null when none matches, so a missing type can be
	 * checked with assertNull.
	 */
	private static EventLog find(List<EventLog> logs, String type) {
		for (EventLog log : logs) {
			if (type.equals(log.getType())) {
				return log;
			}
		}
		return null;
	}
}

package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.ServiceLocator;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 8-12: Storage, SecurityService (B2CSecurityService), EmapFileSystem and Diagnose, called
 * through Cordova's bridge as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageSecurityTest {

	private AppDriver app;
	private ServiceLocator services;

	@Before
	public void start() {
		app = new AppDriver();
		app.start();
		services = ((EmapApplication) app.activity().getApplication()).getServiceLocator();
	}

	private static JSONObject json(Object... pairs) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.put((String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private Object content(String service, String action, JSONObject args) throws Exception {
		AppDriver.Result r = app.call(service, action, args);
		assertEquals(r.toString(), 0, r.json().getInt("result"));
		return r.json().opt("content");
	}

	@Test
	public void persistentPropertiesOutliveARelaunchAndRuntimeOnesDoNot() throws Exception {
		content("Storage", "persistProperty", json("key", "car", "value", "focus"));
		content("Storage", "saveRuntime", json("key", "trip", "value", "42"));
		assertEquals("42", content("Storage", "loadRuntime", json("key", "trip")));

		app.relaunch();
		assertEquals("focus", content("Storage", "readProperty", json("key", "car")));
		content("Storage", "removeProperty", json("key", "car"));
		assertEquals(null, services.getStorageManager().getProperty("car"));
	}

	@Test
	public void settingANullValueRemovesTheProperty() {
		services.getStorageManager().setProperty("a", "1");
		services.getStorageManager().setProperty("a", null);
		assertEquals(null, services.getStorageManager().getProperty("a"));
		services.getStorageManager().setMemoryProp("b", "2");
		services.getStorageManager().setMemoryProp("b", null);
		assertEquals(null, services.getStorageManager().getMemoryProp("b"));
	}

	@Test
	public void encryptThenDecryptGivesTheDataBack() throws Exception {
		String cipher = (String) content("SecurityService", "encrypt", json("data", "VIN 1FA6P8"));
		assertNotEquals("VIN 1FA6P8", cipher);
		assertEquals("VIN 1FA6P8", content("SecurityService", "decrypt", json("data", cipher)));
	}

	@Test
	public void encryptRefusesEmptyDataAndAMissingKey() throws Exception {
		assertEquals(602, app.call("SecurityService", "encrypt", json("data", "")).json().getInt("result"));
		assertEquals(602, app.call("SecurityService", "encrypt").json().getInt("result"));
		assertEquals(602, app.call("SecurityService", "decrypt", "text").json().getInt("result"));
		services.getSecurityManager().setSecretKey(null);
		assertEquals(601, app.call("SecurityService", "decrypt", json("data", "x")).json().getInt("result"));
	}

	@Test
	public void storedPasswordsComeBackByName() throws Exception {
		content("SecurityService", "storePwd", json("name", "ann", "pwd", "s3cret"));
		content("SecurityService", "storePwd", json("name", "ann", "pwd", "n3w"));
		assertEquals("n3w", content("SecurityService", "getPwd", json("name", "ann")));
		AppDriver.Result unknown = app.call("SecurityService", "getPwd", json("name", "bob"));
		assertFalse(unknown.ok);
		assertEquals(602, unknown.json().getInt("result"));
	}

	@Test
	public void deleteFileTakesPathsAndFileUrls() throws Exception {
		File dir = app.activity().getCacheDir();
		File plain = new File(dir, "a.txt");
		File url = new File(dir, "b.txt");
		assertTrue(plain.createNewFile() && url.createNewFile());

		assertEquals(Boolean.TRUE, content("EmapFileSystem", "deleteFile", json("path", plain.getPath())));
		assertEquals(Boolean.TRUE, content("EmapFileSystem", "deleteFile", json("path", "file://" + url.getPath())));
		assertFalse(plain.exists() || url.exists());
		assertEquals(-1, app.call("EmapFileSystem", "deleteFile", json("path", plain.getPath())).json().getInt("result"));
	}

	@Test
	public void diagnoseLogWritesTheMobiLogLine() throws Exception {
		app.exec("Diagnose", "log", new org.json.JSONArray().put(json("level", Log.WARN, "tag", "page", "msg", "say \"hi\"")));
		app.settle(200);
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("page")) {
			found |= item.type == Log.WARN
					&& item.msg.equals("MobiLog{\"mobiId\":\"FordOwnerApp\",\"message\":\"say \\\"hi\\\"\"}");
		}
		assertTrue(found);
	}
}

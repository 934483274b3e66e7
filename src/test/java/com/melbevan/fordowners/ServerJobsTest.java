/*
 * Runs the app's server jobs against AppServer started on any free loopback port, with
 * MOBI_SERVER_ROOT_URL pointed at it through the Storage service. Jobs that have a bridge action
 * are called through AppDriver, and the rest through the managers of the application's
 * ServiceLocator. assertResult checks the result code and that ok is true exactly when the code is
 * 0. closedPort yields a port nothing listens on, so calls there fail to connect. The server is
 * started fresh before each test and stopped after it.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.ServiceLocator;
import com.melbevan.fordowners.core.dao.impl.DownloadFileService;
import com.melbevan.fordowners.core.dao.impl.EventLogDaoImpl;
import com.melbevan.fordowners.core.domain.Download;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.domain.MobiAppMeta;
import com.melbevan.fordowners.core.service.MobiAppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServer;

/** The server jobs (JOBS.md 13-19), against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private AppServer server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and the two key=value settings seed the version
		// and sign-in data the launch and sign-in tests read.
		server = AppServer.start(0, "latestVersion=2.0", "user.driver=secret");
		app = new AppDriver();
		app.start();
		// Runs after start so that every bridge call in the test goes to this server.
		pointAt(server.port());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void pointAt(int port) throws Exception {
		// The root is stored as host:port with a trailing slash and no scheme.
		assertTrue(app.call("Storage", "persistProperty",
				new JSONObject().put("key", "MOBI_SERVER_ROOT_URL").put("value", "127.0.0.1:" + port + "/")).ok);
	}

	private static int closedPort() throws Exception {
		// The socket binds a free port and is closed at once, leaving a port with no listener, so
		// connecting to it is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static ServiceLocator services() {
		return ((EmapApplication) RuntimeEnvironment.getApplication()).getServiceLocator();
	}

	private static JSONObject connector(String serviceName) throws Exception {
		// The server echoes the request, so id 7 and the service name come back to be checked.
		return new JSONObject().put("data",
				new JSONObject().put("serviceName", serviceName).put("inputData", new JSONObject().put("id", 7)));
	}

	private static JSONObject transfer(String threadId, String path, String fileName) throws Exception {
		// threadId names the transfer for progress and cancel; path is the local file to upload,
		// and fileName is the server file to download.
		return new JSONObject().put("threadId", threadId).put("path", path).put("data", new JSONObject()
				.put("serviceName", "file").put("inputData", new JSONObject().put("fileName", fileName))
				.put("urlParameter", new JSONArray()));
	}

	private static void assertResult(int code, AppDriver.Result r) throws Exception {
		assertNotNull("no result", r);
		assertEquals(r.toString(), code, r.json().getInt("result"));
		assertEquals(code == 0, r.ok);
	}

	@Test
	public void webServiceGetsTheServersAnswerWithTheSessionAndAudit() throws Exception {
		// A stored session must be added to the request, and the server's echo shows it next to
		// the audit block the app adds.
		app.call("Storage", "persistProperty", new JSONObject().put("key", "LOGIN_USER_SESSION").put("value", "s-1"));
		AppDriver.Result r = app.call("WebService", "execServiceConnector", connector("getDealer"));
		assertResult(0, r);
		JSONObject answer = r.json().getJSONObject("content");
		assertEquals("getDealer", answer.getString("serviceName"));
		// The number 7 comes back as the string "7".
		assertEquals("7", answer.getJSONObject("inputData").getString("id"));
		assertEquals("s-1", answer.getString("sessionId"));
		assertEquals("FordOwnerApp", answer.getJSONObject("audit").getString("mobiId"));
	}

	@Test
	public void compressedCallsRoundTrip() throws Exception {
		// With compressed set, the request and answer still round-trip to the same input.
		AppDriver.Result r = app.call("WebService", "execServiceConnector", connector("getDealer").put("compressed", true));
		assertResult(0, r);
		assertEquals("7", r.json().getJSONObject("content").getJSONObject("inputData").getString("id"));
	}

	@Test
	public void serverErrorsNoServerAndTimeouts() throws Exception {
		// An empty service name earns code 1 with the server's own message.
		AppDriver.Result r = app.call("WebService", "execServiceConnector", connector(""));
		assertResult(1, r);
		assertEquals("Malformed request: no serviceName", r.json().getString("message"));

		// The rate setting slows the server, so a 100 ms timeout must end the call with 506.
		server.set("rate", "200");
		assertResult(506, app.call("WebService", "execServiceConnector", connector("getDealer").put("timeOut", 100)));

		pointAt(closedPort());
		// No server listening at the stored address gives 502.
		assertResult(502, app.call("WebService", "execServiceConnector", connector("getDealer")));
	}

	@Test
	public void loginAtLaunchStoresTheSessionAndTheVersions() throws Exception {
		// Relaunching runs the launch login; the loop waits up to about five seconds for the
		// version it stores.
		app.relaunch();
		for (int i = 0; i < 50 && services().getStorageManager().getProperty("latestVersion") == null; i++) {
			app.settle(100);
		}
		assertFalse(services().getStorageManager().getProperty("LOGIN_USER_SESSION").isEmpty());
		// getMetadata's updateInfo shows the minimum and latest versions kept from that login.
		JSONObject updateInfo = app.call("AppManager", "getMetadata", new JSONObject()).json()
				.getJSONObject("content").getJSONObject("updateInfo");
		assertEquals("1.0", updateInfo.getString("minVersion"));
		assertEquals("2.0", updateInfo.getString("latestVersion"));
	}

	@Test
	public void filesGoUpAndComeBack() throws Exception {
		File local = File.createTempFile("photo", ".txt");
		Files.write(local.toPath(), "a photo".getBytes("UTF-8"));
		// The first upload uses a plain path, and the stored copy must hold the same bytes.
		assertResult(0, app.call("EmapFileTransfer", "upload", transfer("u1", local.getPath(), null)));
		File stored = new File(server.dir(), local.getName());
		assertEquals("a photo", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		stored.delete();
		assertResult(0, app.call("EmapFileTransfer", "upload", transfer("u2", "file://" + local.getPath(), null)));
		assertTrue(stored.isFile());

		AppDriver.Result r = app.call("EmapFileTransfer", "download", transfer("d1", null, local.getName()));
		assertResult(0, r);
		// The download answers the local path it saved to, whose bytes must match the upload.
		File saved = new File(r.json().getJSONObject("content").getString("filename"));
		assertEquals("a photo", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void runningTransfersShowProgressAndCancel() throws Exception {
		// 200000 bytes at the set rate take long enough that the download is still running after
		// 700 ms.
		Files.write(new File(server.dir(), "big.bin").toPath(), new byte[200000]);
		server.set("rate", "100000");
		String download = app.exec("EmapFileTransfer", "download", new JSONArray().put(transfer("d1", null, "big.bin")));
		app.settle(700);
		AppDriver.Result p = app.call("EmapFileTransfer", "getDownloadProgress", new JSONObject().put("threadId", "d1"));
		assertResult(0, p);
		double fraction = p.json().getDouble("content");
		// The fraction must lie strictly between 0 and 1, showing a download that has started but
		// not ended.
		assertTrue(String.valueOf(fraction), fraction > 0 && fraction < 1);
		assertResult(0, app.call("EmapFileTransfer", "cancelDownload", new JSONObject().put("threadId", "d1")));
		// The cancelled download ends its pending call with -2.
		assertResult(-2, app.await(download, 5000));

		// Once ended, the thread id is unknown: progress on it gives 751, and an upload never
		// started gives 750.
		assertResult(751, app.call("EmapFileTransfer", "getDownloadProgress", new JSONObject().put("threadId", "d1")));
		assertResult(750, app.call("EmapFileTransfer", "getUploadProgress", new JSONObject().put("threadId", "u1")));
	}

	/** A download of the server's file through the download manager, once it has ended. */
	private Download fetch(String url, String uuid, boolean replace) {
		// A one-element array lets the listener lambda hand back the end state; it keeps only
		// statuses above 2.
		final Download[] end = new Download[1];
		services().getDownloadManager().download(url, d -> end[0] = d.getStatus() > 2 ? d : null, uuid, replace);
		// Waits up to about five seconds for an end state, which must be status 3.
		for (int i = 0; i < 50 && end[0] == null; i++) {
			app.settle(100);
		}
		assertEquals(3, end[0].getStatus());
		return end[0];
	}

	@Test
	public void downloadsResumeTheirSavedBytesAndReplaceOldFiles() throws Exception {
		byte[] body = new byte[3000];
		for (int i = 0; i < body.length; i++) {
			// Each byte holds i mod 256, so a misplaced or lost byte changes the content.
			body[i] = (byte) i;
		}
		Files.write(new File(server.dir(), "map.bin").toPath(), body);
		String url = "http://127.0.0.1:" + server.port() + "/mobile/api/services/invokeStream?reqJson="
				+ URLEncoder.encode("{\"data\":{\"inputData\":{\"fileName\":\"map.bin\"}}}", "UTF-8");
		// An earlier run stopped after saving the first 1000 bytes.
		File partial = File.createTempFile("map", "");
		Files.write(partial.toPath(), Arrays.copyOf(body, 1000));
		// Saves a record as an earlier run would: 1000 of 3000 bytes already in the partial file.
		DownloadFileService records = new DownloadFileService(RuntimeEnvironment.getApplication());
		DownloadFileService.DownloadFileInfo saved = records.new DownloadFileInfo();
		saved.setFilepath(partial.getPath());
		saved.setDownlength(1000);
		saved.setTotallength(3000);
		records.save(url, saved);
		String path = fetch(url, "r1", false).getPath();
		// The file is written at the partial file's path and ends up equal to the full body, so
		// the saved 1000 bytes were kept and the rest appended.
		assertTrue(path, path.startsWith(partial.getPath()));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

		// An old file already sits under uuid r2 in the download folder.
		File old = new File(services().getResourceManager().getServiceInfo().getDownloadPath(), "r2");
		Files.write(old.toPath(), "an older file".getBytes("UTF-8"));
		// With replace true, the old content gives way to the server's file.
		path = fetch(url, "r2", true).getPath();
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void appUpgradesTellTheirListenerIfAny() throws Exception {
		// The update archive holds only Other/index.html and nothing for the Dealers app.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.dir(), "Dealers.zip")));
		zip.putNextEntry(new ZipEntry("Other/index.html"));
		zip.close();
		MobiAppMeta meta = new MobiAppMeta();
		meta.setMobiId("Dealers");
		meta.setLatestVersion("2");
		MobiAppManager manager = services().getMobiAppManager();
		// With a null listener, the upgrade must still run without throwing.
		manager.upgradeMobiApp(meta, null);
		app.settle(100);
		// The update holds no folder of the app: the upgrade fails and the app is as before.
		final List<Integer> statuses = new ArrayList<Integer>();
		manager.upgradeMobiApp(meta, new MobiAppManager.MobiUpgradeListener() {
			public void onStatusChange(MobiApp mobiApp, int status) {
				statuses.add(status);
			}

			public void onProgressUpdated(MobiApp mobiApp, int progress) {
			}
		});
		app.settle(100);
		// The listener sees status 2 and then -2, while the app's own status stays 1.
		assertEquals(Arrays.asList(2, -2), statuses);
		assertEquals(1, manager.getMobiApp("Dealers").getStatus());
	}

	@Test
	public void eventsWaitForTheServerAndLeaveOnceAccepted() throws Exception {
		// Reads the stored event rows straight from the app's database.
		EventLogDaoImpl table = new EventLogDaoImpl(((EmapApplication) RuntimeEnvironment.getApplication())
				.getEmapSqliteOpenHelper());
		pointAt(closedPort());
		// Logging answers 0 even when the server is unreachable, with or without arguments.
		assertResult(0, app.call("EventTracker", "logEvent", new JSONObject().put("tag", "offline")));
		assertResult(0, app.call("EventTracker", "logEvent"));
		app.settle(500);
		// Both events stay stored while the server cannot be reached.
		assertFalse(table.findAll().isEmpty());

		pointAt(server.port());
		assertResult(0, app.call("EventTracker", "logEvent",
				new JSONObject().put("tag", "tap").put("data", new JSONObject().put("button", "dealer"))));
		// Waits up to about five seconds for the stored events to be sent and removed.
		for (int i = 0; i < 50 && !table.findAll().isEmpty(); i++) {
			app.settle(100);
		}
		assertTrue(table.findAll().isEmpty());
		String events = server.events.toString();
		assertTrue(events, events.contains("\"type\":\"offline\""));
		// The event logged without arguments reaches the server with an empty type.
		assertTrue(events, events.contains("\"type\":\"\""));
		assertTrue(events, events.contains("\"data\":{\"button\":\"dealer\"}"));
	}

	@Test
	public void phoneServicePingsTheServerAndTakesItsTime() throws Exception {
		AppDriver.Result r = app.call("PhoneService", "isReachable");
		assertResult(0, r);
		// A live server makes isReachable answer true.
		assertEquals(true, r.json().getBoolean("content"));

		long before = System.currentTimeMillis();
		r = app.call("PhoneService", "syncTime");
		assertResult(0, r);
		long time = r.json().getLong("content");
		// syncTime must answer a time between the moments just before and just after the call.
		assertTrue(time >= before && time <= System.currentTimeMillis());
		// A call with no request sends no form and reads the plain answer.
		String ping = "http://127.0.0.1:" + server.port() + "/mobile/api/common/ping";
		// invokeRemote with a null request still reads result 0 from the ping answer.
		assertEquals(0, services().getRPCProxy().invokeRemote(ping, null).getResult());
		// Without a stored push port the server's address is still read.
		assertResult(0, app.call("Storage", "removeProperty", new JSONObject().put("key", "MOBI_PUSH_SERVER_PORT")));
		// The server's address is still read after the push port property is removed.
		assertResult(0, app.call("PhoneService", "isReachable"));

		pointAt(closedPort());
		r = app.call("PhoneService", "isReachable");
		assertResult(502, r);
		// With no server listening, isReachable fails with 502 and content false.
		assertEquals(false, r.json().getBoolean("content"));
	}

	@Test
	public void signInGivesTheCookieForTheHost() throws Exception {
		String host = "http://127.0.0.1:" + server.port();
		// lhhost is where the sign-in goes, and host is the site the cookie is set for.
		JSONObject args = new JSONObject().put("lhhost", host).put("host", "https://owner.example")
				.put("grant_type", "password").put("username", "driver").put("password", "secret");
		AppDriver.Result r = app.call("SecurityService", "getLHCookie", args);
		assertResult(0, r);
		// Only the name=value part before the first ';' is compared.
		String cookie = r.json().getJSONObject("content").getString("cookie").split(";")[0];
		assertTrue(cookie, cookie.startsWith("LHSESSION="));
		// The cookie must also be stored in the WebView CookieManager for the host.
		assertEquals(cookie, CookieManager.getInstance().getCookie("https://owner.example"));

		// put replaces the password in the same args object, and the wrong one gives 600.
		assertResult(600, app.call("SecurityService", "getLHCookie", args.put("password", "wrong")));
	}

	@Test
	public void pushRegistrationAnswersOkOnAFreshInstall() throws Exception {
		// Register and unregister both succeed on a fresh install.
		assertResult(0, app.call("PushNotification", "registerDevice", new JSONObject()));
		assertResult(0, app.call("PushNotification", "unregisterDevice", new JSONObject()));
	}

	@Test
	public void upgradeDownloadsTheNewerContainerForTheInstaller() throws Exception {
		byte[] container = "a newer container".getBytes("UTF-8");
		// The server holds the newer container under a name built from the app id and version,
		// matching the stored latestVersion.
		Files.write(new File(server.dir(), "FordOwnerApp_2.0.apk").toPath(), container);
		services().getStorageManager().setProperty("latestVersion", "2.0");
		// trapExit records exit calls; the finally clears the security manager so it does not stay
		// in place after this test, even if the test fails.
		List<Integer> exits = AppDriver.trapExit();
		try {
			app.exec("AppManager", "upgradeApp", new JSONArray().put(new JSONObject().put("appId", "FordOwnerApp")));
			// Waits up to about five seconds for the installer intent to be sent.
			for (int i = 0; i < 50 && app.outsideIntents.isEmpty(); i++) {
				app.settle(100);
			}
		} finally {
			System.setSecurityManager(null);
		}
		// Exactly one exit call, with the manualUpdate flag left in the activity's intent.
		assertEquals(1, exits.size());
		assertTrue(app.activity().getIntent().getBooleanExtra("manualUpdate", false));
		Intent install = app.outsideIntents.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent's file must hold exactly the bytes the server offered.
		assertArrayEquals(container, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}

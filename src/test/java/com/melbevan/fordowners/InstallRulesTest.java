/*
 * Checks when MobiAppAct unpacks the bundled app again and how MobiApp reads an app descriptor.
 * The install tests steer that choice through the stored install_ver property and the
 * app_version_* and lib_version_* marker files in the unpacked folders. After each relaunch they
 * look for a leftover file or a fresh index.html. install_ver becomes 1 only after a full unpack,
 * so a failed one leaves it lower and the next start tries again.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.domain.MobiApp;
import com.melbevan.fordowners.core.service.StorageManager;
import com.melbevan.fordowners.core.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * When MobiAppAct unpacks the bundled app again, and how the app descriptor is read.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {

	@Test
	public void theAppIsUnpackedAgainOnlyForAHigherVersionCodeWithAnotherContainerMarker() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// The running app's folder is where the bundle is unpacked, so a file placed there shows
		// whether a later unpack emptied it.
		File appDir = new File(app.activity().getMobiApp().getPath());
		File leftover = new File(appDir, "leftover.txt");
		assertTrue(leftover.createNewFile());
		EmapApplication application = (EmapApplication) app.activity().getApplication();

		// Same versionCode: nothing is unpacked.
		app.relaunch();
		assertTrue(leftover.exists());

		// A higher versionCode with the current container's marker keeps the files too.
		application.getServiceLocator().getStorageManager().setProperty("install_ver", "0");
		app.relaunch();
		assertTrue(leftover.exists());

		// A higher versionCode and an older marker: the folder is emptied and unpacked anew.
		assertTrue(new File(appDir, "app_version_1.0").renameTo(new File(appDir, "app_version_0.9")));
		application.getServiceLocator().getStorageManager().setProperty("install_ver", "0");
		app.relaunch();
		assertFalse(leftover.exists());
		assertTrue(new File(appDir, "index.html").exists());
		assertEquals("1", application.getServiceLocator().getStorageManager().getProperty("install_ver"));
	}

	@Test
	public void aFailedUnpackIsTriedAgainAtTheNextStart() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		File appDir = new File(app.activity().getMobiApp().getPath());
		File appsDir = appDir.getParentFile();
		StorageManager storage = ((EmapApplication) app.activity().getApplication()).getServiceLocator().getStorageManager();

		// A folder where an archive is copied to makes that copy fail, first the library's, then the app's.
		for (String archive : new String[] {"emaplib.zip", "app.zip"}) {
			// Each round leaves the markers as an older install would and sets install_ver to 0,
			// so the start must unpack; a folder with the archive's name blocks the copy, and
			// install_ver stays 0.
			File blocker = new File(appsDir, archive);
			assertTrue(new File(blocker, "in-the-way").mkdirs());
			// These renames succeed only because the previous round's full unpack wrote the
			// markers again.
			assertTrue(new File(appsDir, "emaplib/lib_version_1.0").renameTo(new File(appsDir, "emaplib/lib_version_0.9")));
			assertTrue(new File(appDir, "app_version_1.0").renameTo(new File(appDir, "app_version_0.9")));
			storage.setProperty("install_ver", "0");
			app.relaunch();
			assertEquals(archive, "0", storage.getProperty("install_ver"));

			// Once the blocking folder is gone, the next start unpacks fully and sets install_ver
			// to 1.
			FileUtil.delFileRecursively(blocker);
			app.relaunch();
			assertTrue(new File(appDir, "index.html").exists());
			assertEquals("1", storage.getProperty("install_ver"));
		}
	}

	@Test
	public void readInfoFromDirKeepsWhatAPartialDescriptorLacksAndFailsWithoutOne() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "descriptor-" + System.nanoTime());
		assertTrue(dir.mkdirs());
		MobiApp app = new MobiApp();
		app.setLabel("old label");
		try {
			// A folder without the descriptor file makes readInfoFromDir throw IOException.
			MobiApp.readInfoFromDir(dir, app);
			fail("no descriptor");
		} catch (IOException expected) {
		}

		FileWriter w = new FileWriter(new File(dir, MobiApp.DESCRIPTOR));
		w.write("{\"version\":\"2.0\"}");
		w.close();
		// A descriptor holding only version updates that field, keeps the label already set and
		// leaves jsonExtends empty.
		MobiApp.readInfoFromDir(dir, app);
		assertEquals("2.0", app.getVersion());
		assertEquals("old label", app.getLabel());
		assertEquals(0, app.getJsonExtends().length());
	}
}

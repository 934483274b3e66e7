package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbevan.fordowners.core.EmapApplication;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchUnpacksTheAppAndLoadsItsIndexPage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof EmapB2CApplication);
		AppDriver app = new AppDriver();
		String url = app.start();

		File appDir = new File(app.activity().getMobiApp().getPath());
		assertEquals("file://" + appDir + "/index.html", url);
		assertTrue(new File(appDir, "index.html").isFile());
		assertTrue(new File(appDir.getParentFile(), "emaplib/cordova.js").isFile());
		EmapApplication application = (EmapApplication) app.activity().getApplication();
		assertEquals(3, application.getServiceLocator().getMobiAppManager().getMobiApp("FordOwnerApp").getStatus());
	}
}

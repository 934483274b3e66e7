package com.melbevan.fordowners;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start command (see README): starts the app as a device would, then reads the page's
 * calls, one JSON object a line, from the file named by -Dcalls or from standard input:
 * {"service":…, "action":…, "args":[…]} through Cordova's bridge, {"tap":"text"} on the dialog or
 * screen in front, {"back":true}, {"relaunch":true}. Each result is printed as the page's
 * callback receives it. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

	@Test
	public void run() throws Exception {
		final AppDriver app = new AppDriver() {
			@Override
			protected void onResult(Result r) {
				System.out.println("result " + r);
			}
		};
		System.out.println("loaded " + app.start());
		String file = System.getProperty("calls");
		BufferedReader in = new BufferedReader(file == null || file.isEmpty() || file.equals("-")
				? new InputStreamReader(System.in) : new FileReader(file));
		int scripts = 0;
		int intents = 0;
		Set<ShadowLog.LogItem> logged = new HashSet<ShadowLog.LogItem>();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			JSONObject cmd = new JSONObject(line);
			if (cmd.has("tap")) {
				System.out.println("tap " + (app.tap(cmd.getString("tap")) ? "done" : "found nothing"));
			} else if (cmd.optBoolean("back")) {
				app.back();
			} else if (cmd.optBoolean("relaunch")) {
				System.out.println("loaded " + app.relaunch());
			} else {
				String id = app.exec(cmd.getString("service"), cmd.getString("action"),
						cmd.optJSONArray("args") == null ? new JSONArray() : cmd.getJSONArray("args"));
				if (app.await(id, cmd.optLong("wait", 5000)) == null) {
					app.settle(200);
				}
			}
			while (scripts < app.pageScripts.size()) {
				System.out.println("page " + app.pageScripts.get(scripts++));
			}
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.msg != null && item.msg.startsWith("MobiLog") && logged.add(item)) {
					System.out.println("log " + item.type + " " + item.tag + ": " + item.msg);
				}
			}
			while (intents < app.outsideIntents.size()) {
				Intent i = app.outsideIntents.get(intents++);
				System.out.println("intent " + i + (i.getExtras() == null ? "" : " " + i.getExtras()));
			}
			if (app.front() != app.activity()) {
				System.out.println("front " + app.front().getClass().getName());
			}
		}
		app.settle(500);
	}
}

/*
 * Runs one AppDriver session from a script. Each line is parsed as JSON and sent to one driver
 * action. The emulated device is then compared with what was already printed: page scripts,
 * MobiLog entries, outside intents, toasts, dialogs, notifications, alarms and the front screen.
 * Each event is therefore printed once, right after the command that caused it. Counters and
 * remembered values carry the printed positions from line to line, and the exit trap stays in
 * place until the last line is done.
 */
package com.melbevan.fordowners;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command (see README): starts the app as a device would, then reads the page's
 * calls, one JSON object a line, from the file named by -Dcalls or from standard input:
 * {"service":…, "action":…, "args":[…]} through Cordova's bridge, {"tap":"text"} on the dialog or
 * screen in front, {"back":true}, {"relaunch":true}; other apps and the clock through
 * {"install":…}, {"reply":…}, {"alarm":true}, {"open":…}, {"idle":ms}, {"broadcast":…} (see
 * README). Each result is printed as the page's callback receives it. Not a test: surefire does
 * not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

	@Test
	public void run() throws Exception {
		// The anonymous subclass prints every result the moment AppDriver decodes it, including
		// keepCallback results and late results for earlier calls.
		final AppDriver app = new AppDriver() {
			@Override
			protected void onResult(Result r) {
				System.out.println("result " + r);
			}
		};
		// logout and upgradeApp end the process: that is printed, and the run goes on with what a
		// device starts anew.
		System.setSecurityManager(new SecurityManager() {
			// An empty check lets every other permission through, so only exit is intercepted.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				System.out.println("exit " + status);
				// Throwing keeps the JVM running; the exception goes back into the app code that
				// called exit.
				throw new SecurityException("exit " + status);
			}
		});
		System.out.println("loaded " + app.start());
		// Kept by identity so the console notices when the driver replaces MobiAppAct with a new
		// instance.
		Object shown = app.activity();
		String file = System.getProperty("calls");
		BufferedReader in = new BufferedReader(file == null || file.isEmpty() || file.equals("-")
				? new InputStreamReader(System.in) : new FileReader(file));
		// Each counter holds how many entries of a growing list were already printed; after each
		// command only the entries past it are printed.
		int scripts = 0;
		int intents = 0;
		int toasts = 0;
		int notes = 0;
		// Dialogs printed as showing. When a dialog's isShowing differs from whether it is in this
		// list, it has opened or closed since the last print.
		List<Dialog> dialogShown = new ArrayList<Dialog>();
		Application application = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
		// Printed form of the last alarm list, which is printed again only when its string
		// changes. It starts as "[]", the toString of an empty list, so no alarm line is printed
		// while none is set.
		String lastAlarms = "[]";
		// ShadowLog keeps every entry for the whole run, so this set stops entries from being
		// printed twice.
		Set<ShadowLog.LogItem> logged = new HashSet<ShadowLog.LogItem>();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped, so call files can hold comments.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// A malformed line throws JSONException, and that ends the run.
			JSONObject cmd = new JSONObject(line);
			if (cmd.has("tap")) {
				System.out.println("tap " + (app.tap(cmd.getString("tap")) ? "done" : "found nothing"));
			} else if (cmd.optBoolean("back")) {
				app.back();
			} else if (cmd.optBoolean("relaunch")) {
				System.out.println("loaded " + app.relaunch());
				shown = app.activity();
			} else if (cmd.has("idle")) {
				// Advances the main looper's clock by the given milliseconds, which runs tasks
				// that come due in that span, then gives plugin threads time to catch up.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(cmd.getLong("idle")));
				app.settle(100);
			} else if (cmd.has("broadcast")) {
				Intent intent = new Intent(cmd.getString("broadcast")).setPackage(application.getPackageName());
				// Extras are read with getString, so every extra is put as a String, numbers
				// included.
				JSONObject extras = cmd.optJSONObject("extras") == null ? new JSONObject() : cmd.getJSONObject("extras");
				for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
					String key = keys.next();
					intent.putExtra(key, extras.getString(key));
				}
				application.sendBroadcast(intent);
				app.settle(100);
			} else if (cmd.optBoolean("alarm")) {
				System.out.println("alarm " + (app.fireNextAlarm() ? "fired" : "none set"));
			} else if (cmd.has("open")) {
				app.open(cmd.getString("open"));
			} else if (cmd.has("install")) {
				app.install(cmd.getString("install"), cmd.getString("action"), cmd.optString("type", null));
			} else if (cmd.has("reply")) {
				Intent data = new Intent();
				JSONObject extras = cmd.getJSONObject("reply");
				for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
					String key = keys.next();
					data.putExtra(key, extras.getString(key));
				}
				// resultCode defaults to Activity.RESULT_OK when the line gives none.
				app.reply(cmd.optInt("resultCode", Activity.RESULT_OK), data);
			} else {
				// Any other line is a plugin call: service and action are required, and args
				// defaults to an empty array.
				String id = app.exec(cmd.getString("service"), cmd.getString("action"),
						cmd.optJSONArray("args") == null ? new JSONArray() : cmd.getJSONArray("args"));
				// When no final result comes within wait ms (5000 by default), or a screen opened
				// first, the app still gets 200 ms so late effects appear in the prints below.
				if (app.await(id, cmd.optLong("wait", 5000)) == null) {
					app.settle(200);
				}
			}
			// A different instance means the driver started MobiAppAct anew, for example from a
			// notification tap after the old one finished.
			if (app.activity() != shown) {
				shown = app.activity();
				System.out.println("started MobiAppAct anew " + app.activity().getIntent().getExtras());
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
			// Only the newest toast text is printed, so of several toasts from one command only
			// the last shows.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Prints an opening when the dialog shows but is not yet in the list, and a close when
			// it is in the list but no longer shows; the list is then toggled to match.
			if (dialog != null && dialog.isShowing() != dialogShown.contains(dialog)) {
				System.out.println(dialog.isShowing() ? "dialog " + texts(dialog.getWindow().getDecorView()) : "dialog closed");
				if (!dialogShown.remove(dialog)) {
					dialogShown.add(dialog);
				}
			}
			List<Notification> posted = shadowOf(notifications).getAllNotifications();
			while (notes < posted.size()) {
				Bundle extras = posted.get(notes++).extras;
				System.out.println("notification " + extras.get(Notification.EXTRA_TITLE) + ": " + extras.get(Notification.EXTRA_TEXT));
			}
			List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
			if (!scheduled.toString().equals(lastAlarms)) {
				lastAlarms = scheduled.toString();
				System.out.print("alarms");
				for (ScheduledAlarm alarm : scheduled) {
					// Each alarm is printed as its trigger time followed by the extras of the
					// intent inside its PendingIntent.
					System.out.print(" " + alarm.triggerAtTime + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
				}
				System.out.println();
			}
			// While a screen other than MobiAppAct is in front, its visible texts are printed
			// after every command.
			if (app.front() != app.activity()) {
				System.out.println("front " + app.front().getClass().getName() + ": " + texts(app.front().getWindow().getDecorView()));
			}
		}
		// Lets work still running after the last command finish before the exit trap is removed.
		app.settle(500);
		System.setSecurityManager(null);
	}

	/** The texts shown on a dialog or screen, joined by " | ". */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.isShown() && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText().toString() : "";
		}
		String all = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				// Empty parts are skipped in the join: TextViews reading "OK", "" and "Cancel"
				// give "OK | Cancel". Buttons are TextViews, so their labels count too.
				all += all.isEmpty() || t.isEmpty() ? t : " | " + t;
			}
		}
		return all;
	}
}

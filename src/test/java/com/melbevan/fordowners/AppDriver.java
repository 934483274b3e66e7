/*
 * Plays the page's side of a Cordova app inside Robolectric. start builds MobiAppAct, and pump
 * notices the WebView's first URL and calls pageLoaded. pageLoaded takes the engine's bridge by
 * reflection and fetches the secret with gap_init. exec then sends "gap:" prompts carrying that
 * secret. pump drives everything else: it advances the main looper with real time, builds
 * activities the app starts, hands finished screens' results back, records script sent to the page
 * and polls the bridge with gap_poll. decode turns the packed replies into Result entries. await
 * and settle loop pump with short real sleeps, so plugin threads run in between. start must run
 * before exec, because bridge, secret and lastUrl are only set once a page has loaded.
 */
package com.melbevan.fordowners;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevan.fordowners.core.MobiAppAct;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stands in for the page's JavaScript: starts MobiAppAct from the launcher intent as a device
 * would, then talks to the plugins through Cordova's own bridge, as cordova.exec does. Activities
 * that the app starts are built in turn, so dialogs and screens can be answered with tap().
 */
public class AppDriver {

	/** One result as the page's callback receives it. */
	public static class Result {
		public String callbackId;
		public boolean ok;
		/**
		 * The status number sent after the S or F flag and the keepCallback digit.
		 */
		public int status;
		/**
		 * True for intermediate results; await skips those and waits for a result with false.
		 */
		public boolean keepCallback;
		public Object message;

		/**
		 * Casts without checking, so a message that is not a JSONObject throws ClassCastException.
		 */
		public JSONObject json() {
			return (JSONObject) message;
		}

		@Override
		public String toString() {
			JSONObject o = new JSONObject();
			try {
				o.put("callbackId", callbackId).put("status", status).put("keepCallback", keepCallback)
						.put("message", message == null ? JSONObject.NULL : message);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return o.toString();
		}
	}

	/**
	 * Replaced by start on relaunch, or when an intent for MobiAppAct arrives after the old
	 * instance finished.
	 */
	private ActivityController<MobiAppAct> main;
	/**
	 * The app's other activities, oldest first; front and parentFor look through them newest
	 * first.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Each entry is {child controller, asking activity, intent}. Once the child finishes, pump
	 * hands its result to the asking activity and drops the entry.
	 */
	private final List<Object[]> forResult = new ArrayList<Object[]>();
	/** Intents for other apps that wait for a result: the asking activity and the intent. */
	private final List<Object[]> outsideForResult = new ArrayList<Object[]>();
	/**
	 * Null until the first pageLoaded, so pump polls nothing before a page is in.
	 */
	private CordovaBridge bridge;
	/**
	 * Number returned by gap_init; exec and pump put it in every later prompt.
	 */
	private int secret;
	/**
	 * Shared by all services: exec("A") gives "A1", then exec("B") gives "B2".
	 */
	private int nextCallback = 1;
	/**
	 * The page the bridge was set up for; pump compares each loaded URL with it to spot a new
	 * page.
	 */
	private String lastUrl;
	/** Page events and other JavaScript the app sent to the page, in order. */
	public final List<String> pageScripts = new ArrayList<String>();
	/** Intents for other apps (browser, dialer, viewer, scanner), in order. */
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	/** Results that arrived, in order. */
	public final List<Result> results = new ArrayList<Result>();

	/**
	 * Same action, category and component as a launcher tap.
	 */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MobiAppAct.class));
		return intent;
	}

	/** Records System.exit instead of ending the JVM; setSecurityManager(null) ends that. */
	public static List<Integer> trapExit() {
		final List<Integer> exits = new ArrayList<Integer>();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before throwing, so callers can check it even if app code
				// catches the SecurityException.
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		return exits;
	}

	/** Starts MobiAppAct as the launcher does and returns the URL its WebView loaded. */
	public String start() {
		return start(launcherIntent());
	}

	public String start(Intent intent) {
		// setup() runs create through resume. Device.setUp then gets the new instance, and bridge
		// and lastUrl are cleared so the next pump treats the WebView's URL as a new page.
		main = Robolectric.buildActivity(MobiAppAct.class, intent).setup();
		Device.setUp(main.get());
		bridge = null;
		lastUrl = null;
		settle(200);
		// Null when no page load was noticed within the 200 ms settle.
		return lastUrl;
	}

	/** What a real WebView reports once a page is in, and what cordova.js does as it starts. */
	private void pageLoaded(String url) {
		WebView webView = webView();
		// Fires the client's started hook and then its finished hook, as a device does for a page
		// load, so Cordova's page-load handling runs.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		try {
			Object engine = appView().getEngine();
			// The engine keeps its bridge in a private field named bridge; a missing field ends in
			// RuntimeException.
			Field f = engine.getClass().getDeclaredField("bridge");
			f.setAccessible(true);
			bridge = (CordovaBridge) f.get(engine);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// gap_init:0 is the prompt cordova.js sends as it starts; the bridge answers with the
		// secret as a decimal string.
		secret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
		lastUrl = url;
	}

	public MobiAppAct activity() {
		return main.get();
	}

	public ActivityController<MobiAppAct> controller() {
		return main;
	}

	public CordovaWebView appView() {
		try {
			// CordovaActivity keeps its web view in the non-public field appView, read here from
			// the current MobiAppAct.
			Field f = CordovaActivity.class.getDeclaredField("appView");
			f.setAccessible(true);
			return (CordovaWebView) f.get(main.get());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public WebView webView() {
		return (WebView) appView().getView();
	}

	/** Finishes MobiAppAct and starts it again from the launcher, the app's data kept. */
	public String relaunch() {
		// Runs pause, stop and destroy in the order the framework requires; settle then lets work
		// queued by onDestroy run before the new instance is built.
		main.pause().stop().destroy();
		settle(200);
		return start();
	}

	/** Sends one call as cordova.exec does and returns its callback id; results come with await. */
	public String exec(String service, String action, JSONArray args) {
		String callbackId = service + nextCallback++;
		JSONArray head = new JSONArray().put(secret).put(service).put(action).put(callbackId);
		// The header after "gap:" is [secret, service, action, callbackId] and the message is the
		// args JSON, for example "[]". The bridge answers with any messages already queued, and
		// these are decoded at once.
		String encoded = bridge.promptOnJsPrompt(lastUrl, args.toString(), "gap:" + head);
		decode(encoded);
		return callbackId;
	}

	/** Sends a call and waits up to timeoutMs for its final result; null if none came. */
	public Result call(String service, String action, JSONArray args, long timeoutMs) {
		String id = exec(service, action, args);
		return await(id, timeoutMs);
	}

	/**
	 * Each argument becomes one array element, and the wait is fixed at 5000 ms.
	 */
	public Result call(String service, String action, Object... args) {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		return call(service, action, array, 5000);
	}

	/** Runs the app until the callback's final result arrives, a screen opens, or time runs out. */
	public Result await(String callbackId, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			boolean opened = pump();
			// The whole results list is checked on every round, so a final result that arrived
			// earlier, even before await was called, is found at once.
			for (Result r : results) {
				if (r.callbackId.equals(callbackId) && !r.keepCallback) {
					return r;
				}
			}
			// A new screen or dialog ends the wait with null, because the call may be waiting for
			// a tap there.
			if (opened || System.currentTimeMillis() > end) {
				return null;
			}
			sleep(20);
		}
	}

	/** The newest result for the callback, if any. */
	public Result resultOf(String callbackId) {
		Result found = null;
		// Scans to the end, so a later result, keepCallback or not, replaces earlier ones.
		for (Result r : results) {
			if (r.callbackId.equals(callbackId)) {
				found = r;
			}
		}
		return found;
	}

	/** Lets the main looper and the plugin threads run for a while. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Pumps at least once even when ms is 0, and once more after the deadline so work that
		// came due in the last sleep is handled too.
		do {
			pump();
			sleep(10);
		} while (System.currentTimeMillis() < end);
		pump();
	}

	/**
	 * Clicks the button, list entry or text with this text on the dialog or screen in front, else
	 * opens the status-bar notification with this title or text. Returns false when none shows it.
	 */
	public boolean tap(String text) {
		// Pumps first so a dialog or screen opened by earlier work is in place before looking.
		pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = null;
		// A showing dialog comes before any activity; a latest dialog that was dismissed falls
		// through to the front screen.
		if (dialog != null && dialog.isShowing()) {
			root = dialog.getWindow().getDecorView();
		} else {
			Activity front = front();
			if (front != null) {
				root = front.getWindow().getDecorView();
			}
		}
		// Notifications are searched only when there is no root or no view on it matched.
		boolean done = root != null && click(root, text) || tapNotification(text);
		settle(100);
		return done;
	}

	/** The newest live screen: a started activity, else MobiAppAct. */
	public Activity front() {
		// Finished or destroyed screens are skipped. With none live the answer is MobiAppAct, or
		// null before start.
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return main == null ? null : main.get();
	}

	/** Presses back on the dialog or screen in front. */
	public void back() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Activity a = front();
		if (dialog != null && dialog.isShowing()) {
			// Back goes to the showing dialog if there is one, otherwise to the front activity.
			dialog.onBackPressed();
		} else if (a != null) {
			a.onBackPressed();
		}
		settle(100);
	}

	/** Opens the posted notification with this title or text, as a tap on it in the shade does. */
	private static boolean tapNotification(String text) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : shadowOf(manager).getActiveNotifications()) {
			Notification notification = n.getNotification();
			// String.valueOf turns a missing title or text into "null", so the text "null" matches
			// a notification that lacks one of them.
			if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
					|| text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				try {
					// The activity this starts is built by the next pump, which tap's settle runs.
					notification.contentIntent.send();
				} catch (PendingIntent.CanceledException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Installs another app: an activity of packageName answering action (and the MIME type, if
	 * given). From the first install on, an intent that no installed app answers throws
	 * ActivityNotFoundException, as on a device.
	 */
	public void install(String packageName, String action, String type) {
		// The component is packageName plus ".Main": install("p", ...) registers p.Main.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
		// never match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (type != null) {
				filter.addDataType(type);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException(e);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	/** Answers the newest intent sent to another app for a result, as that app does when done. */
	public void reply(int resultCode, Intent data) {
		// Takes the newest pending request, so nested requests are answered last-asked first. With
		// none pending, remove(-1) throws IndexOutOfBoundsException.
		Object[] pending = outsideForResult.remove(outsideForResult.size() - 1);
		shadowOf((Activity) pending[0]).receiveResult((Intent) pending[1], resultCode, data);
		settle(100);
	}

	/** Lets time pass to the next alarm the app set, which fires; false when none is set. */
	public boolean fireNextAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		if (alarms.peekNextScheduledAlarm() == null) {
			return false;
		}
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Lets the receiver or service the alarm started run before returning.
		settle(100);
		return true;
	}

	/** Starts one of the app's own activities by its class name, as the app itself would. */
	public void open(String className) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
		// NEW_TASK is needed because the application context, not an activity, starts it; the
		// activity is built by the next pump inside settle.
		RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle(100);
	}

	/**
	 * Depth-first search for the first visible TextView whose text matches exactly. List rows are
	 * checked first, so a row is clicked through its list's item listener rather than through the
	 * text view inside it.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			if (list instanceof ListView) {
				// Lays the adapter's rows out as children so the search below can find them.
				shadowOf((ListView) list).populateItems();
			}
			for (int i = 0; i < list.getChildCount(); i++) {
				View item = list.getChildAt(i);
				if (findText(item, text) != null) {
					// Child indexes count from the first visible row: child 2 with first visible
					// position 5 is position 7.
					int position = list.getFirstVisiblePosition() + i;
					return list.performItemClick(item, position, list.getItemIdAtPosition(position));
				}
			}
		}
		// Exact, case-sensitive match; hidden views are passed over even when their text matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (click(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same text test as click but without the visibility check; used to find which list row holds
	 * the text.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** One round: main looper, started activities, results handed back, messages for the page. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean pump() {
		boolean opened = false;
		Intent restart = null;
		// The main looper's clock keeps up with real time, so delayed tasks (timeouts) come due
		// as on a device.
		long now = System.currentTimeMillis();
		// Zero means this is the first round, with nothing to catch up. A round 120 ms after the
		// last one idles the looper for 120 ms, which runs tasks posted with delays up to that.
		if (lastPump > 0 && now > lastPump) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
		}
		lastPump = now;
		// Runs everything due now before results and started activities are looked at.
		shadowOf(Looper.getMainLooper()).idle();
		// Results of finished screens go back to the screen that started them.
		for (Object[] pending : new ArrayList<Object[]>(forResult)) {
			Activity child = ((ActivityController<?>) pending[0]).get();
			// The child's result code and intent reach the asking activity's onActivityResult once
			// the child has called finish.
			if (child.isFinishing()) {
				ShadowActivity shadowChild = shadowOf(child);
				shadowOf((Activity) pending[1]).receiveResult((Intent) pending[2], shadowChild.getResultCode(),
						shadowChild.getResultIntent());
				forResult.remove(pending);
			}
		}
		Intent next;
		// Drains, in order, every intent started since the last round, whether an activity or the
		// application started it.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			// An intent with no component, or one aimed at another package, counts as another
			// app's. It is recorded for printing and, if it was started for a result, kept for
			// reply.
			if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				outsideIntents.add(next);
				Activity asking = parentFor(next);
				if (asking != null) {
					outsideForResult.add(new Object[] { asking, next });
				}
				continue;
			}
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
				if (type == MobiAppAct.class && main != null && !main.get().isFinishing()) {
					// A live MobiAppAct gets the intent through onNewIntent instead of a second
					// instance.
					main.newIntent(next);
					continue;
				}
				if (type == MobiAppAct.class) {
					// The app's activity has gone: the intent starts a new one.
					restart = next;
					continue;
				}
				Activity parent = parentFor(next);
				// setup() brings the screen to resumed, so tap can use it at once.
				ActivityController controller = Robolectric.buildActivity(type, next).setup();
				screens.add(controller);
				if (parent != null) {
					// Only screens started for a result are tracked for handing their result back.
					forResult.add(new Object[] { controller, parent, next });
				}
				opened = true;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// Idles again so work posted by newly built activities runs before the page is checked.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(webView()).getLastLoadedUrl();
		if (url != null && url.startsWith("javascript:")) {
			// Loading a javascript: URL is how the app sends script to the page. After recording
			// it, the shadow's URL is cleared so the same script sent twice is seen both times.
			pageScripts.add(url);
			forgetLoadedUrl();
		}
		if (bridge != null) {
			String encoded;
			// Polls until the bridge answers null or empty, so every queued message is decoded in
			// this round.
			while ((encoded = bridge.promptOnJsPrompt(lastUrl, "", "gap_poll:" + secret)) != null && encoded.length() > 0) {
				decode(encoded);
			}
		}
		// A new page: what the page had not yet received goes with the old one, as on a device.
		if (url != null && !url.startsWith("javascript:") && !url.equals("about:blank") && !url.equals(lastUrl)
				&& !main.get().isFinishing() && !main.get().isDestroyed()) {
			// about:blank and javascript: URLs are not pages, and a finishing or destroyed
			// MobiAppAct gets no new bridge. When a page navigates elsewhere, the new URL differs
			// from lastUrl, and pageLoaded fetches a fresh bridge and secret.
			pageLoaded(url);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// lastDialog makes each dialog count as opened only once, on the round it first shows.
		if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
			lastDialog = dialog;
			opened = true;
		}
		if (restart != null) {
			// Built last, after the old instance's messages were polled above.
			start(restart);
			opened = true;
		}
		return opened;
	}

	/**
	 * The newest dialog pump has already reported as opened.
	 */
	private Dialog lastDialog;
	/**
	 * Real time in ms of the previous pump; 0 before the first.
	 */
	private long lastPump;

	/** Clears the WebView's last loaded URL, so the next script sent to the page is seen. */
	private void forgetLoadedUrl() {
		try {
			Object shadow = shadowOf(webView());
			// Robolectric's WebView shadow keeps the last loaded URL in a private field lastUrl;
			// nulling it means getLastLoadedUrl reports only new loads.
			Field f = shadow.getClass().getDeclaredField("lastUrl");
			f.setAccessible(true);
			f.set(shadow, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds the live activity that started this intent for a result and consumes that record, so
	 * one record matches only once; null means a plain startActivity.
	 */
	private Activity parentFor(Intent intent) {
		List<Activity> live = new ArrayList<Activity>();
		// MobiAppAct goes in first, and each live screen is inserted at the front, so the order
		// ends up newest screen first and MobiAppAct last.
		live.add(main.get());
		for (ActivityController<? extends Activity> c : screens) {
			// Robolectric keeps one list of such intents for all activities, so the newest live
			// screen is taken as the one that asked.
			if (!c.get().isFinishing()) {
				live.add(0, c.get());
			}
		}
		for (Activity a : live) {
			ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
			// filterEquals compares action, data, type, class, package and categories, but not
			// extras.
			if (r != null && r.intent.filterEquals(intent)) {
				shadowOf(a).getNextStartedActivityForResult();
				return a;
			}
		}
		return null;
	}

	/** Decodes the bridge's packed messages: "<length> <message>" repeated, '*' when more wait. */
	private void decode(String encoded) {
		if (encoded == null) {
			return;
		}
		int i = 0;
		// A '*' where the next length should start means more messages are waiting; they come with
		// the next gap_poll.
		while (i < encoded.length() && encoded.charAt(i) != '*') {
			int space = encoded.indexOf(' ', i);
			// Example: "10 S01 A1 sok" gives length 10 and message "S01 A1 sok". That is ok true,
			// keepCallback false (second char '0'), status 1, callbackId "A1" and payload "sok",
			// which becomes the string "ok".
			int length = Integer.parseInt(encoded.substring(i, space));
			String message = encoded.substring(space + 1, space + 1 + length);
			i = space + 1 + length;
			// A message starting with neither S nor F is JavaScript for the page.
			if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
				pageScripts.add(message);
				continue;
			}
			Result r = new Result();
			r.ok = message.charAt(0) == 'S';
			r.keepCallback = message.charAt(1) == '1';
			int s1 = message.indexOf(' ');
			int s2 = message.indexOf(' ', s1 + 1);
			r.status = Integer.parseInt(message.substring(2, s1));
			r.callbackId = message.substring(s1 + 1, s2);
			r.message = payload(message.substring(s2 + 1));
			results.add(r);
			onResult(r);
		}
	}

	/** Called for every result as it arrives. */
	protected void onResult(Result r) {
	}

	/**
	 * 't' and 'f' give booleans, 'N' gives null, 'n' gives a Double ("n42" gives 42.0), 's' gives
	 * the string without its tag, and '{' and '[' are parsed as JSON. Any other tag, or a parse
	 * failure, returns the raw text.
	 */
	private static Object payload(String p) {
		try {
			switch (p.charAt(0)) {
			case 't':
				return Boolean.TRUE;
			case 'f':
				return Boolean.FALSE;
			case 'N':
				return null;
			case 'n':
				return Double.valueOf(p.substring(1));
			case 's':
				return p.substring(1);
			case '{':
				return new JSONObject(p);
			case '[':
				return new JSONArray(p);
			default:
				return p;
			}
		} catch (Exception e) {
			return p;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the waiting loops
			// themselves carry on.
			Thread.currentThread().interrupt();
		}
	}
}

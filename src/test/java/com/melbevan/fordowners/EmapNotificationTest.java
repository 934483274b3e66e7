/*
 * Exercises the notification plugin's toast, dialogs and scheduled local events through the
 * bridge, and the UI manager's toast-length rule directly. A dialog call is sent with exec and
 * checked to have no result while the dialog waits. It is then answered by tapping a button label,
 * and the held result is read. Events are checked through Robolectric's alarm and notification
 * shadows: addEvent schedules an alarm at beginTime, firing it posts a notification, and
 * removeEvent cancels one alarm by id.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.MobiAppAct;
import com.melbevan.fordowners.core.service.UIManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** EmapNotification: toast, confirm, message box, and local events. */
@RunWith(RobolectricTestRunner.class)
public class EmapNotificationTest {

	/**
	 * A new driver per test; the bridge tests start it themselves, while the toast-length test
	 * uses the application's services without starting it.
	 */
	private final AppDriver app = new AppDriver();

	/** Sends the call, answers the dialog it opens with a tap, and returns the result. */
	private AppDriver.Result answer(String action, JSONObject arg, String tap) throws Exception {
		String id = app.exec("EmapNotification", action, new org.json.JSONArray().put(arg));
		// No result within 2000 ms shows the call is held open by its dialog until a button is
		// tapped.
		assertNull(app.await(id, 2000));
		// The tap must find a button carrying the given label.
		assertTrue(app.tap(tap));
		return app.resultOf(id);
	}

	@Test
	public void toastConfirmAndMessageBox() throws Exception {
		app.start();
		assertTrue(app.call("EmapNotification", "showInstantMessage", new JSONObject("{content:'Saved',duration:1000}")).ok);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		AppDriver.Result r = answer("confirm", new JSONObject("{caption:'Sure?',description:'Delete it'}"), "OK");
		assertTrue(r.ok);
		assertEquals(0, r.json().getInt("result"));
		// okCaption and cancelCaption replace the button labels, and tapping the cancel one gives
		// a non-ok result of -2.
		r = answer("confirm", new JSONObject("{caption:'Sure?',okCaption:'Yes',cancelCaption:'No'}"), "No");
		assertFalse(r.ok);
		assertEquals(-2, r.json().getInt("result"));
		// caption is required: without it the call fails with Cordova's JSON_EXCEPTION status
		// instead of opening a dialog.
		r = app.call("EmapNotification", "confirm", new JSONObject("{description:'no caption'}"));
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), r.status);

		r = answer("showMessageBox", new JSONObject("{caption:'Info',description:'Done'}"), "OK");
		assertTrue(r.ok);
		assertEquals(0, r.json().getInt("result"));
	}

	@Test
	public void addEventPostsItsNotificationWhenDueAndRemoveEventCancelsIt() throws Exception {
		app.start();
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		AppDriver.Result r = app.call("EmapNotification", "addEvent", new JSONObject(
				"{id:'oil',beginTime:1900000000000,alert:'Oil change due',content:{mobiId:'FordOwnerApp',data:{km:1000}}}"));
		assertEquals(0, r.json().getInt("result"));
		// beginTime becomes the alarm's trigger time unchanged, in ms since the epoch.
		assertEquals(1900000000000L, alarms.peekNextScheduledAlarm().triggerAtTime);

		assertTrue(app.fireNextAlarm());
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The title comes from the app's string resource and the text from alert. Tapping the
		// notification opens MobiAppAct, with content.data passed as a JSON string in the extra
		// named data.
		assertEquals(context.getString(R.string.emap_core_event_title), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Oil change due", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MobiAppAct.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("{\"km\":1000}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("data"));

		app.call("EmapNotification", "addEvent", new JSONObject("{id:'tyres',beginTime:1900000000000,alert:'Tyres',content:{}}"));
		app.call("EmapNotification", "addEvent", new JSONObject("{id:'wash',beginTime:1900000000001,alert:'Wash',content:{}}"));
		r = app.call("EmapNotification", "removeEvent", new JSONObject("{id:'tyres'}"));
		assertEquals(0, r.json().getInt("result"));
		// oil's alarm has already fired and tyres is removed, so only wash is still scheduled, and
		// its intent carries the event id.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("wash", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));

		// An event without content fails with JSON_EXCEPTION, so content is required even when it
		// is empty.
		r = app.call("EmapNotification", "addEvent", new JSONObject("{id:'bare',beginTime:1900000000002,alert:'Bare'}"));
		assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), r.status);
	}

	@Test
	public void toastIsLongFromThreeSeconds() {
		UIManager ui = ((EmapApplication) RuntimeEnvironment.getApplication()).getServiceLocator().getUIManager();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Durations under 3000 ms give LENGTH_SHORT and 3000 or more give LENGTH_LONG, so 2999 is
		// short and 3000 is long.
		ui.showInstantMessage(activity, "short", 2999);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		ui.showInstantMessage(activity, "long", 3000);
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}

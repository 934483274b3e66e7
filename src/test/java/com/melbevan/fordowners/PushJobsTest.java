/*
 * Registers for push through B2CPNService and delivers push messages as a receive broadcast or a
 * direct NotificationHandler call, then taps the posted notification to see what the page gets.
 * regPNS sends the tags and the isChina flag, and content true means push is on. push builds the
 * message bundle with a fixed text, and posted reads the notifications from the notification
 * manager's shadow. Tapping a HOTDEAL or OFFER notification must fire a gotonotification event
 * with its id on the page. A NEWS tap only leaves the id in the activity's intent.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melbevan.fordowners.service.NotificationHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	private static AppDriver.Result regPNS(AppDriver app, boolean china, String... tags) throws Exception {
		// Tags go as a JSON array, so the order the caller gives is kept.
		return app.call("B2CPNService", "regPNS", new JSONObject().put("tags", new JSONArray(tags)).put("isChina", china));
	}

	private static Bundle push(String title, String type, String id) {
		Bundle push = new Bundle();
		push.putString("title", title);
		// Every push has the same message text, which the notification's text is checked against.
		push.putString("msg", "Half-price service");
		push.putString("type", type);
		push.putString("id", id);
		return push;
	}

	private static List<Notification> posted(AppDriver app) {
		return shadowOf((NotificationManager) app.activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void gcmRegistrationThenAPushOpensTheAppOnItsDeal() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// Tags a and ON switch push on, so the content is true.
		assertEquals("{\"result\":0,\"message\":\"OK\",\"content\":true}", regPNS(app, false, "a", "ON").json().toString());

		// A receive broadcast aimed at the app's own package, carrying the push bundle as extras.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.activity().getPackageName());
		app.activity().sendBroadcast(gcm.putExtras(push("Hot deal", "HOTDEAL", "42")));
		// Gives the receiver time to post the notification before it is read.
		app.settle(50);
		Notification notification = posted(app).get(0);
		assertEquals("Hot deal", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half-price service", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(app.tap("Hot deal"));
		// The last page script fires the event with the push id as a quoted string.
		assertTrue(app.pageScripts.get(app.pageScripts.size() - 1).contains("fireDocumentEvent('gotonotification', {id:\"42\"})"));
	}

	@Test
	public void baiduRegistrationAnswersOnceBound() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// The isChina path must also answer true once registration is bound.
		assertEquals("{\"result\":0,\"message\":\"OK\",\"content\":true}", regPNS(app, true, "x", "ON").json().toString());
	}

	@Test
	public void theFirstOnOrOffTagDecidesPnsOn() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// OFF comes before ON, and the first of them decides, so push is off.
		assertEquals(false, regPNS(app, false, "b", "OFF", "ON").json().get("content"));
		// With no ON or OFF tag, on either path or with no tags at all, push is off.
		assertEquals(false, regPNS(app, true, "b").json().get("content"));
		assertEquals(false, regPNS(app, false).json().get("content"));
	}

	@Test
	public void onlyDealsAndOffersReachThePage() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// The handler is called directly with each bundle, without a broadcast.
		new NotificationHandler().onReceive(app.activity(), push("Offer", "OFFER", "7"));
		new NotificationHandler().onReceive(app.activity(), push("News", "NEWS", "8"));
		int before = app.pageScripts.size();
		// A NEWS tap adds no page script but leaves id 8 in the activity's intent.
		assertTrue(app.tap("News"));
		assertEquals(before, app.pageScripts.size());
		assertEquals("8", app.activity().getIntent().getStringExtra("id"));
		assertTrue(app.tap("Offer"));
		// The offer's event is the first script added after the count taken before the taps.
		assertTrue(app.pageScripts.get(before).contains("'gotonotification', {id:\"7\"}"));
	}
}

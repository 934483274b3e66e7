/*
 * Calls PhoneService over the bridge and checks the intents it sends to other apps and the values
 * it reads from telephony and location, then checks how EmapClientResult serializes org.json
 * content. The device and subscriber ids are set on Robolectric's telephony shadow, so imei and
 * imsi have known answers. Each intent sent outward is read back in order from outsideIntents, so
 * index 0 is the first call's intent.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.melbevan.fordowners.core.domain.EmapClientResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

	@Test
	public void dialSmsEmailAndDeviceIdsThroughTheBridge() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// The shadow of the app's own telephony service, so the ids set on it are the ones the
		// service reads.
		TelephonyManager telephony = (TelephonyManager) app.activity().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("490154203237518");
		shadowOf(telephony).setSubscriberId("234150999999999");
		// The whole string is compared, so the key order result, message, content and the empty
		// content are part of the check.
		String ok = "{\"result\":0,\"message\":\"OK\",\"content\":{}}";

		// By default the number is called at once: ACTION_CALL with a tel: URI.
		assertEquals(ok, app.call("PhoneService", "dail", new JSONObject().put("number", "5551234")).json().toString());
		Intent dial = app.outsideIntents.get(0);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		// number holds a JSON array inside a string; each recipient is followed by ';', giving
		// "smsto:123;456;", and the text goes in sms_body.
		assertEquals(ok, app.call("PhoneService", "sms", new JSONObject().put("number", "[\"123\",\"456\"]")
				.put("body", "Your car is ready")).json().toString());
		Intent sms = app.outsideIntents.get(1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:123;456;"), sms.getData());
		assertEquals("Your car is ready", sms.getStringExtra("sms_body"));

		// The mail goes out as a chooser wrapping a message/rfc822 intent that carries to, cc,
		// subject, body and the attachment as a stream.
		assertEquals(ok, app.call("PhoneService", "email", new JSONObject().put("to", new JSONArray().put("a@b.c"))
				.put("cc", new JSONArray().put("d@e.f")).put("subject", "Service").put("body", "Book me in")
				.put("attach", "file:///sdcard/car.jpg")).json().toString());
		Intent chooser = app.outsideIntents.get(2);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "a@b.c" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "d@e.f" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Book me in", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/car.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// A plain path with a space becomes a file URI with the space encoded as %20.
		app.call("PhoneService", "email", new JSONObject().put("attach", "/sdcard/car 2.jpg"));
		mail = app.outsideIntents.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///sdcard/car%202.jpg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// imei and imsi answer the ids set on the shadow above.
		assertEquals("490154203237518", app.call("PhoneService", "imei", new JSONObject()).json().get("content"));
		assertEquals("234150999999999", app.call("PhoneService", "imsi", new JSONObject()).json().get("content"));
		// checkGPS succeeds with message "OK" while GPS is on.
		assertEquals("OK", app.call("PhoneService", "checkGPS", new JSONObject()).message);
	}

	@Test
	public void dialWithoutAutoDialOnlyOpensTheDialerAndGpsOffIsAnError() throws Exception {
		AppDriver app = new AppDriver();
		app.start();
		// autoDial false only opens the dialer with ACTION_DIAL, placing no call.
		app.call("PhoneService", "dail", new JSONObject().put("number", "5551234").put("autoDial", false));
		assertEquals(Intent.ACTION_DIAL, app.outsideIntents.get(0).getAction());

		LocationManager location = (LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off on the location shadow, so checkGPS must fail.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppDriver.Result gps = app.call("PhoneService", "checkGPS", new JSONObject());
		assertFalse(gps.ok);
		// On this failure the message is the number 0.0, not text.
		assertEquals(0.0, gps.message);
	}

	@Test
	public void resultsCarryOrgJsonContent() throws Exception {
		// The content object is nested as JSON and not turned into a string.
		JSONObject content = new JSONObject().put("to", new JSONArray().put("a@b.c")).put("sent", true);
		assertEquals("{\"result\":0,\"message\":\"m\",\"content\":{\"to\":[\"a@b.c\"],\"sent\":true}}",
				EmapClientResult.generateEmapClientResult(0, content, "m").toJSONObject().toString());
	}
}

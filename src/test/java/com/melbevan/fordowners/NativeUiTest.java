/*
 * Runs NativeUI and related bridge services end to end through AppDriver. Each action is sent over
 * the bridge, the test then acts as the user on the dialog or screen that appears (tap, back, a
 * reply from another app), and it reads the stored result by its call id. open checks that no
 * answer arrives before the user acts. content requires result code 0 and returns the content, and
 * assertCancelled requires code -2. Intents sent to other apps are read back from outsideIntents,
 * and install registers a package for an action and type so those intents can resolve.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevan.fordowners.core.PushAlertDialog;
import com.melbevan.fordowners.core.ext.SeachListAgentAct;
import com.melbevan.fordowners.core.ui.MultiLevelList;
import com.melbevan.fordowners.core.ui.WebViewUi;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The native screens: NativeUI's dialogs, lists, browser, scanner and viewer, and the push dialog. */
@RunWith(RobolectricTestRunner.class)
public class NativeUiTest {

	/**
	 * JUnit builds a new test object for every test method, so each test starts with a fresh
	 * driver.
	 */
	private final AppDriver app = new AppDriver();

	/** Sends the call; it must open a dialog or screen rather than answer at once. */
	private String open(String service, String action, String arg) throws Exception {
		// exec takes the argument list, so the single argument object is wrapped in a one-element
		// array.
		String id = app.exec(service, action, new JSONArray().put(new JSONObject(arg)));
		// A null after 2000 ms means the call is still pending, waiting on the user.
		assertNull(app.await(id, 2000));
		return id;
	}

	private String open(String action, String arg) throws Exception {
		return open("NativeUI", action, arg);
	}

	private static Object content(AppDriver.Result r) throws Exception {
		// ok must agree with result code 0.
		assertTrue(r.ok);
		assertEquals(0, r.json().getInt("result"));
		return r.json().get("content");
	}

	private static void assertCancelled(AppDriver.Result r) throws Exception {
		assertFalse(r.ok);
		// -2 is the code that every cancel or back in these tests must produce.
		assertEquals(-2, r.json().getInt("result"));
	}

	@Test
	public void busyDialogShowsStopsAndCancelsOnlyWhenCancelable() throws Exception {
		// The driver must be started before any bridge call is made.
		app.start();
		String id = open("startBusy", "{caption:'Loading',cancelable:true}");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading", shadowOf(dialog).getMessage());
		// On a cancelable dialog, back ends the pending call with a cancel.
		app.back();
		assertCancelled(app.resultOf(id));

		open("startBusy", "{caption:'Working'}");
		dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Without cancelable, back does nothing and the dialog stays up until stopBusy, which call
		// answers at once.
		app.back();
		assertTrue(dialog.isShowing());
		assertTrue(app.call("NativeUI", "stopBusy", new JSONObject()).ok);
		assertFalse(dialog.isShowing());

		// From the bridge's own thread, as on a device, a stop right after the start still ends it.
		Thread page = new Thread(() -> {
			// Start and stop are queued back to back from a thread other than the main one.
			app.exec("NativeUI", "startBusy", new JSONArray().put(new JSONObject()));
			app.exec("NativeUI", "stopBusy", new JSONArray().put(new JSONObject()));
		});
		page.start();
		// join makes sure both calls were sent, and settle lets the main thread run the work they
		// posted before the dialog is checked.
		page.join();
		app.settle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void popupMenuAndComboBoxAnswerTheTappedIndex() throws Exception {
		app.start();
		// The answer is the zero-based index of the tapped item, so Green, the second item, gives
		// 1.
		String id = open("showPopupMenu", "{title:'Pick',items:[{caption:'Red'},{caption:'Green'}]}");
		app.tap("Green");
		assertEquals(1, content(app.resultOf(id)));
		// selected:1 only marks B beforehand; the answer is still the tapped C, index 2.
		id = open("showComboBox", "{title:'Combo',items:[{caption:'A'},{caption:'B'},{caption:'C'}],selected:1}");
		app.tap("C");
		assertEquals(2, content(app.resultOf(id)));
	}

	@Test
	public void datePickerAnswersTheDateAndTimePickerItsCancel() throws Exception {
		app.start();
		// A default-zone calendar set to a date; the time of day is whatever it was when the test
		// ran.
		Calendar selected = Calendar.getInstance();
		selected.set(2024, Calendar.MARCH, 5);
		String id = open("datePicker", "{selected:" + selected.getTimeInMillis() + "}");
		app.tap("OK");
		Calendar chosen = Calendar.getInstance();
		// Read as a Number because the JSON may hold the milliseconds as an Integer or a Long.
		chosen.setTimeInMillis(((Number) content(app.resultOf(id))).longValue());
		assertEquals(2024, chosen.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, chosen.get(Calendar.MONTH));
		assertEquals(5, chosen.get(Calendar.DAY_OF_MONTH));
		// An empty argument object still opens the picker, and Cancel ends it with -2.
		id = open("datePicker", "{}");
		app.tap("Cancel");
		assertCancelled(app.resultOf(id));

		// The same calendar is moved to 07:45, and only the hour and minute are compared for the
		// time picker.
		selected.set(Calendar.HOUR_OF_DAY, 7);
		selected.set(Calendar.MINUTE, 45);
		id = open("timePicker", "{selected:" + selected.getTimeInMillis() + "}");
		app.tap("OK");
		chosen.setTimeInMillis(((Number) content(app.resultOf(id))).longValue());
		assertEquals(7, chosen.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, chosen.get(Calendar.MINUTE));
		id = open("timePicker", "{}");
		app.tap("Cancel");
		assertCancelled(app.resultOf(id));
	}

	@Test
	public void searchListFiltersAndAnswersTheTappedTextOrBack() throws Exception {
		app.start();
		String id = open("openSearchList", "{title:'Cities',items:[{text:'Paris'},{text:'Rome'},{text:'Lyon'}]}");
		Activity list = app.front();
		assertTrue(list instanceof SeachListAgentAct);
		assertEquals("Cities", ((TextView) list.findViewById(R.id.searchlist_title)).getText().toString());
		((TextView) list.findViewById(R.id.filter_edit)).setText("Ro");
		// The filtered rows live in the list with the platform's android.R.id.list id.
		ListView items = (ListView) list.findViewById(android.R.id.list);
		// The adapter filters on a thread of its own.
		for (int i = 0; i < 100 && items.getAdapter().getCount() != 1; i++) {
			// Up to 100 waits of 20 ms, about two seconds, for the filter to leave the single row
			// Rome.
			app.settle(20);
		}
		assertEquals(1, items.getAdapter().getCount());
		// The answer is the text of the tapped row.
		app.tap("Rome");
		assertEquals("Rome", content(app.resultOf(id)));

		id = open("openSearchList", "{title:'Cities',items:[{text:'Paris'}]}");
		// Back on the search list is a cancel.
		app.back();
		assertCancelled(app.resultOf(id));
	}

	@Test
	public void multiLevelListAnswersTheChosenPathOrCancel() throws Exception {
		app.start();
		// With minLevel and maxLevel 1, only second-level rows can be chosen; France then Lyon
		// gives "0.1": France's index, a dot, and Lyon's index within France, with the 'fr' key
		// playing no part.
		String id = open("showMultiLevelList", "{title:'Region',minLevel:1,maxLevel:1,items:[{text:'France',key:'fr',"
				+ "items:[{text:'Paris'},{text:'Lyon'}]},{text:'Italy',items:[{text:'Rome'}]}]}");
		assertTrue(app.front() instanceof MultiLevelList);
		app.tap("France");
		app.tap("Lyon");
		app.tap("OK");
		assertEquals("0.1", content(app.resultOf(id)));

		// A tree with no level keys, closed by Cancel, which must answer -2.
		id = open("showMultiLevelList", "{title:'Region',items:[{text:'France'}]}");
		app.tap("Cancel");
		assertCancelled(app.resultOf(id));
	}

	@Test
	public void openUrlAndViewFileAskOtherApps() throws Exception {
		app.start();
		// openUrl answers success at once and sends a VIEW intent whose data is the URL.
		content(app.call("NativeUI", "openUrl", new JSONObject("{url:'https://www.ford.com/'}")));
		Intent browser = app.outsideIntents.get(app.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.ford.com/", browser.getDataString());

		// Two viewers for different types, so the checks show which type was asked for.
		app.install("org.example.viewer", Intent.ACTION_VIEW, "application/pdf");
		app.install("org.example.notes", Intent.ACTION_VIEW, "text/plain");
		// Without a type, the .pdf ending picks application/pdf.
		content(app.call("NativeUI", "viewFile", new JSONObject("{path:'/sdcard/manual.pdf'}")));
		assertEquals("application/pdf", app.outsideIntents.get(app.outsideIntents.size() - 1).getType());
		// An explicit type of 'txt' wins over the file's ending and asks for text/plain.
		content(app.call("NativeUI", "viewFile", new JSONObject("{path:'/sdcard/manual.pdf',type:'txt'}")));
		assertEquals("text/plain", app.outsideIntents.get(app.outsideIntents.size() - 1).getType());
	}

	@Test
	public void popupWebsiteAndInAppBrowserOpenTheWebScreen() throws Exception {
		app.start();
		// popupWebsite opens the web screen with the given title and loads the URL there.
		content(app.call("EmapInAppBrowser", "popupWebsite", new JSONObject("{url:'https://www.ford.com/',title:'Ford'}")));
		Activity screen = app.front();
		assertTrue(screen instanceof WebViewUi);
		assertEquals("Ford", ((TextView) screen.findViewById(R.id.webview_title)).getText().toString());
		WebView web = (WebView) screen.findViewById(R.id.webview);
		assertEquals("https://www.ford.com/", shadowOf(web).getLastLoadedUrl());
		// Refresh reloads the page exactly once, and Back finishes the screen.
		app.tap("Refresh");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		app.tap("Back");
		assertTrue(screen.isFinishing());

		// NativeUI's inAppBrowser opens the same screen on its own URL.
		content(app.call("NativeUI", "inAppBrowser", new JSONObject("{url:'https://example.org/',title:'Org'}")));
		assertEquals("https://example.org/", shadowOf((WebView) app.front().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void readBarcodeAnswersTheScanOrAnErrorWithoutScanner() throws Exception {
		app.start();
		// With no scanner app installed, the call fails at once instead of waiting.
		assertFalse(app.call("NativeUI", "readBarcode", new JSONObject("{mode:0}")).ok);

		// Registers a package for the scanner's SCAN action so the scan intent resolves.
		app.install("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);
		String id = open("readBarcode", "{mode:1}");
		Intent scan = app.outsideIntents.get(app.outsideIntents.size() - 1);
		// Mode 1 asks only for the one-dimensional formats, sent as a comma-joined list.
		assertEquals(String.join(",", IntentIntegrator.ONE_D_CODE_TYPES), scan.getStringExtra("SCAN_FORMATS"));
		// The scanner's reply is fed back as an activity result, and its SCAN_RESULT becomes the
		// content.
		app.reply(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("4006381333931", content(app.resultOf(id)));
	}

	@Test
	public void openFileAsksForAViewerOr800WithoutOne() throws Exception {
		app.start();
		app.install("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);
		// A scanner is installed but nothing views PDFs, so openFile fails with code 800.
		AppDriver.Result r = app.call("B2COpenFileUtil", "openFile", new JSONObject("{filepath:'file:///sdcard/manual.pdf'}"));
		assertFalse(r.ok);
		assertEquals(800, r.json().getInt("result"));

		app.install("org.example.viewer", Intent.ACTION_VIEW, "application/pdf");
		// Once a PDF viewer exists, the file URL is sent unchanged as the intent's data.
		content(app.call("B2COpenFileUtil", "openFile", new JSONObject("{filepath:'file:///sdcard/manual.pdf'}")));
		Intent viewer = app.outsideIntents.get(app.outsideIntents.size() - 1);
		assertEquals("application/pdf", viewer.getType());
		assertEquals("file:///sdcard/manual.pdf", viewer.getDataString());
	}

	@Test
	public void pushDialogShowsItsLayoutAndEitherButtonClosesIt() {
		app.start();
		for (String button : new String[] { "Later", "View now" }) {
			// Each pass opens a new push dialog, so both buttons are tried on a fresh screen.
			app.open(PushAlertDialog.class.getName());
			Activity dialog = app.front();
			assertTrue(dialog instanceof PushAlertDialog);
			assertEquals("Notification", ((TextView) dialog.findViewById(R.id.pushdlg_title)).getText().toString());
			// tap returns true only when it found and clicked a button with that text.
			assertTrue(app.tap(button));
			assertTrue(dialog.isFinishing());
		}
	}
}

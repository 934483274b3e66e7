/*
 * Drives UIManager and the MultiLevelList screen directly, without the bridge, to pin down three
 * rules. A list result reaches the callback of the latest searchlist or multiLevelList call, and
 * reaches it only once. The levels and selectable flags decide which rows OK accepts. pickDate
 * hands its limits to the picker, where zero leaves that side open. send posts a message and then
 * drains the main looper, so every callback has run before the asserts read what it recorded.
 */
package com.melbevan.fordowners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.DatePicker;
import android.widget.ListView;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.service.UIManager;
import com.melbevan.fordowners.core.ui.MultiLevelList;
import com.melbevan.fordowners.core.ui.MultiLevelListTreeElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the native screens rest on: list results, multi-level choice, date limits. */
@RunWith(RobolectricTestRunner.class)
public class NativeUiRulesTest {

	/**
	 * Taken from the application's service locator rather than built here, so messages go through
	 * the manager the app itself holds.
	 */
	private final UIManager ui = ((EmapApplication) RuntimeEnvironment.getApplication()).getServiceLocator().getUIManager();
	/**
	 * A bare, fully set-up activity that serves only as the context the list screens and dialogs
	 * are opened from.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The what code picks the kind of result, and the Intent carries the answer in its "choice"
	 * extra.
	 */
	private void send(int what, Intent data) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = data;
		// sendMessage only queues the message; without the idle() below, the callback would not
		// yet have run when the test asserts.
		ui.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listResultsReachThePendingCallbackOnce() throws Exception {
		// Success records "ok " plus the object and failure records "fail", so the final list
		// checks both the order and the number of calls.
		final List<String> got = new ArrayList<String>();
		UIManager.UIManagerCallBack callback = new UIManager.UIManagerCallBack() {
			public void ecSuccess(Object obj) {
				got.add("ok " + obj);
			}

			public void ecFail(Object obj) {
				got.add("fail");
			}
		};
		// Each pass registers a fresh pending search and answers it at once: "Rome" and "-1" come
		// back as success with the text unchanged, while an empty choice is a failure.
		for (String choice : new String[] { "Rome", "-1", "" }) {
			ui.searchlist(activity, "Cities", new JSONArray(), callback);
			send(UIManager.MSG_SEARCH, new Intent().putExtra("choice", choice));
		}
		// No search is pending any more, so this answer must reach no callback; the final list
		// proves it by holding no "ok late".
		send(UIManager.MSG_SEARCH, new Intent().putExtra("choice", "late"));
		// Multi-level answers are string arrays: success joins them with commas, so {"2","0","5"}
		// gives "ok 2,0,5", and an empty array fails.
		for (String[] choice : new String[][] { { "2", "0", "5" }, { "-1" }, {} }) {
			ui.multiLevelList(activity, "Region", null, -1, -1, new JSONArray(), callback);
			send(UIManager.MSG_MULTI_LEVEL, new Intent().putExtra("choice", choice));
		}
		// Six entries, one per registered call, and none for the late answer.
		assertEquals(Arrays.asList("ok Rome", "ok -1", "fail", "ok 2,0,5", "ok -1", "fail"), got);
	}

	/**
	 * Opens MultiLevelList on the items (without level keys when null), taps the rows with these
	 * titles in turn and then OK: returns the chosen paths, or the rows shown when it stayed open.
	 */
	private static String choose(String items, Integer minLevel, Integer maxLevel, String... taps) {
		Bundle bundle = new Bundle();
		bundle.putString("title", "Region");
		bundle.putString("items", items);
		// Level keys go into the bundle only when minLevel is given, so passing null tests the
		// screen's own defaults.
		if (minLevel != null) {
			bundle.putInt("minLevel", minLevel);
			bundle.putInt("maxLevel", maxLevel);
		}
		MultiLevelList list = Robolectric.buildActivity(MultiLevelList.class,
				new Intent().putExtra("bundle", bundle)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.lvMultiLevelList);
		// Each tap scans the adapter as it is now, because opening a parent adds its children as
		// rows.
		for (String tap : taps) {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				if (tap.equals(((MultiLevelListTreeElement) rows.getAdapter().getItem(i)).getTitle())) {
					rows.performItemClick(null, i, i);
				}
			}
		}
		list.findViewById(R.id.btnOK).performClick();
		// A finishing screen means OK accepted the selection; Arrays.toString turns the result
		// array into a form such as "[0.0]".
		if (list.isFinishing()) {
			return Arrays.toString(shadowOf(list).getResultIntent().getStringArrayExtra("choice"));
		}
		// Otherwise the screen shows a dialog and stays open, and the row count tells how far the
		// tree was opened.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return rows.getAdapter().getCount() + " rows";
	}

	@Test
	public void levelsAndSelectableDecideWhatCanBeChosen() {
		// org.json reads unquoted keys and single-quoted strings, which keeps the tree short.
		String items = "[{text:'France',items:[{text:'Paris'},{text:'Lyon',selectable:0}]},"
				+ "{text:'Italy',selectable:1,items:[{text:'Rome'}]}]";
		// By default a tap opens a parent and chooses a leaf, unless the leaf says selectable 0.
		assertEquals("[0.0]", choose(items, -1, -1, "France", "Paris"));
		// With no level keys at all, the result matches the -1, -1 case.
		assertEquals("[0.0]", choose(items, null, null, "France", "Paris"));
		// Lyon says selectable 0, so OK refuses it and shows 4 rows: France, its Paris and Lyon,
		// and Italy.
		assertEquals("4 rows", choose(items, -1, -1, "France", "Lyon"));
		// maxLevel shows the tree down to that level, where parents are chosen like leaves once
		// minLevel makes them selectable, or once they say selectable 1.
		assertEquals("2 rows", choose(items, -1, 0, "France"));
		// With minLevel 0, France at level 0 is selectable, and its path is its top-level index 0.
		assertEquals("[0]", choose(items, 0, 0, "France"));
		// Italy is chosen even with minLevel -1 because it says selectable 1, and its path is
		// index 1.
		assertEquals("[1]", choose(items, -1, 0, "Italy"));
	}

	@Test
	public void datePickerKeepsItsLimitsWhereZeroMeansNone() {
		// Minimum, maximum and selected date, all in milliseconds; the picker must report exactly
		// the minimum and maximum given.
		ui.pickDate(activity, 1600000000000L, 1900000000000L, 1700000000000L, null);
		DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals(1600000000000L, picker.getMinDate());
		assertEquals(1900000000000L, picker.getMaxDate());
		// Zero for both means no limit is set, so the picker keeps a minimum below zero and a
		// maximum past the earlier limit.
		ui.pickDate(activity, 0, 0, 1700000000000L, null);
		picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertTrue(picker.getMinDate() < 0 && picker.getMaxDate() > 1900000000000L);
	}
}

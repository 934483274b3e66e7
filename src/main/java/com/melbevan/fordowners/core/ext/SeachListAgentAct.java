/*
 * Shows a filterable list and sends one answer back through UIManager before it closes. A tap on
 * an item and the back key both end in answer, which wraps the choice in an Intent, posts it to
 * UIManager as a message and finishes the activity.
 */
package com.melbevan.fordowners.core.ext;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.R;
import com.melbevan.fordowners.core.service.UIManager;
import com.melbevan.fordowners.core.ui.ClearEditText;

/**
 * Lists the "text" items of the "bundle" extra under its title, filtered by the text typed above
 * them. The chosen text goes to UIManager as message what 1 with extra "choice"; back sends "-1".
 */
public class SeachListAgentAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_core_searchlist);
		Bundle bundle = getIntent().getBundleExtra("bundle");

		((TextView) findViewById(R.id.searchlist_title)).setText(bundle.getString("title"));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, (String[]) bundle.getSerializable("text"));
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem reads the adapter's filtered list, so the position matches the row the
				// user tapped after filtering.
				answer(adapter.getItem(position));
			}
		});

		ClearEditText filter = (ClearEditText) findViewById(R.id.filter_edit);
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ArrayAdapter's filter runs off the UI thread and keeps the items whose text, or
				// a word in it, starts with the typed text, ignoring case.
				adapter.getFilter().filter(s);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super is not called; answer finishes the activity itself after sending -1, which tells
		// the caller no item was chosen.
		answer("-1");
	}

	private void answer(String choice) {
		UIManager uiManager = ((EmapApplication) getApplication()).getServiceLocator().getUIManager();
		Intent data = new Intent();
		data.putExtra("choice", choice);
		Message msg = new Message();
		msg.what = UIManager.MSG_SEARCH;
		msg.obj = data;
		uiManager.sendMessage(msg);
		// Runs after sendMessage, so the answer is already queued when the screen closes.
		finish();
	}
}

/*
 * Shows a push message as an activity with a title, text and two buttons; each button runs the
 * listener set for it, if any, then closes the activity.
 */
package com.melbevan.fordowners.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.melbevan.fordowners.R;

public class PushAlertDialog extends Activity {

	private TextView titleView;
	private TextView messageView;

	private OnClickListener mDealLaterListener;
	private OnClickListener mDealNowListener;
	/**
	 * Wraps the caller's listener so the dialog finishes even when no listener is set.
	 */
	private OnClickListener mInternalDealLaterListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDealLaterListener != null)
				mDealLaterListener.onClick(v);
			finish();
		}
	};

	private OnClickListener mInternalDealNowListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDealNowListener != null)
				mDealNowListener.onClick(v);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emap_core_push_dialog);

		titleView = (TextView) findViewById(R.id.pushdlg_title);
		messageView = (TextView) findViewById(R.id.pushdlg_text);

		Button button = (Button) findViewById(R.id.dealLater);
		button.setOnClickListener(mInternalDealLaterListener);

		button = (Button) findViewById(R.id.dealNow);
		button.setOnClickListener(mInternalDealNowListener);

	}

	/**
	 * titleView is assigned in onCreate, so calling this earlier throws NullPointerException;
	 * setMessage has the same need.
	 */
	public void setTitle(String title) {

		this.titleView.setText(title);
	}

	public void setMessage(String message) {

		messageView.setText(message);
	}

	public void setDealLaterListener(OnClickListener dealLaterListener) {

		mDealLaterListener = dealLaterListener;
	}

	public void setDealNowListener(OnClickListener dealNowListener) {

		mDealNowListener = dealNowListener;
	}
}

/*
 * Shows a DatePickerDialog whose start date and optional bounds come from fragment arguments as
 * epoch milliseconds, and passes the picked date on to a listener given through setListener. The
 * fragment registers itself as the dialog callback and forwards onDateSet; the replaced Cancel
 * button reports (null, 0, 0, 0) instead. The listener lives only in a field, so a fragment the
 * system recreates has none and reports nothing until setListener is called again.
 */
package com.melbevan.fordowners.core.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("NewApi")
public class DatePickerDialogFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	public static final String ARG_MIN_DATE = "minDate";
	public static final String ARG_MAX_DATE = "maxDate";
	public static final String ARG_SELECTED_DATE = "selectedDate";

	private long minDate;
	private long maxDate;
	private long selectedDate;
	private DatePickerDialog.OnDateSetListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() must return a bundle, or this throws; a missing selectedDate falls back
		// to the current time.
		minDate = getArguments().getLong(ARG_MIN_DATE, 0);
		maxDate = getArguments().getLong(ARG_MAX_DATE, 0);
		selectedDate = getArguments().getLong(ARG_SELECTED_DATE,
				System.currentTimeMillis());

		// Calendar months are 0-based, as DatePickerDialog expects; a selectedDate in March gives
		// month 2.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(selectedDate));

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// A value of 0 means no bound, so the epoch itself cannot be set as a minimum or
			// maximum.
			if (minDate != 0) {
				dialog.getDatePicker().setMinDate(minDate);
			}
			if (maxDate != 0) {
				dialog.getDatePicker().setMaxDate(maxDate);
			}
		}
		dialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancelling reports an empty date to the listener
				if (listener != null) {
					// A real pick never has day 0, so the listener can tell a cancel from a chosen
					// date.
					listener.onDateSet(null, 0, 0, 0);
				}
				
			}
		});
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// Forwards the values unchanged, with monthOfYear still 0-based.
		if (listener != null) {
			listener.onDateSet(view, year, monthOfYear, dayOfMonth);
		}
	}

	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}
}

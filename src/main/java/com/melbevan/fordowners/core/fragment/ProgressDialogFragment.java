/*
 * Builds a ProgressDialog from fragment arguments: the message under ARG_MESSAGE, and the title
 * under ARG_TITLE only when one is present.
 */
package com.melbevan.fordowners.core.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
	public static final String ARG_TITLE="title";
	public static final String ARG_MESSAGE="message";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message=getArguments().getString(ARG_MESSAGE);
		ProgressDialog progressDialg = new ProgressDialog(getActivity());
		progressDialg.setMessage(message);
		String title=getArguments().getString(ARG_TITLE);
		// Without a title argument the dialog shows no title; the arguments bundle itself must
		// exist.
		if(title!=null){
			progressDialg.setTitle(title);
		}
		return progressDialg;
	}
}

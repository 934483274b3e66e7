/*
 * Listens to its own text changes to show or hide the clear drawable in the right compound slot,
 * and its touch handler treats a release inside the right padding area as a tap on that drawable.
 */
package com.melbevan.fordowners.core.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.melbevan.fordowners.core.R;

/**
 * EditText with a clear button at its right end, shown while it holds text; a tap on the button
 * empties it.
 */
public class ClearEditText extends EditText implements TextWatcher {

	private Drawable clearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDrawable = getResources().getDrawable(R.drawable.emap_core_clear, null);
		// A drawable given to setCompoundDrawables needs its bounds set, or it is drawn with no
		// size.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Slot 2 is the right drawable, present only while there is text. getTotalPaddingRight
		// includes the drawable's width, so with width 400 and total right padding 60 any release
		// past x 340 clears the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// Left, top and bottom drawables are passed back unchanged, so only the right one is
		// swapped.
		setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}

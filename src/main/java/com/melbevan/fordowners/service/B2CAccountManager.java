/*
 * Declares an abstract EmapService bound to a Context, whose subclasses must supply b2clogin.
 */
package com.melbevan.fordowners.service;

import android.content.Context;

import com.melbevan.fordowners.core.service.EmapService;

public abstract class B2CAccountManager extends EmapService {

	public B2CAccountManager(Context context) {
		super(context);
	}

	
	public abstract void b2clogin();
	
}

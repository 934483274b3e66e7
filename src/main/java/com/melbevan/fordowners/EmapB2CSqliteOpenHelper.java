/*
 * Opens the app's own SQLite file at a fixed name and schema version 1, while the core helper it
 * extends decides which tables it holds.
 */
package com.melbevan.fordowners;

import android.content.Context;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;

/**
 * This app's database, holding the core tables that EmapSqliteOpenHelper creates.
 */
public class EmapB2CSqliteOpenHelper extends EmapSqliteOpenHelper {

	private static final String DB_NAME = "emap_b2c.db";
	private static final int DB_VERSION = 1;

	public EmapB2CSqliteOpenHelper(Context context) {
		super(context, DB_NAME, DB_VERSION);
	}
}

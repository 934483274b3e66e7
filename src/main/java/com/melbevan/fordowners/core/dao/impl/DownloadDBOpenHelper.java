/*
 * Creates the SQLite file that records downloads, with one table whose rows hold the source path,
 * local file path, bytes already fetched and total length.
 */
package com.melbevan.fordowners.core.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of partly done downloads, one filedownlog row per download path, so an interrupted
 * download can resume.
 */
public class DownloadDBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "emap_download.db";
	private static final int VERSION = 1;

	public DownloadDBOpenHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id INTEGER PRIMARY KEY AUTOINCREMENT, downpath TEXT, filepath TEXT, downlength INTEGER, totallength INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table discards every stored record, so no earlier download progress
		// survives a version change.
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		onCreate(db);
	}
}

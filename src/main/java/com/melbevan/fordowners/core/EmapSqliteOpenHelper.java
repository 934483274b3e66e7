/*
 * Base SQLite helper that creates the APP, EVENTLOG and PUSHMSG tables; subclasses supply the
 * database name and version.
 */
package com.melbevan.fordowners.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class EmapSqliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * A null factory gives the default cursor factory; raising the version passed here is what
	 * triggers onUpgrade.
	 */
	public EmapSqliteOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE APP (ID TEXT PRIMARY KEY,LABEL TEXT,LANG TEXT,VERSION TEXT,PATH TEXT,DESC TEXT,ICON TEXT,CATEGORY TEXT,STATUS INTEGER,UPDATE_TIME INTEGER,EXTENDS TEXT);");
		db.execSQL("CREATE TABLE EVENTLOG (LOGUUID TEXT PRIMARY KEY,TYPE TEXT,TS INTEGER,USERID TEXT,DEVICEID TEXT,APPID TEXT,DATA TEXT);");
		db.execSQL("CREATE TABLE PUSHMSG (_UUID TEXT PRIMARY KEY,TYPE TEXT,ALERT TEXT,DATA TEXT,MOBI TEXT,CREATETIME INTEGER,STATUS INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		
		// Every upgrade, whatever oldVer and newVer are, drops all three tables and recreates them
		// empty, so stored rows are lost.
		db.execSQL("DROP TABLE APP");
		db.execSQL("DROP TABLE EVENTLOG");
		db.execSQL("DROP TABLE PUSHMSG");
		onCreate(db);
	}

}

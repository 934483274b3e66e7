/*
 * Maps MobiApp objects to and from rows of the APP table, keyed by the ID column, with one column
 * per field and an EXTENDS column holding a JSON object as text. findById and findAll build
 * objects the same way, and a bad EXTENDS value is logged and skipped rather than failing the
 * read. Cursors are closed in finally blocks; the database itself stays with the helper.
 */
package com.melbevan.fordowners.core.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.dao.MobiAppDao;
import com.melbevan.fordowners.core.domain.MobiApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiAppDaoImpl extends MobiAppDao {
	
	public MobiAppDaoImpl(EmapSqliteOpenHelper dbHelper){
		super(dbHelper);
	}

	/**
	 * Takes the first row whose ID equals id.toString() and returns null when there is none.
	 */
	@Override
	public MobiApp findById(Object id) {
		Cursor cursor = null;
		MobiApp mobiApp = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("APP", null, "ID=?",
					new String[] { id.toString() }, null, null, null);
			
			if (null != cursor && cursor.moveToFirst()) {
				mobiApp = new MobiApp();
				mobiApp.setId(id.toString());
				mobiApp.setLabel(cursor.getString(cursor.getColumnIndex("LABEL")));
				mobiApp.setLang(cursor.getString(cursor.getColumnIndex("LANG")));
				mobiApp.setVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
				mobiApp.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
				mobiApp.setDescription(cursor.getString(cursor.getColumnIndex("DESC")));
				mobiApp.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
				mobiApp.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY")));
				// STATUS is read as an int and UPDATE_TIME as a long, matching the values written
				// by insert and update.
				mobiApp.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
				mobiApp.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
				String jsonExtends = cursor.getString(cursor.getColumnIndex("EXTENDS"));
				// Null or empty EXTENDS leaves jsonExtends unset; text that is not a JSON object
				// is logged with Log.e and also leaves it unset.
				if (!TextUtils.isEmpty(jsonExtends)) {
					try {
						mobiApp.setJsonExtends(new JSONObject(jsonExtends));
					} catch (JSONException e) {
						Log.e(MobiAppDaoImpl.class.toString(),
								"findById jsonExtends error", e);
					}
				}
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return mobiApp;
	}

	/**
	 * No id is generated here, unlike the event log and push message inserts; the caller's id is
	 * stored as given. Returns the row id, or -1 on failure.
	 */
	@Override
	public long insert(MobiApp vo) {
		ContentValues values = new ContentValues();
		values.put("ID", vo.getId());
		values.put("LABEL", vo.getLabel());
		values.put("LANG", vo.getLang());
		values.put("VERSION", vo.getVersion());
		values.put("PATH", vo.getPath());
		values.put("DESC", vo.getDescription());
		values.put("ICON", vo.getIcon());
		values.put("CATEGORY", vo.getCategory());
		values.put("STATUS", vo.getStatus());
		values.put("UPDATE_TIME", vo.getUpdateTime());
		if (null != vo.getJsonExtends()) {
			values.put("EXTENDS", vo.getJsonExtends().toString());
		}
		long rowId = dbHelper.getWritableDatabase().insert(
				"APP", null, values);
		return rowId;
	}

	/**
	 * ID is not put into the values, so the row's key never changes; the row is matched on
	 * vo.getId() and the count of changed rows is returned.
	 */
	@Override
	public long update(MobiApp vo) {
		ContentValues values = new ContentValues();
		values.put("LABEL", vo.getLabel());
		values.put("LANG", vo.getLang());
		values.put("VERSION", vo.getVersion());
		values.put("PATH", vo.getPath());
		values.put("DESC", vo.getDescription());
		values.put("ICON", vo.getIcon());
		values.put("CATEGORY", vo.getCategory());
		values.put("STATUS", vo.getStatus());
		values.put("UPDATE_TIME", vo.getUpdateTime());
		// A null jsonExtends keeps the stored EXTENDS text instead of clearing it.
		if (null != vo.getJsonExtends()) {
			values.put("EXTENDS", vo.getJsonExtends().toString());
		}
		return dbHelper.getWritableDatabase().update(
				"APP", values, "ID=?",
				new String[] { vo.getId() });
	}

	/**
	 * Returns the number of rows deleted, 0 when the id is absent.
	 */
	@Override
	public long remove(MobiApp vo) {
		return dbHelper.getWritableDatabase().delete(
				"APP", "ID=?",
				new String[] { vo.getId() });
	}

	/**
	 * Loads every APP row unsorted; an empty table gives an empty list.
	 */
	@Override
	public List<MobiApp> findAll() {
		List<MobiApp> mobis = new ArrayList<MobiApp>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("APP", null, null, null, null,
					null, null);

			MobiApp app = null;
			while (cursor.moveToNext()) {
				app = new MobiApp();
				app.setId(cursor.getString(cursor.getColumnIndex("ID")));
				app.setLabel(cursor.getString(cursor.getColumnIndex("LABEL")));
				app.setLang(cursor.getString(cursor.getColumnIndex("LANG")));
				app.setVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
				app.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
				app.setDescription(cursor.getString(cursor.getColumnIndex("DESC")));
				app.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
				app.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY")));
				app.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
				app.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
				String jsonExtends = cursor.getString(cursor.getColumnIndex("EXTENDS"));
				if (!TextUtils.isEmpty(jsonExtends)) {
					try {
						app.setJsonExtends(new JSONObject(jsonExtends));
					} catch (JSONException e) {
						Log.e(MobiAppDaoImpl.class.toString(),
								"getAllMobiApp jsonExtends error", e);
					}
				}
				mobis.add(app);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return mobis;
	}

}

/*
 * Maps PushMessage objects to and from rows of the PUSHMSG table, keyed by the _UUID column. The
 * create time is stored as epoch milliseconds from Date.getTime and rebuilt as a Date on every
 * read, and queries returning several rows sort by that column, newest first. Besides the base
 * operations it finds the newest message whose STATUS is 1.
 */
package com.melbevan.fordowners.core.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.dao.PushMessageDao;
import com.melbevan.fordowners.core.domain.PushMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PushMessageDaoImpl extends PushMessageDao {
	
	public PushMessageDaoImpl(EmapSqliteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * Selects rows with STATUS equal to 1 ordered by CREATETIME descending and keeps only the
	 * first; for example, two such rows created at 1000 and 2000 ms yield the one at 2000. Returns
	 * null when no row has status 1.
	 */
	@Override
	public PushMessage getLatestOnGoingPushMessage() {
		PushMessage messageVo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("PUSHMSG", null,
					"STATUS=?", new String[] { Integer.toString(1) }, null,
					null, "CREATETIME DESC");

			// On a fresh cursor moveToNext lands on the first row, so this behaves like
			// moveToFirst.
			if (cursor.moveToNext()) {
				messageVo = new PushMessage();
				messageVo.setUuid(cursor.getString(cursor.getColumnIndex("_UUID")));
				messageVo.setAlert(cursor.getString(cursor.getColumnIndex("ALERT")));
				messageVo.setData(cursor.getString(cursor.getColumnIndex("DATA")));
				messageVo.setMobiId(cursor.getString(cursor.getColumnIndex("MOBI")));
				messageVo.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				messageVo.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
                long createTimeMillis = cursor.getLong(cursor
                        .getColumnIndex("CREATETIME"));
                messageVo.setCreateTime(new Date(createTimeMillis));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return messageVo;
	}
	
	/**
	 * Returns null when no row has this _UUID; the uuid is set from the argument rather than read
	 * from the row.
	 */
	@Override
	public PushMessage findById(Object id) {
		PushMessage messageVo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("PUSHMSG", null,
					"_UUID=?", new String[] { id.toString() }, null, null, null);

			if (cursor.moveToNext()) {
				messageVo = new PushMessage();
				messageVo.setUuid(id.toString());
				messageVo.setAlert(cursor.getString(cursor.getColumnIndex("ALERT")));
				messageVo.setData(cursor.getString(cursor.getColumnIndex("DATA")));
				messageVo.setMobiId(cursor.getString(cursor.getColumnIndex("MOBI")));
				messageVo.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				messageVo.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
                long createTimeMillis = cursor.getLong(cursor
                        .getColumnIndex("CREATETIME"));
				messageVo.setCreateTime(new Date(createTimeMillis));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return messageVo;
	}

	@Override
	public long insert(PushMessage pushMessageVo) {
		// Only a null uuid is replaced with a random one, so an empty string is stored as is; a
		// generated uuid is written back into the message.
		if(pushMessageVo.getUuid() == null){
			pushMessageVo.setUuid(UUID.randomUUID().toString());
		}
		ContentValues values = new ContentValues();
		values.put("_UUID", pushMessageVo.getUuid());
		values.put("ALERT", pushMessageVo.getAlert());
		values.put("TYPE", pushMessageVo.getType());
		values.put("DATA", pushMessageVo.getData());
		values.put("MOBI", pushMessageVo.getMobiId());
		// getCreateTime() must be non-null, since getTime() is called on it; the column holds
		// milliseconds since the epoch.
		values.put("CREATETIME", pushMessageVo.getCreateTime().getTime());
		values.put("STATUS", pushMessageVo.getStatus());
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		long rowId = dbHelper.getWritableDatabase().insert(
				"PUSHMSG", null, values);
		return rowId;
	}

	/**
	 * Rewrites every column except _UUID, which selects the row; the create time must again be
	 * non-null. Returns the number of rows changed.
	 */
	@Override
	public long update(PushMessage pushMessageVo) {
		ContentValues values = new ContentValues();
		values.put("ALERT", pushMessageVo.getAlert());
		values.put("CREATETIME", pushMessageVo.getCreateTime().getTime());
		values.put("DATA", pushMessageVo.getData());
		values.put("MOBI", pushMessageVo.getMobiId());
		values.put("TYPE", pushMessageVo.getType());
		values.put("STATUS", pushMessageVo.getStatus());
		return dbHelper.getWritableDatabase().update(
				"PUSHMSG", values,
				"_UUID=?", new String[] { pushMessageVo.getUuid() });
	}

	/**
	 * Deletes by _UUID and returns the count of rows removed, 0 when none matched.
	 */
	@Override
	public long remove(PushMessage pushMessageVo) {
		return dbHelper.getWritableDatabase().delete(
				"PUSHMSG", "_UUID=?",
				new String[] { pushMessageVo.getUuid() });
	}

	/**
	 * Applies the same row mapping as the single-message reads to every row, newest first; an
	 * empty table yields an empty list.
	 */
	@Override
	public List<PushMessage> findAll() {
		ArrayList<PushMessage> messages = new ArrayList<PushMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("PUSHMSG", null,
					null, null, null, null, "CREATETIME DESC");

			PushMessage pushMessageVo = null;
			while (cursor.moveToNext()) {
				pushMessageVo = new PushMessage();
				pushMessageVo.setUuid(cursor.getString(cursor.getColumnIndex("_UUID")));
				pushMessageVo.setAlert(cursor.getString(cursor.getColumnIndex("ALERT")));
				pushMessageVo.setData(cursor.getString(cursor.getColumnIndex("DATA")));
				pushMessageVo.setMobiId(cursor.getString(cursor.getColumnIndex("MOBI")));
				pushMessageVo.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				pushMessageVo.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
                long createTimeMillis = cursor.getLong(cursor
                        .getColumnIndex("CREATETIME"));
                pushMessageVo.setCreateTime(new Date(createTimeMillis));
				messages.add(pushMessageVo);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return messages;
	}

}

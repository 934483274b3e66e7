/*
 * Maps EventLog objects to and from rows of the EVENTLOG table, keyed by the LOGUUID column. The
 * free-form data map is written as a JSON object string with org.json and read back into a HashMap
 * with Jackson, so only what survives that round trip is kept. Reads close their cursor in a
 * finally block but leave the helper's database open; writes go straight to the helper's writable
 * database without a transaction.
 */
package com.melbevan.fordowners.core.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melbevan.fordowners.core.EmapSqliteOpenHelper;
import com.melbevan.fordowners.core.dao.EventLogDao;
import com.melbevan.fordowners.core.domain.EventLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class EventLogDaoImpl extends EventLogDao {
	
	public EventLogDaoImpl(EmapSqliteOpenHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * Reads only the first matching row and returns null when none matches; the uuid is set from
	 * the argument rather than from the row.
	 */
	@Override
	public EventLog findById(Object id) {
		Cursor cursor = null;
		EventLog eventLog = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("EVENTLOG", null, "LOGUUID=?",
					new String[]{id.toString()}, null, null, null);
			
			if (null != cursor && cursor.moveToFirst()) {
				eventLog = new EventLog();
				eventLog.setUuid(id.toString());
                eventLog.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
                eventLog.setTs(cursor.getLong(cursor.getColumnIndex("TS")));
				eventLog.setUserId(cursor.getString(cursor.getColumnIndex("USERID")));
				eventLog.setDeviceId(cursor.getString(cursor.getColumnIndex("DEVICEID")));
				eventLog.setAppId(cursor.getString(cursor.getColumnIndex("APPID")));
                String data = cursor.getString(cursor.getColumnIndex("DATA"));
                // A null or empty DATA column leaves the data map unset; a parse failure only
                // prints a stack trace and also leaves it unset, so the rest of the event is still
                // returned.
                if(!TextUtils.isEmpty(data)) {
                    ObjectMapper mapper = new ObjectMapper();
                        try {
							eventLog.setData(mapper.readValue(data, HashMap.class));
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
                }
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return eventLog;
	}

	@Override
	public long insert(EventLog vo) {
		ContentValues values = new ContentValues();
		// A null or empty uuid is replaced by a random one and written back into vo, so the caller
		// can find the row afterwards with findById.
		if(TextUtils.isEmpty(vo.getUuid())) {
			vo.setUuid(UUID.randomUUID().toString());
		}
		values.put("LOGUUID", vo.getUuid());
		values.put("TYPE", vo.getType());
		values.put("TS", vo.getTs());
		values.put("USERID", vo.getUserId());
		values.put("DEVICEID", vo.getDeviceId());
		values.put("APPID", vo.getAppId());
		// When data is null the DATA column is left out of the values and is stored as null.
		if(vo.getData() != null) {
			values.put("DATA", new JSONObject(vo.getData()).toString());
		}
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		long rowId = dbHelper.getWritableDatabase().insert(
				"EVENTLOG", null, values);
		return rowId;
	}

	@Override
	public long update(EventLog vo) {
		ContentValues values = new ContentValues();
		values.put("LOGUUID", vo.getUuid());
		values.put("TYPE", vo.getType());
		values.put("TS", vo.getTs());
		values.put("USERID", vo.getUserId());
		values.put("DEVICEID", vo.getDeviceId());
		values.put("APPID", vo.getAppId());
		// Leaving DATA out here keeps whatever the row already held, so an update cannot clear the
		// map by passing null.
		if(vo.getData() != null) {
			values.put("DATA", new JSONObject(vo.getData()).toString());
		}
		// Returns the number of rows changed; 0 means no row had this LOGUUID.
		return dbHelper.getWritableDatabase().update(
				"EVENTLOG", values, "LOGUUID=?",
				new String[] {vo.getUuid()});
	}

	/**
	 * Returns how many rows were deleted; 0 if no row had this uuid.
	 */
	@Override
	public long remove(EventLog vo) {
		return dbHelper.getWritableDatabase().delete(
				"EVENTLOG", "LOGUUID=?",
				new String[] {vo.getUuid()});
	}

	/**
	 * Returns every row in table order with no sorting; an empty table yields an empty list, never
	 * null.
	 */
	@Override
	public List<EventLog> findAll() {
		List<EventLog> logs = new ArrayList<EventLog>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("EVENTLOG", null, null, null, null, null, null);

			EventLog eventLog = null;
			while (cursor.moveToNext()) {
				eventLog = new EventLog();
				eventLog.setUuid(cursor.getString(cursor
		                   .getColumnIndex("LOGUUID")));
		           eventLog.setType(cursor.getString(cursor
		                   .getColumnIndex("TYPE")));
		           eventLog.setTs(cursor.getLong(cursor
		                   .getColumnIndex("TS")));
		           eventLog.setUserId(cursor.getString(cursor
		                   .getColumnIndex("USERID")));
		           eventLog.setDeviceId(cursor.getString(cursor
		                   .getColumnIndex("DEVICEID")));
		           eventLog.setAppId(cursor.getString(cursor
		                   .getColumnIndex("APPID")));
	               String data = cursor.getString(cursor.getColumnIndex("DATA"));
		           if(!TextUtils.isEmpty(data)) {
		        	   ObjectMapper mapper = new ObjectMapper();
						try {
							eventLog.setData(mapper.readValue(data, HashMap.class));
						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (JsonMappingException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		           }
				logs.add(eventLog);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return logs;
	}

}

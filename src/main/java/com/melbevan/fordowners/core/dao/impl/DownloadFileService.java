/*
 * Tracks download progress in the filedownlog table, one row per download path, holding the local
 * file path, bytes downloaded so far and total size. Each public method opens its own database
 * through the helper, runs one statement and closes the database before returning, so no
 * connection is shared between calls. The methods read an entry, create it, advance its byte count
 * and remove it, all keyed by download path.
 */
package com.melbevan.fordowners.core.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadFileService {
    /**
     * Created once per service; every method gets its database from it.
     */
    private DownloadDBOpenHelper openHelper;

    public DownloadFileService(Context context) {
        openHelper = new DownloadDBOpenHelper(context);
    }

    /**
     * Returns null when no row has this path; if several rows share it, the loop overwrites data
     * on each pass, so the last row returned wins.
     */
    public DownloadFileInfo getDownloadFileInfo(String downpath) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "select filepath, downlength, totallength from filedownlog where downpath=?",
                        new String[]{downpath});
        DownloadFileInfo data = null;
        while (cursor.moveToNext()) {
            data = new DownloadFileInfo();
            data.setDownpath(downpath);
            data.setFilepath(cursor.getString(cursor
                    .getColumnIndex("filepath")));
            data.setDownlength(cursor.getLong(cursor
                    .getColumnIndex("downlength")));
            data.setTotallength(cursor.getLong(cursor
                    .getColumnIndex("totallength")));
        }
        cursor.close();
        // The database is closed as well as the cursor, so each call reopens it through the
        // helper.
        db.close();
        return data;

    }

    /**
     * Inserts a new row rather than updating one, so calling it twice for one path leaves two
     * rows; info's own downpath is ignored and the path argument is stored instead.
     */
    public void save(String path, DownloadFileInfo info) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back.
        db.beginTransaction();
        try {
            db.execSQL(
                    "insert into filedownlog(downpath, filepath, downlength, totallength) values (?,?,?,?)",
                    new Object[]{path, info.getFilepath(),
                            info.getDownlength(), info.getTotallength()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Only the downloaded byte count changes; a path with no row updates nothing and raises no
     * error.
     */
    public void update(String path, long downlength) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL(
                    "update filedownlog set downlength=? where downpath=?",
                    new Object[]{downlength, path});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Removes every row for the path, without an explicit transaction.
     */
    public void delete(String path) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.execSQL("delete from filedownlog where downpath=?",
                new Object[]{path});
        db.close();
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing DownloadFileService.
     */
    public class DownloadFileInfo {
        private String downpath;
        private String filepath;
        private long downlength;
        private long totallength;

        public String getDownpath() {
            return downpath;
        }

        public void setDownpath(String downpath) {
            this.downpath = downpath;
        }

        public String getFilepath() {
            return filepath;
        }

        public void setFilepath(String filepath) {
            this.filepath = filepath;
        }

        public long getDownlength() {
            return downlength;
        }

        public void setDownlength(long downlength) {
            this.downlength = downlength;
        }

        public long getTotallength() {
            return totallength;
        }

        public void setTotallength(long totallength) {
            this.totallength = totallength;
        }
    }
}

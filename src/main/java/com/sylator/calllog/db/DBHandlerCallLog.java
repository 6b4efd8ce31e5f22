/*
 * Stores call records in a SQLite table: each StoreCallLog passed to add becomes one row, with its
 * six text values in the columns of the same meaning and the id filled by the database.
 */
package com.sylator.calllog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylator.calllog.utils.StoreCallLog;

/** The call log, one row a call. */
public class DBHandlerCallLog extends SQLiteOpenHelper {

    /**
     * Used by both onCreate and add, so the created table and the insert target are always the
     * same name.
     */
    public static final String TABLE = "call_log";

    public DBHandlerCallLog(Context context) {
        // Database file calllog.db at schema version 1; the null cursor factory keeps the default
        // cursors.
        super(context, "calllog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                + " image_uri TEXT, datetime TEXT, duration TEXT, call_type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the writable database for this one insert and closes it again, so each record pays the
     * open cost on its own.
     */
    public void add(StoreCallLog log) {
        ContentValues values = new ContentValues();
        values.put("name", log.getName());
        values.put("number", log.getNumber());
        values.put("image_uri", log.getImageUri());
        values.put("datetime", log.getDatetime());
        values.put("duration", log.getDuration());
        values.put("call_type", log.getCallType());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE, null, values);
        db.close();
    }
}

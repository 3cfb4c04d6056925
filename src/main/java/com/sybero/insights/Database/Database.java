/*
 * Creates and opens the app's SQLite file at version 1 and passes table-level query, insert,
 * delete and update calls to it. onCreate builds the data buffer, popup schedule and results
 * tables, the phone action feedback table and one id-and-ts table for each name in TS_TABLES.
 * Reads use a readable handle and writes a writable one, both opened by SQLiteOpenHelper on
 * demand.
 */
package com.sybero.insights.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. ContentProvider_DB passes the table name that its getType returns,
 * so there is one table for each of those names.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "insights.db";
    private static final int DATABASE_VERSION = 1;

    // tables that only need an id and a timestamp until a data manager writes more columns
    private static final String[] TS_TABLES = new String[] {
            "data_tmp_app_sessions",
            "feedback_app_sessions",
            "feedback_app_usage_statistics_android",
            "feedback_app_usage_statistics_insights",
            "feedback_battery_status",
            "feedback_calls",
            "feedback_contacts",
            "feedback_installed_apps",
            "feedback_locations",
            "feedback_network_traffic",
            "feedback_ringtone_settings",
            "feedback_sms",
            "feedback_user_sessions"
    };

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing ids. DataSynchronization's "id<=?" delete
        // therefore never removes a row that was added after the rows it sent.
        db.execSQL("CREATE TABLE data_buffer (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
        db.execSQL("CREATE TABLE popups_schedule (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, popup_id INTEGER, scheduled_ts INTEGER, processed INTEGER, enabled INTEGER)");
        db.execSQL("CREATE TABLE popups_results (id INTEGER PRIMARY KEY AUTOINCREMENT, popup_id INTEGER, processing_status INTEGER, page_number_on_saving INTEGER, group_name TEXT, completion INTEGER, answer_list TEXT, ts INTEGER)");
        db.execSQL("CREATE TABLE feedback_phone_actions (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, action TEXT, details TEXT)");
        // The table names are joined straight into the SQL, so they must stay plain identifiers.
        for (String table : TS_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause is offered; the caller closes the returned cursor.
        return getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        // Returns the number of rows deleted.
        return getWritableDatabase().delete(table, selection, selectionArgs);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(table, values, selection, selectionArgs);
    }
}

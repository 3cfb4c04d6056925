/*
 * Offers one SharedPreferences file, "app_settings", as a ContentProvider, so a ContentResolver
 * can read and write its values. The standard arguments carry other meanings. A query passes key,
 * type name and default as the three projection entries and gets back a one-row cursor with a
 * single "value" column. Insert and update take name, type and value from ContentValues, and
 * delete treats selectionArgs as the keys to remove. The type is one of the
 * SHARED_PREFERENCES_TYPE_* strings and picks the typed getter or putter; no method looks at the
 * URI.
 */
package com.sybero.insights.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ContentProvider_SharedPreferences extends ContentProvider {

    @SuppressWarnings("unused")
    private static final String PROVIDER_NAME = "com.sybero.insights.contentprovider.sharedpreferences";
    public static final String PROVIDER_PATH = "content://" + PROVIDER_NAME;

    /**
     * Type names callers put in projection[1] or in the "type" value; they are compared with
     * case-sensitive equals.
     */
    public static final String SHARED_PREFERENCES_TYPE_BOOLEAN = "boolean";
    public static final String SHARED_PREFERENCES_TYPE_FLOAT = "float";
    public static final String SHARED_PREFERENCES_TYPE_INT = "int";
    public static final String SHARED_PREFERENCES_TYPE_LONG = "long";
    public static final String SHARED_PREFERENCES_TYPE_STRING = "string";

    String shared_preferences_name = "app_settings";
    private SharedPreferences sharedPreferences = null;

    /**
     * Prefers the application context and falls back to the provider's own. Returns false, leaving
     * sharedPreferences null, when no context is available or the lookup throws.
     */
    @Override
    public boolean onCreate() {
        try {
            Context context = getContext();
            if(context == null) return false;
            context = context.getApplicationContext();
            if(context == null) context = getContext();

            sharedPreferences = context.getSharedPreferences(shared_preferences_name, Context.MODE_PRIVATE);
            return true;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Example: projection {"x", "boolean", "true"} with no stored x gives one row holding 1, since
     * booleans come back as 1 or 0. A projection of any other length returns null, and an unknown
     * type leaves the cursor with no rows. An unparsable default, such as "abc" for int, or a
     * stored value of another type makes the getter throw after the cursor exists, so an empty
     * cursor is returned.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if(projection != null && projection.length == 3){
            try {
                cursor = new MatrixCursor(new String[]{"value"});
                String key = projection[0];
                String type = projection[1];
                String def_value = projection[2];

                if (type.equals(SHARED_PREFERENCES_TYPE_BOOLEAN)) {
                    if (sharedPreferences.getBoolean(key, Boolean.valueOf(def_value))) ((MatrixCursor) cursor).addRow(new Object[]{1});
                    else ((MatrixCursor) cursor).addRow(new Object[]{0});
                }
                if (type.equals(SHARED_PREFERENCES_TYPE_FLOAT)) {
                    ((MatrixCursor) cursor).addRow(new Float[]{sharedPreferences.getFloat(key, Float.valueOf(def_value))});
                }
                if (type.equals(SHARED_PREFERENCES_TYPE_INT)) {
                    ((MatrixCursor) cursor).addRow(new Integer[]{sharedPreferences.getInt(key, Integer.valueOf(def_value))});
                }
                if (type.equals(SHARED_PREFERENCES_TYPE_LONG)) {
                    ((MatrixCursor) cursor).addRow(new Long[]{sharedPreferences.getLong(key, Long.valueOf(def_value))});
                }
                if (type.equals(SHARED_PREFERENCES_TYPE_STRING)) {
                    ((MatrixCursor) cursor).addRow(new String[]{sharedPreferences.getString(key, def_value)});
                }
            } catch (Exception error){
                error.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Reads the key from "name" and picks the putter by "type"; an unknown type applies an empty
     * edit. A missing type, or a value that cannot be converted to that type, throws, is printed,
     * and stores nothing. Always returns null, even on success.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            String key = values.getAsString("name");
            String type = values.getAsString("type");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(type.equals(SHARED_PREFERENCES_TYPE_BOOLEAN)) editor.putBoolean(key, values.getAsBoolean("value"));
            if(type.equals(SHARED_PREFERENCES_TYPE_FLOAT)) editor.putFloat(key, values.getAsFloat("value"));
            if(type.equals(SHARED_PREFERENCES_TYPE_INT)) editor.putInt(key, values.getAsInteger("value"));
            if(type.equals(SHARED_PREFERENCES_TYPE_LONG)) editor.putLong(key, values.getAsLong("value"));
            if(type.equals(SHARED_PREFERENCES_TYPE_STRING)) editor.putString(key, values.getAsString("value"));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a query made right after already sees the value.
            editor.apply();
        } catch (Exception error){
            error.printStackTrace();
        }
        return null;
    }

    /**
     * Removes each key in selectionArgs in one edit; selection is ignored, and 0 is returned
     * however many keys were removed. Null selectionArgs throws in the loop, so nothing is
     * removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (String key : selectionArgs) editor.remove(key);
            editor.apply();
        } catch (Exception error) {
            error.printStackTrace();
        }
        return 0;
    }

    /**
     * Behaves exactly like insert: the values must carry name, type and value, selection is
     * ignored, and the result is always 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 0;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return "";
    }
}

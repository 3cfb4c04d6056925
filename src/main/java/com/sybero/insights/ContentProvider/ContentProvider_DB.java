/*
 * Exposes the app's Database tables through a ContentProvider whose URI path picks the table. Each
 * call resolves the URI through the static UriMatcher to an int code, and getType turns the code
 * back into the table name. That name goes to Database together with the caller's arguments. A URI
 * that matches no table yields an empty name, and the method returns null or 0 without calling the
 * database. Exceptions are printed and produce the same null or 0 results.
 */
package com.sybero.insights.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.sybero.insights.Database.Database;

public class ContentProvider_DB extends ContentProvider {

    private static final String PROVIDER_NAME = "com.sybero.insights.contentprovider.db";
    public static final String PROVIDER_PATH = "content://" + PROVIDER_NAME;
    private static final Uri CONTENT_URI = Uri.parse(PROVIDER_PATH + "/");

    /**
     * Codes are grouped by hundreds: 1xx for data tables, 2xx for popups and 3xx for feedback
     * tables. UriMatcher only needs them to be distinct.
     */
    private static final int TABLE_DATA                     = 100;
    private static final int TABLE_DATA_TMP_APP_SESSIONS    = 101;

    private static final int TABLE_POPUPS_SCHEDULE          = 200;
    private static final int TABLE_POPUPS_RESULTS           = 201;

    private static final int TABLE_FEEDBACK_APP_SESSIONS    = 300;
    private static final int TABLE_FEEDBACK_APP_USAGE_STATISTICS_ANDROID = 301;
    private static final int TABLE_FEEDBACK_APP_USAGE_STATISTICS_INSIGHTS = 302;
    private static final int TABLE_FEEDBACK_BATTERY_STATUS  = 303;
    private static final int TABLE_FEEDBACK_CALLS           = 304;
    private static final int TABLE_FEEDBACK_CONTACTS        = 305;
    private static final int TABLE_FEEDBACK_INSTALLED_APPS  = 306;
    private static final int TABLE_FEEDBACK_LOCATIONS       = 307;
    private static final int TABLE_FEEDBACK_NETWORK_TRAFFIC = 308;
    private static final int TABLE_FEEDBACK_PHONE_ACTIONS   = 309;
    private static final int TABLE_FEEDBACK_RINGTONE_SETTINGS = 310;
    private static final int TABLE_FEEDBACK_SMS             = 311;
    private static final int TABLE_FEEDBACK_USER_SESSIONS   = 312;



    /**
     * Registers one exact path per table with no wildcard, so a URI with an extra segment, such as
     * .../feedback_sms/5, matches nothing.
     */
    private static UriMatcher getUriMatcher(){
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(PROVIDER_NAME, "data_buffer", TABLE_DATA);
        uriMatcher.addURI(PROVIDER_NAME, "data_tmp_app_sessions", TABLE_DATA_TMP_APP_SESSIONS);

        uriMatcher.addURI(PROVIDER_NAME, "popups_schedule", TABLE_POPUPS_SCHEDULE);
        uriMatcher.addURI(PROVIDER_NAME, "popups_results", TABLE_POPUPS_RESULTS);

        uriMatcher.addURI(PROVIDER_NAME, "feedback_app_sessions", TABLE_FEEDBACK_APP_SESSIONS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_app_usage_statistics_android", TABLE_FEEDBACK_APP_USAGE_STATISTICS_ANDROID);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_app_usage_statistics_insights", TABLE_FEEDBACK_APP_USAGE_STATISTICS_INSIGHTS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_battery_status", TABLE_FEEDBACK_BATTERY_STATUS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_calls", TABLE_FEEDBACK_CALLS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_contacts", TABLE_FEEDBACK_CONTACTS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_installed_apps", TABLE_FEEDBACK_INSTALLED_APPS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_locations", TABLE_FEEDBACK_LOCATIONS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_network_traffic", TABLE_FEEDBACK_NETWORK_TRAFFIC);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_phone_actions", TABLE_FEEDBACK_PHONE_ACTIONS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_ringtone_settings", TABLE_FEEDBACK_RINGTONE_SETTINGS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_sms", TABLE_FEEDBACK_SMS);
        uriMatcher.addURI(PROVIDER_NAME, "feedback_user_sessions", TABLE_FEEDBACK_USER_SESSIONS);

        return uriMatcher;
    }



    /**
     * Built once when the class loads and shared by all instances. Unknown URIs give
     * UriMatcher.NO_MATCH, which falls to getType's default branch.
     */
    private static final UriMatcher uriMatcher = getUriMatcher();

    /**
     * Created in onCreate; the query, insert, delete and update methods depend on onCreate having
     * run first.
     */
    private Database database = null;

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)){
            case TABLE_DATA:
                return "data_buffer";

            case TABLE_DATA_TMP_APP_SESSIONS:
                return "data_tmp_app_sessions";

            case TABLE_POPUPS_SCHEDULE:
                return "popups_schedule";

            case TABLE_POPUPS_RESULTS:
                return "popups_results";

            case TABLE_FEEDBACK_APP_SESSIONS:
                return "feedback_app_sessions";

            case TABLE_FEEDBACK_APP_USAGE_STATISTICS_ANDROID:
                return "feedback_app_usage_statistics_android";

            case TABLE_FEEDBACK_APP_USAGE_STATISTICS_INSIGHTS:
                return "feedback_app_usage_statistics_insights";

            case TABLE_FEEDBACK_BATTERY_STATUS:
                return "feedback_battery_status";

            case TABLE_FEEDBACK_CALLS:
                return "feedback_calls";

            case TABLE_FEEDBACK_CONTACTS:
                return "feedback_contacts";

            case TABLE_FEEDBACK_INSTALLED_APPS:
                return "feedback_installed_apps";

            case TABLE_FEEDBACK_LOCATIONS:
                return "feedback_locations";

            case TABLE_FEEDBACK_NETWORK_TRAFFIC:
                return "feedback_network_traffic";

            case TABLE_FEEDBACK_PHONE_ACTIONS:
                return "feedback_phone_actions";

            case TABLE_FEEDBACK_RINGTONE_SETTINGS:
                return "feedback_ringtone_settings";

            case TABLE_FEEDBACK_SMS:
                return "feedback_sms";

            case TABLE_FEEDBACK_USER_SESSIONS:
                return "feedback_user_sessions";

            default:
                return "";
        }
    }

    /**
     * Builds the Database with the provider's context and always reports success.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        database = new Database(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            String type = getType(uri);
            // An empty type means the URI named no table, so the method returns before calling the
            // database.
            if(type == null || type.equals("")) return null;
            cursor = database.query(type, projection, selection, selectionArgs, sortOrder);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            String type = getType(uri);
            if(type == null || type.equals("")) return null;
            long _id = database.insert(type, values);
            // The returned URI is the provider root with the new row id appended, without the
            // table segment.
            return ContentUris.withAppendedId(CONTENT_URI, _id);
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            String type = getType(uri);
            if(type == null || type.equals("")) return 0;
            // Selection and its arguments go to Database unchanged; count stays 0 if the call
            // throws.
            count = database.delete(type, selection, selectionArgs);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            String type = getType(uri);
            if(type == null || type.equals("")) return 0;
            // Same flow as delete, with the values passed through as well.
            count = database.update(type, values, selection, selectionArgs);
        } catch (Exception error) {
            error.printStackTrace();
        }
        return count;
    }
}

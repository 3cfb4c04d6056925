package com.sybero.insights.Config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Functions;
import com.sybero.insights.ServerConnection.MyHttpRequest;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings go through the content provider at this URI rather than SharedPreferences directly.
 * Every method catches and logs its own exceptions, so callers never see a failure.
 */
public class Config_Functions {

    // fields
    public static boolean is_loading_main_server_config = false;
    /**
     * Two main servers. loadServerConfigFromMainServer picks one pair of base URL and path at
     * random on each call.
     */
    static String main_server_base_url_1 = "https://www.config-server-one.example";
    static String main_server_base_url_2 = "https://www.config-server-two.example";
    static String main_server_server_config_path_1 = "insights/server-config/";
    static String main_server_server_config_path_2 = "server-config/";

    /**
     * Returns a boolean stored in a key-value-pair of the SharedPreferences object.
     *
     * @param context the context
     * @param id the identifier of the boolean
     * @param default_value the default value
     * @return the value of the boolean
     */
    public static boolean getConfigBoolean(Context context, String id, boolean default_value) {

        try {

            // load from content provider
            ContentResolver cr = context.getContentResolver();
            Uri p_uri;
            p_uri = Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences");
            // This is not a column list. It passes the key, a type tag and the default as a
            // string, and the provider answers with a "value" column.
            String[] projection = new String[] { id, "boolean", String.valueOf(default_value) };
            Cursor p_cursor = cr.query(p_uri, projection, null, null, null);
            if (p_cursor != null) {
                if (p_cursor.moveToNext()) {
                    // The boolean comes back as an int. Only 1 means true, and any other number
                    // reads as false.
                    if (p_cursor.getInt(p_cursor.getColumnIndex("value")) == 1) {
                        default_value = true;
                    } else {
                        default_value = false;
                    }
                }
                p_cursor.close();
            }

        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

        // If there is no row, no cursor or an exception, the caller's default comes back, so a
        // stored value cannot be told apart from a failure.
        return default_value;
    }

    /**
     * Puts a boolean in a key-value-pair of the SharedPreferences object.
     *
     * @param context the context
     * @param id the identifier of the boolean
     * @param value the value
     */
    public static void putConfigBoolean(Context context, String id, boolean value) {

        try {

            // store value in content provider
            ContentValues cv = new ContentValues();
            cv.put("name", id);
            cv.put("type", "boolean");
            // The "type" tag must match the tag used when reading, here "boolean".
            cv.put("value", value);
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), cv);
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

    }

    /**
     * Returns a long stored in a key-value-pair of the SharedPreferences object.
     *
     * @param context the context
     * @param id the identifier of the long
     * @param default_value the default value
     * @return the value of the long
     */
    public static long getConfigLong(Context context, String id, long default_value) {

        try {

            // load from content provider
            ContentResolver cr = context.getContentResolver();
            Uri p_uri = Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences");
            String[] projection = new String[] { id, "long", String.valueOf(default_value) };
            Cursor p_cursor = cr.query(p_uri, projection, null, null, null);
            if (p_cursor != null) {
                if (p_cursor.moveToNext()) {
                    default_value = p_cursor.getLong(p_cursor.getColumnIndex("value"));
                }
                p_cursor.close();
            }
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

        return default_value;
    }

    /**
     * Puts a long in a key-value-pair of the SharedPreferences object.
     */
    public static void putConfigLong(Context context, String id, long value) {

        try {
            // store value in content provider
            ContentValues cv = new ContentValues();
            cv.put("name", id);
            cv.put("type", "long");
            cv.put("value", value);
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), cv);
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

    }

    /**
     * Increases a long stored in a key-value-pair of the SharedPreferences object and returns the value before the increase. If the id is not defined yet, the default value is increased.
     */
    public static long increaseConfigLong(Context context, String id, long default_value, long increase) {

        try {
            // The read and the write are two separate provider calls. For example, stored 5 and
            // increase 1 stores 6 and returns 5; an unset key with default 0 stores 1 and returns
            // 0.
            long current_value = getConfigLong(context, id, default_value);
            putConfigLong(context, id, current_value + increase);
            return current_value;
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);

            return -1;
        }

    }

    /**
     * Returns a String stored in a key-value-pair of the SharedPreferences object.
     */
    public static String getConfigString(Context context, String id, String default_value) {

        try {

            // load from content provider
            ContentResolver cr = context.getContentResolver();
            Uri p_uri = Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences");
            // default_value may be null. loadServerConfigFromLocalStorage relies on null coming
            // back when the key was never stored.
            String[] projection = new String[] { id, "string", default_value };
            Cursor p_cursor = cr.query(p_uri, projection, null, null, null);
            if (p_cursor != null) {
                if (p_cursor.moveToNext()) {
                    default_value = p_cursor.getString(p_cursor.getColumnIndex("value"));
                }
                p_cursor.close();
            }
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

        return default_value;
    }

    /**
     * Puts a string in a key-value-pair of the SharedPreferences object.
     */
    public static void putConfigString(Context context, String id, String value) {

        try {
            // store value in content provider
            ContentValues cv = new ContentValues();
            cv.put("name", id);
            cv.put("type", "string");
            cv.put("value", value);
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), cv);
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }

    }

    /**
     * Deletes all project specific setting data.
     */
    public static void deleteAllProjectSettings(Context context) {

        // deletePopupFiles must run first because it reads ID_SP_PROJECT_ID, which is removed
        // below. The popup loop also runs before the project keys are deleted.
        try {
            // delete all popup related files
            deletePopupFiles(context);

            // delete popup specific key-value pairs
            try {
                // The inner try means a failure while reading popups still lets the project keys
                // below be deleted.
                Config_Project cp = new Config_Project(context);
                for(int i = 0; i < cp.popups.length(); i++) {
                    long current_popup_id = cp.popups.getJSONObject(i).getInt("id");
                    // The key is built by concatenating the popup id. For example, id 12 gives
                    // ID_SP_POPUP_SOURCE_CODE12.
                    context.getContentResolver().delete(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), null, new String[] {Config_App.ID_SP_POPUP_SOURCE_CODE + "" + current_popup_id});
                    context.getContentResolver().delete(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), null, new String[] {Config_App.ID_SP_COUNT_POPUP_ANSWERED_WITH_ID + "" + current_popup_id});
                }
            } catch (Exception je) {
                je.printStackTrace();
                ErrorManager.log(context, "Undefined Error", je);
            }

            // delete project specific key-value pairs
            context.getContentResolver().delete(Uri.parse("content://com.sybero.insights.contentprovider.sharedpreferences"), null, new String[]{
                    Config_App.ID_SP_PROJECT_ID,
                    Config_App.ID_SP_PARTICIPANT_ID,
                    Config_App.ID_SP_PROJECT_TERMS_ACCEPTED,
                    Config_App.ID_SP_PROJECT_PERMISSIONS_GRANTED,
                    Config_App.ID_SP_PROJECT_CONFIG_FILE,
                    Config_App.ID_SP_DATA_COLLECTION_RUNNING,
                    Config_App.ID_SP_CALLS_HIGHEST_PROCESSED_ID,
                    Config_App.ID_SP_CONTACTS_HIGHEST_PROCESSED_ID,
                    Config_App.ID_SP_SMS_HIGHEST_PROCESSED_ID,
                    Config_App.ID_SP_APP_USAGE_STATISTICS_LAST_MONTH_DAY_HOUR_OR_MINUTE,
                    Config_App.ID_SP_POPUP_ACTIVE,
                    Config_App.ID_SP_POPUP_LAST_ACTION_TS,
                    Config_App.ID_SP_COUNT_RECORDED_APP_SESSIONS,
                    Config_App.ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_ANDROID,
                    Config_App.ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_INSIGHTS,
                    Config_App.ID_SP_COUNT_RECORDED_BATTERY_STATUS,
                    Config_App.ID_SP_COUNT_RECORDED_CALLS,
                    Config_App.ID_SP_COUNT_RECORDED_CONTACTS,
                    Config_App.ID_SP_COUNT_RECORDED_DEVICE_INFORMATION,
                    Config_App.ID_SP_COUNT_RECORDED_ERRORS,
                    Config_App.ID_SP_COUNT_RECORDED_INSTALLED_APPS,
                    Config_App.ID_SP_COUNT_RECORDED_LOCATIONS,
                    Config_App.ID_SP_COUNT_RECORDED_NETWORK_TRAFFIC,
                    Config_App.ID_SP_COUNT_RECORDED_PHONE_ACTIONS,
                    Config_App.ID_SP_COUNT_RECORDED_POPUPS,
                    Config_App.ID_SP_COUNT_RECORDED_RINGTONE_SETTINGS,
                    Config_App.ID_SP_COUNT_RECORDED_SMS,
                    Config_App.ID_SP_COUNT_RECORDED_USER_SESSIONS,
                    Config_App.ID_SP_OUTPUT_INFORMATION_TO_LOGCAT,
                    Config_App.ID_SP_OUTPUT_ERROR_TO_LOGCAT,
                    Config_App.ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE,
                    Config_App.ID_SP_OUTPUT_ERROR_TO_APP_DEBUG_CONSOLE
            });
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();
            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }
    }

    /**
     * Delete all popups related files.
     */
    public static void deletePopupFiles(Context context) {
        try {
            // -1 means no project id is stored, and then no folder is deleted.
            long project_id = getConfigLong(context.getApplicationContext(), Config_App.ID_SP_PROJECT_ID, -1);
            if (project_id != -1) {
                File dir_base = context.getApplicationContext().getExternalCacheDir();
                // Popup files sit in a folder named after the project id, for example <external
                // cache>/42 for project 42.
                File dir = new File(dir_base, "" + project_id);
                Functions.deleteFolderAndContent(context, dir);
            }
        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);
        }
    }

    /**
     * Loads the Insights server configuration from the local storage and sets all values as referenced in Config_App.
     *
     * @return true on success and false otherwise.
     */
    public static boolean loadServerConfigFromLocalStorage(Context context) {

        // load server base URLs from local storage
        String server_base_urls_json_string = getConfigString(context, Config_App.ID_SP_SERVER_BASE_URLS, null);
        // null means the configuration was never saved locally.
        if (server_base_urls_json_string != null) {
            try {
                // The field is replaced only after a successful parse. On a JSONException the
                // previous server_base_urls stays in place.
                Config_App.server_base_urls = new JSONObject(server_base_urls_json_string);
                return true;
            } catch(JSONException e) {
                // output message to log
                e.printStackTrace();

                // write exception into log file
                ErrorManager.log(context, "JSON Error", e);

                return false;
            }
        } else {

            return false;
        }
    }

    /**
     * This function loads an updated version of the Insights server configuration from one of two main servers, picked at random.
     *
     * @return false if there is no internet connection, true otherwise.
     */
    public static boolean loadServerConfigFromMainServer(final Context context) {

        // The return value only means a load was started or is already running. The response
        // arrives later in the handler. false is returned only when there is no connection.
        try {

            // skip if the configuration is already being loaded from the main server
            if (is_loading_main_server_config == true) {
                return true;
            }

            // set flag to currently loading data
            is_loading_main_server_config = true;

            // if there is no usable internet connection, don't load now
            if (MyHttpRequest.getInternetConnectionType(context) == MyHttpRequest.TYPE_NOT_CONNECTED) {
                // The flag is reset before returning, otherwise later calls would return early
                // without loading.
                is_loading_main_server_config = false;
                return false;
            }

            // use one of the main servers
            String main_server_base_url = null;
            String main_server_server_config_path = null;
            Random r = new Random();
            // nextInt(2) yields 0 or 1, so each server is chosen about half the time.
            int url_index = r.nextInt(2);
            if (url_index == 0) {
                main_server_base_url = main_server_base_url_1;
                main_server_server_config_path = main_server_server_config_path_1;
            } else {
                main_server_base_url = main_server_base_url_2;
                main_server_server_config_path = main_server_server_config_path_2;
            }

            // create request for the server configuration
            MyHttpRequest request_secure = new MyHttpRequest(context, new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    try {

                        // get response body
                        byte[] result = (byte[]) msg.obj;

                        // An empty body leaves both the in-memory configuration and the stored
                        // copy unchanged.
                        if (result.length > 0) {
                            String server_base_urls_json_string = new String(result, Charset.forName("UTF-8"));
                            // The body is parsed before it is saved, so a response that does not
                            // parse is never written to local storage.
                            Config_App.server_base_urls = new JSONObject(server_base_urls_json_string);

                            // save updated server configuration to local storage
                            putConfigString(context, Config_App.ID_SP_SERVER_BASE_URLS, server_base_urls_json_string);

                            // reset flag to show that loading configuration from main server has stopped
                            is_loading_main_server_config = false;
                        } else {

                            // reset flag to show that loading configuration from main server has stopped
                            is_loading_main_server_config = false;
                        }
                    } catch(JSONException e) {
                        // output message to log
                        e.printStackTrace();

                        // write exception into log file
                        ErrorManager.log(context, "JSON Error", e);

                        // reset flag to show that loading configuration from main server has stopped
                        is_loading_main_server_config = false;
                    }
                }

            });

            // execute request (asynchronously)
            request_secure.execute(new String[] {
                    main_server_base_url,
                    main_server_base_url + "/" + main_server_server_config_path,
                    ""
            });

        } catch (Exception e) {
            // output message to log
            e.printStackTrace();

            // write exception into log file
            ErrorManager.log(context, "Undefined Error", e);

            // reset flag to show that loading configuration from main server has stopped
            is_loading_main_server_config = false;

        }

        return true;
    }

}

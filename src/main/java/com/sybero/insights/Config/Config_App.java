/*
 * App-wide constants: notification ids, the per-language asset folders for the web view, backend
 * paths, and the key names that Config_Functions passes to its shared-preferences content
 * provider. The two non-final static fields, WEB_VIEW_BASE_DIRECTORY and server_base_urls, are
 * shared state. Config_Functions fills server_base_urls from stored JSON or from the main-server
 * response, and it stays null until one of these succeeds. Project keys are removed together by
 * Config_Functions.deleteAllProjectSettings.
 */
package com.sybero.insights.Config;

import org.json.JSONObject;

public class Config_App {

    // int identifiers
    public static final int NOTIFICATION_ID_INSIGHTS_SERVICE = 1;
    /**
     * Keep notification ids distinct, since Android replaces a shown notification when a new one
     * is posted with the same id.
     */
    public static final int NOTIFICATION_ID_TMP = 3;

    // intent identifiers
    public static final String CLOSE_ACTIVITY_IMMEDIATELY_AFTER_START = "close_activity_immediately_after_start";

    // WebView base states
    public static String WEB_VIEW_BASE_DIRECTORY = "file:///android_asset/html5-app-en/";
    /**
     * Each folder ends with a slash so that file names can be appended directly.
     * WEB_VIEW_BASE_DIRECTORY above is not final and starts equal to the English folder.
     */
    public static final String WEB_VIEW_BASE_DIRECTORY_EN = "file:///android_asset/html5-app-en/";
    public static final String WEB_VIEW_BASE_DIRECTORY_DE = "file:///android_asset/html5-app-de/";
    public static final String WEB_VIEW_BASE_DIRECTORY_NL = "file:///android_asset/html5-app-nl/";

    // relative paths to backend server files
    public static final String SERVER_BACKEND_JOIN_PROJECT_RELATIVE_PATH = "app_server_interface/join_project.php";
    public static final String SERVER_BACKEND_SYNCHRONIZE_DATA_RELATIVE_PATH = "app_server_interface/synchronize_data.php";

    // server configuration, loaded from the main server or from the local storage.
    // these settings are not project related but app related such as server addresses.
    public static JSONObject server_base_urls;

    // save identifiers of key-value pairs in SharedPreferences
    public static final String ID_SP_SERVER_BASE_URLS = "ID_SP_SERVER_BASE_URLS";
    /**
     * Unlike the project terms flag, this key is missing from the deleteAllProjectSettings list,
     * so app terms acceptance survives leaving a project.
     */
    public static final String ID_SP_APP_TERMS_ACCEPTED = "ID_SP_APP_TERMS_ACCEPTED";
    public static final String ID_SP_PROJECT_CONFIG_FILE = "ID_SP_PROJECT_CONFIG_FILE";
    /**
     * Read with default -1, which deletePopupFiles treats as "no project". Otherwise the id is the
     * name of the external-cache subfolder holding popup files, so delete popup files before this
     * key.
     */
    public static final String ID_SP_PROJECT_ID = "ID_SP_PROJECT_ID";
    public static final String ID_SP_PROJECT_TERMS_ACCEPTED = "ID_SP_PROJECT_TERMS_ACCEPTED";
    public static final String ID_SP_PROJECT_PERMISSIONS_GRANTED = "ID_SP_PROJECT_PERMISSIONS_GRANTED";
    public static final String ID_SP_PARTICIPANT_ID = "ID_SP_PARTICIPANT_ID";
    /**
     * These three progress markers are deleted with the project settings, so a new project starts
     * scanning from the default again.
     */
    public static final String ID_SP_CALLS_HIGHEST_PROCESSED_ID = "ID_SP_CALLS_HIGHEST_PROCESSED_ID";
    public static final String ID_SP_CONTACTS_HIGHEST_PROCESSED_ID = "ID_SP_CONTACTS_HIGHEST_PROCESSED_ID";
    public static final String ID_SP_SMS_HIGHEST_PROCESSED_ID = "ID_SP_SMS_HIGHEST_PROCESSED_ID";
    /**
     * This key and the alive signal counter are not in the deleteAllProjectSettings list, so both
     * persist across projects.
     */
    public static final String ID_SP_MOBILE_INTERNET_SYNCHRONIZATION_ENABLED = "ID_SP_MOBILE_INTERNET_SYNCHRONIZATION_ENABLED";
    public static final String ID_SP_ALIVE_SIGNAL_CONTINUITY_COUNTER = "ID_SP_ALIVE_SIGNAL_CONTINUITY_COUNTER";
    public static final String ID_SP_DATA_COLLECTION_RUNNING = "ID_SP_DATA_COLLECTION_RUNNING";
    public static final String ID_SP_APP_USAGE_STATISTICS_LAST_MONTH_DAY_HOUR_OR_MINUTE = "ID_SP_APP_USAGE_STATISTICS_LAST_MONTH_DAY_HOUR_OR_MINUTE";
    public static final String ID_SP_POPUP_ACTIVE = "ID_SP_POPUP_ACTIVE";
    public static final String ID_SP_POPUP_LAST_ACTION_TS = "ID_SP_POPUP_LAST_ACTION_TS";

    // save configuration of logging data in SharedPreferences
    public static final String ID_SP_OUTPUT_INFORMATION_TO_LOGCAT = "ID_SP_OUTPUT_INFORMATION_TO_LOGCAT";
    /**
     * All four logging switches are in the project deletion list, so they fall back to their read
     * defaults after a project is deleted.
     */
    public static final String ID_SP_OUTPUT_ERROR_TO_LOGCAT = "ID_SP_OUTPUT_ERROR_TO_LOGCAT";
    public static final String ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE = "ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE";
    public static final String ID_SP_OUTPUT_ERROR_TO_APP_DEBUG_CONSOLE = "ID_SP_OUTPUT_ERROR_TO_APP_DEBUG_CONSOLE";

    // counter variables
    public static final String ID_SP_COUNT_RECORDED_SMS = "ID_SP_COUNT_RECORDED_SMS";
    /**
     * Counters are longs. Config_Functions.increaseConfigLong returns the value before adding,
     * e.g. a stored 4 increased by 1 returns 4 and stores 5.
     */
    public static final String ID_SP_COUNT_RECORDED_CALLS = "ID_SP_COUNT_RECORDED_CALLS";
    public static final String ID_SP_COUNT_RECORDED_RINGTONE_SETTINGS ="ID_SP_COUNT_RECORDED_RINGTONE_SETTINGS";
    public static final String ID_SP_COUNT_RECORDED_BATTERY_STATUS = "ID_SP_COUNT_RECORDED_BATTERY_STATUS";
    public static final String ID_SP_COUNT_RECORDED_INSTALLED_APPS = "ID_SP_COUNT_RECORDED_INSTALLED_APPS";
    public static final String ID_SP_COUNT_RECORDED_LOCATIONS = "ID_SP_COUNT_RECORDED_LOCATIONS";
    public static final String ID_SP_COUNT_RECORDED_CONTACTS = "ID_SP_COUNT_RECORDED_CONTACTS";
    public static final String ID_SP_COUNT_RECORDED_NETWORK_TRAFFIC = "ID_SP_COUNT_RECORDED_NETWORK_TRAFFIC";
    public static final String ID_SP_COUNT_RECORDED_DEVICE_INFORMATION = "ID_SP_COUNT_RECORDED_DEVICE_INFORMATION";
    public static final String ID_SP_COUNT_RECORDED_PHONE_ACTIONS = "ID_SP_COUNT_RECORDED_PHONE_ACTIONS";
    /**
     * The stored key is the string value, which differs from the constant name. Renaming the
     * constant is harmless, but changing the string orphans existing counts.
     */
    public static final String ID_SP_COUNT_RECORDED_APP_SESSIONS = "ID_SP_COUNT_RECORDED_APP_USAGE_SESSIONS";
    public static final String ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_ANDROID = "ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_ANDROID";
    public static final String ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_INSIGHTS = "ID_SP_COUNT_RECORDED_APP_USAGE_STATISTICS_INSIGHTS";
    public static final String ID_SP_COUNT_RECORDED_POPUPS = "ID_SP_COUNT_RECORDED_POPUPS";
    public static final String ID_SP_COUNT_RECORDED_ERRORS = "ID_SP_COUNT_RECORDED_ERRORS";
    public static final String ID_SP_COUNT_RECORDED_USER_SESSIONS = "ID_SP_COUNT_RECORDED_USER_SESSIONS";
    /**
     * For popup id 7 the key is ID_SP_COUNT_POPUP_ANSWERED_WITH_ID7. deleteAllProjectSettings
     * removes these per id from the project config's popups, so entries for popups no longer in
     * that config are not deleted.
     */
    public static final String ID_SP_COUNT_POPUP_ANSWERED_WITH_ID = "ID_SP_COUNT_POPUP_ANSWERED_WITH_ID"; // this identifier is dynamic as it has the pattern ID_SP_COUNT_POPUP_ANSWERED_WITH_ID<id> where id is the popup id.

    // dynamic popup identifiers
    public static final String ID_SP_POPUP_SOURCE_CODE = "ID_SP_POPUP_SOURCE_CODE"; // this identifier is dynamic as it has the pattern ID_SP_POPUP_SOURCE_CODE<id> where id is the popup id.

    // identifier of the setting to always trust the SSL certificate.
    public static final String ID_SP_ALWAYS_TRUST_SSL_CERTIFICATE = "ID_SP_ALWAYS_TRUST_CERTIFICATE";

}

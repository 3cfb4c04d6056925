/*
 * Reads whole tables of recorded data back through the app's content provider and returns each one
 * as a JSON array, with one static method per table. Every method follows the same path: it builds
 * a content URI whose last segment names a feedback table, queries it, and passes the cursor to
 * Functions.cursorToJSONArray. If the query or the conversion throws, the exception is printed and
 * logged, and the method returns the empty JSONArray it created first. The methods share no state
 * and can be called in any order; Activity_SurveyCoder_JavascriptInterface.getRecordedData picks
 * one from a data type string.
 */
package com.sybero.insights.Feedback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Functions;

import org.json.JSONArray;

/**
 * Has no fields and only static methods, so callers use it without creating an instance.
 */
public class FeedbackData_Loader {

    /**
     * Returns all rows of the feedback_app_sessions table, or an empty array if the query or the
     * conversion fails.
     */
    public static JSONArray getAppSessions(Context context){
        // Starts as an empty array so that a failed query still returns a usable value.
        JSONArray feedback_elements = new JSONArray();

        try{
            // A projection holding only "*" asks for every column. The null selection, selection
            // arguments and sort order mean all rows come back in the provider's own order, and
            // the last null is the cancellation signal.
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_app_sessions"), new String[] {"*"}, null, null, null, null);
            // Replaces the default only if the conversion returns normally. A throw here keeps the
            // empty array.
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            // Logs every failure under the same "Undefined Error" label, whatever went wrong.
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Same pattern as getAppSessions, applied to the feedback_app_usage_statistics_android table.
     */
    public static JSONArray getAppUsageStatisticsAndroid(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_app_usage_statistics_android"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Same pattern, applied to feedback_app_usage_statistics_insights, which is a separate table
     * from the android usage statistics read above.
     */
    public static JSONArray getAppUsageStatisticsInsights(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_app_usage_statistics_insights"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_battery_status, or an empty array on any exception.
     */
    public static JSONArray getBatteryStatus(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_battery_status"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_calls. No selection is made here, so any limiting of rows has
     * to happen in the provider or in the caller.
     */
    public static JSONArray getCalls(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_calls"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_contacts, or an empty array on any exception.
     */
    public static JSONArray getContacts(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_contacts"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_installed_apps, or an empty array on any exception.
     */
    public static JSONArray getInstalledApps(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_installed_apps"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_locations, or an empty array on any exception.
     */
    public static JSONArray getLocations(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_locations"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_network_traffic, or an empty array on any exception.
     */
    public static JSONArray getNetworkTraffic(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_network_traffic"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_phone_actions, or an empty array on any exception.
     */
    public static JSONArray getPhoneActions(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_phone_actions"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_ringtone_settings, or an empty array on any exception.
     */
    public static JSONArray getRingtoneSettings(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_ringtone_settings"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_sms, or an empty array on any exception.
     */
    public static JSONArray getSMS(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_sms"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

    /**
     * Returns every row of feedback_user_sessions; it is the last of the table readers that
     * getRecordedData can dispatch to.
     */
    public static JSONArray getUserSessions(Context context){
        JSONArray feedback_elements = new JSONArray();

        try{
            Cursor cursor= context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_user_sessions"), new String[] {"*"}, null, null, null, null);
            feedback_elements = Functions.cursorToJSONArray(context, cursor);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }

        return feedback_elements;
    }

}

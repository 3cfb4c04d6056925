/*
 * Reads and writes the popup schedule and popup result tables through the app's content provider,
 * addressing each by a content URI. A schedule row starts enabled and unprocessed.
 * findPendingPopups returns it once its time has passed, and
 * removePopupFromScheduleUntilDateThreshold later marks it processed; none of these methods
 * deletes rows. Result rows hold a popup's answer list with its timestamp. Every method logs
 * exceptions and returns an empty or default result instead of throwing.
 */
package com.sybero.insights.Popups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Functions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Popups_SaverLoader {
    /**
     * processed 0 and enabled 1 make the row count as due in findPendingPopups as soon as
     * scheduled_ts is not later than the current time.
     */
    public static void insertDateForPopupIntoSchedule(Context context,String type,long popup_id,long scheduled_ts) {
        try {
            //create and fill the schedule entry
            ContentValues newRequest = new ContentValues();
            newRequest.put("type",type);
            newRequest.put("popup_id",popup_id);
            newRequest.put("scheduled_ts",scheduled_ts);
            newRequest.put("processed",0);
            newRequest.put("enabled",1);

            //inserting the entry into the schedule
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_schedule"), newRequest);
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }
    }

    /**
     * Rows are ordered by popup_id, so repeats sit next to each other and comparing with the
     * previous id drops duplicates; e.g. rows 3, 3, 7 give [3, 7]. prev_popup_id starts at -1, so
     * the first row is kept unless its id is -1.
     */
    public static long[] findPendingPopups(Context context) {
        long[] popups = new long[]{};

        try {
            long currentTS = System.currentTimeMillis();

            ArrayList<Long> arr = new ArrayList<Long>();
            long prev_popup_id = -1;

            //query
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_schedule"), new String[]{"id","popup_id","scheduled_ts"}, "scheduled_ts<=? AND enabled=1 AND processed=0",new String[]{String.valueOf(currentTS)}, "popup_id");

            // A null cursor leaves the list empty, giving an empty array rather than null.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        long popup_id = cursor.getLong(cursor.getColumnIndex("popup_id"));
                        if (popup_id != prev_popup_id) arr.add(popup_id);
                        prev_popup_id = popup_id;
                    }
                    catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Database Query Error",e); }
                }
                cursor.close();
            }

            popups = new long[arr.size()];
            for (int i=0;i<arr.size();i++) popups[i] = arr.get(i);
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return popups;
    }


    /**
     * Only rows scheduled strictly before processed_until are marked. Disabled rows are marked
     * too, since enabled is not in the filter. Rows already processed are left unchanged.
     */
    public static void removePopupFromScheduleUntilDateThreshold(Context context,long popup_id,long processed_until) {
        try {
            //mark all unprocessed entries of the popup scheduled before the threshold as processed
            ContentValues c = new ContentValues();
            c.put("processed",1);
            context.getContentResolver().update(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_schedule"), c, "popup_id=? AND scheduled_ts<? AND processed=?", new String[]{String.valueOf(popup_id),String.valueOf(processed_until),String.valueOf(0)});
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }
    }

    /**
     * Returns every row for the popup, processed and disabled ones included, with the earliest
     * scheduled_ts first.
     */
    public static JSONArray getPopupSchedule(Context context, long popup_id) {
        JSONArray a = new JSONArray();
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_schedule"), new String[]{"id", "popup_id", "enabled", "processed", "scheduled_ts"}, "popup_id=?", new String[]{String.valueOf(popup_id)}, "scheduled_ts");
            a = Functions.cursorToJSONArray(context, cursor);
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return a;
    }




    //this method is responsible for saving a popups result
    public static void savePopupResult(Context context,JSONObject data) {
        // popup_id, answer_list and ts are required; an experiment's record lacks the questionnaire keys, which take their defaults.
        try {
            //create and fill the result row
            ContentValues insertValues = new ContentValues();
            insertValues.put("popup_id",data.getLong("popup_id"));
            // For absent keys optLong gives 0 and optString gives "", so a row without
            // questionnaire data stores zeros and an empty group name.
            insertValues.put("processing_status",data.optLong("processing_status"));
            insertValues.put("page_number_on_saving",data.optLong("page_number_on_saving"));
            insertValues.put("group_name",data.optString("group_name"));
            insertValues.put("completion",data.optLong("completion"));
            // getLong and getString throw when a required key is missing, so no row is inserted
            // and the error is only logged.
            insertValues.put("answer_list",data.getString("answer_list"));
            insertValues.put("ts",data.getLong("ts"));

            //inserting row
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_results"), insertValues);
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }
    }

    /**
     * No sort order is passed, so row order is left to the provider; only id, answer_list and ts
     * are returned.
     */
    public static JSONArray loadPopupResults(Context context, long popup_id) {
        JSONArray a = new JSONArray();
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_results"), new String[]{"id","answer_list","ts"},"popup_id=?",new String[]{String.valueOf(popup_id)},null);
            a = Functions.cursorToJSONArray(context, cursor);
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return a;
    }
}

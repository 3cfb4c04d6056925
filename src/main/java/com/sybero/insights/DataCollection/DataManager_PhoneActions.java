/*
 * Turns one phone action into a JSON record of type phone_action in the data buffer, then counts
 * it in a stored counter. When feedback is enabled, it also adds a row to the
 * feedback_phone_actions table. Both rows carry the same timestamp. Any failure is printed and
 * logged, and the caller never sees an exception.
 */
package com.sybero.insights.DataCollection;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Debug.ErrorManager;

import org.json.JSONObject;

/**
 * Records phone actions such as device_start as collected data, and as feedback data when the
 * project enables feedback.
 */
public class DataManager_PhoneActions {

    private Context context;
    private boolean feedback_enabled;

    public DataManager_PhoneActions(Context context, boolean feedback_enabled) {
        this.context = context;
        this.feedback_enabled = feedback_enabled;
    }

    public void processPhoneAction(String action, String details) {
        try {
            // One timestamp is taken so that the buffered record and the feedback row match.
            long ts = System.currentTimeMillis();

            JSONObject data = new JSONObject();
            data.put("record_type", "phone_action");
            data.put("action", action);
            data.put("details", details);
            data.put("ts", ts);
            CollectedData_SaverLoader.saveData(context, data.toString());
            // After one device_start, DataCollectionTest expects this counter to read 1.
            Config_Functions.increaseConfigLong(context, "ID_SP_COUNT_RECORDED_PHONE_ACTIONS", 0, 1);

            // The feedback row is written only after the buffered record, so a failure there
            // leaves the record already saved.
            if (feedback_enabled) {
                ContentValues values = new ContentValues();
                values.put("ts", ts);
                values.put("action", action);
                values.put("details", details);
                context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_phone_actions"), values);
            }

            ErrorManager.i("Phone Actions", "Phone action recorded: " + action);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Data Collection Error", e);
        }
    }
}

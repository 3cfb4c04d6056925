package com.sybero.insights.DataCollection;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Keeps collected records in the data_buffer table until DataSynchronization sends them.
 */
public class CollectedData_SaverLoader {

    //this method stores one record (a JSON string) in the data buffer
    //ErrorManager.log calls it, so failures are only printed and never logged through ErrorManager
    public static void saveData(Context context, String data) {
        try {
            ContentValues values = new ContentValues();
            values.put("data", data);
            context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.db/data_buffer"), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

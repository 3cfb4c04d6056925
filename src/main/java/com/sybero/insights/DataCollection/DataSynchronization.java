/*
 * Reads every row of data_buffer in id order and posts them as JSON, with the project and
 * participant codes, to the project's server. When the answer has status "ok", it deletes the rows
 * up to the highest id it sent. The request runs in the background, so synchronize returns before
 * the answer comes; the answer is handled on the main looper. The static last_synchronization_ts
 * is shared with Service_DataCollection, which uses it to decide when to call synchronize again.
 */
package com.sybero.insights.DataCollection;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.ServerConnection.MyHttpRequest;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the records of the data buffer to the project's server. The records that were sent leave
 * the buffer once the server answers with status ok.
 */
public class DataSynchronization {

    // time of the last synchronization, read by Service_DataCollection
    public static long last_synchronization_ts = 0;

    private Context context;
    private Config_Project config_project;

    public DataSynchronization(Context context, Config_Project config_project) {
        this.context = context;
        this.config_project = config_project;
    }

    public void synchronize() {
        try {
            // With no connection, the method returns before the timestamp is set, so the next
            // service start tries again.
            if (MyHttpRequest.getInternetConnectionType(context) == MyHttpRequest.TYPE_NOT_CONNECTED) return;
            // The timestamp is set before the buffer is read, so an empty buffer also counts as a
            // synchronization.
            last_synchronization_ts = System.currentTimeMillis();

            // the project's server, picked by the first four characters of the project code as ProjectLoader does
            if (Config_App.server_base_urls == null) Config_Functions.loadServerConfigFromLocalStorage(context);
            // For example, project code "DEMO2026" gives the key "DEMO". A code shorter than four
            // characters, or a missing key, throws, and the outer catch logs it.
            String base_url = Config_App.server_base_urls.getString(config_project.project_code.substring(0, 4));

            // collect the buffered records
            JSONArray records = new JSONArray();
            long last_record_id = -1;
            // The rows are sorted by id, so last_record_id ends as the highest id that was sent.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.sybero.insights.contentprovider.db/data_buffer"), new String[]{"id", "data"}, null, null, "id");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    records.put(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
                    last_record_id = cursor.getLong(cursor.getColumnIndex("id"));
                }
                cursor.close();
            }
            // With nothing buffered, no request is made.
            if (records.length() == 0) return;

            JSONObject params = new JSONObject();
            params.put("project_code", config_project.project_code);
            params.put("participant_code", config_project.participant_code);
            params.put("data", records);

            // Only rows up to this id are deleted later. If rows 1 to 5 were sent and row 6
            // arrives while the request runs, row 6 stays for the next synchronization.
            final long sent_until_id = last_record_id;
            MyHttpRequest request = new MyHttpRequest(context, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // An answer that isn't JSON, or has no status, throws and is logged, and
                        // every row stays in the buffer.
                        JSONObject answer = new JSONObject(new String((byte[]) msg.obj, Charset.forName("UTF-8")));
                        if (answer.getString("status").equals("ok")) {
                            context.getContentResolver().delete(Uri.parse("content://com.sybero.insights.contentprovider.db/data_buffer"), "id<=?", new String[]{String.valueOf(sent_until_id)});
                            ErrorManager.i("Data Synchronization", "Data synchronized");
                        } else {
                            ErrorManager.e("Data Synchronization", "Server refused the data");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorManager.log(context, "Data Synchronization Error", e);
                    }
                }
            });
            // The base URL is passed along with the full synchronization URL and the request body.
            request.execute(base_url, base_url + Config_App.SERVER_BACKEND_SYNCHRONIZE_DATA_RELATIVE_PATH, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Data Synchronization Error", e);
        }
    }
}

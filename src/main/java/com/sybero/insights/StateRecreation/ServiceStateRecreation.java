/*
 * This is the shared restart step that all four broadcast receivers in this package call. It reads
 * the stored data collection flag and starts the data collection service only when that flag is
 * true.
 */
package com.sybero.insights.StateRecreation;

import android.content.Context;

import com.sybero.insights.Application_Insights;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Debug.ErrorManager;

public class ServiceStateRecreation {

    public static void restoreAppState(Context c) {
        try {
            // A missing flag counts as not running.
            boolean data_collection_running = Config_Functions.getConfigBoolean(c, "ID_SP_DATA_COLLECTION_RUNNING", false);

            // only restart the app if it was running beforehand
            if (data_collection_running)
                Application_Insights.startDataCollectionService(c);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(c, "Undefined Error", e);
        }
    }
}

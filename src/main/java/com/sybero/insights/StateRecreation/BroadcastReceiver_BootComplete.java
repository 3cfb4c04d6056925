/*
 * After the device boots, this reloads settings and restores the data collection service through
 * ServiceStateRecreation.restoreAppState. If the stored running flag is set, it also records a
 * "device_start" phone action and schedules the 15-minute repeating alarms, because alarms
 * registered with AlarmManager are cleared by a reboot.
 */
package com.sybero.insights.StateRecreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.DataCollection.DataManager_PhoneActions;
import com.sybero.insights.Debug.ErrorManager;

public class BroadcastReceiver_BootComplete extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // refresh preferences, if they've changed
            ErrorManager.refreshSettings(context);

            ErrorManager.i("Broadcast Receiver", "Boot Complete");

            ServiceStateRecreation.restoreAppState(context);

            // when the device is started while recording data, log a device start phone action
            boolean running = Config_Functions.getConfigBoolean(context, "ID_SP_DATA_COLLECTION_RUNNING", false);
            if (running) {
                Config_Project config_project = new Config_Project(context);

                DataManager_PhoneActions phone_actions = new DataManager_PhoneActions(context, config_project.feedback_enabled);
                phone_actions.processPhoneAction("device_start", "");
            }


            // when the boot receiver is triggered, set up the repeating alarms
            if (running) {
                // startRepeatingAlarms first cancels any alarm with the same PendingIntent, so
                // repeated boots do not stack alarms.
                InsightsAlarmManager alarmManager = new InsightsAlarmManager(context);
                alarmManager.startRepeatingAlarms();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }
}

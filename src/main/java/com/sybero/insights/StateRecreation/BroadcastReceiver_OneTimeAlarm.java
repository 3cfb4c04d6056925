/*
 * Receives the single alarm that InsightsAlarmManager.setOneTimeAlarm schedules about 15 seconds
 * ahead, reloads settings, logs the event and restarts data collection through
 * ServiceStateRecreation.restoreAppState if it was flagged as running.
 */
package com.sybero.insights.StateRecreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybero.insights.Debug.ErrorManager;

public class BroadcastReceiver_OneTimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // refresh preferences, if they've changed
            ErrorManager.refreshSettings(context);

            ErrorManager.i("Broadcast Receiver", "One-Time-Alarm Received");

            ServiceStateRecreation.restoreAppState(context);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }
}

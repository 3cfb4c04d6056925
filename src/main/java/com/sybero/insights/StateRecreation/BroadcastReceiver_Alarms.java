/*
 * Receives the inexact 15-minute repeating alarm scheduled by
 * InsightsAlarmManager.startRepeatingAlarms and calls ServiceStateRecreation.restoreAppState,
 * which restarts data collection only if it was flagged as running.
 */
package com.sybero.insights.StateRecreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybero.insights.Debug.ErrorManager;

public class BroadcastReceiver_Alarms extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            // refresh preferences, if they've changed
            ErrorManager.refreshSettings(c);

            ErrorManager.i("Broadcast Receiver", "Alarm Received");

            ServiceStateRecreation.restoreAppState(c);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(c, "Undefined Error", e);
        }
    }
}

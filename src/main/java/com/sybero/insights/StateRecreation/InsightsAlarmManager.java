package com.sybero.insights.StateRecreation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sybero.insights.Debug.ErrorManager;

/**
 * Wraps the Alarm Manager calls; every PendingIntent here uses request code 3, and the receiver
 * class alone tells the repeating and one-time alarms apart.
 */
public class InsightsAlarmManager {

    Context context;

    public InsightsAlarmManager(Context context) {
        this.context = context;
    }


    //-------------------------------------------------------------------------------------
    // Manages repeating alarms which wake up the device
    //------------------------------------------------------------------------------------
    /**
     * Sets an inexact repeating alarm with a 15 minute interval which triggers BroadcastReceiver_Alarms
     */
    public void startRepeatingAlarms() {
        // Trigger time 0 on the elapsed-realtime clock is already past, so the first alarm fires
        // at once or at the next batch; the interval is 15 × 60 × 1000 = 900000 ms.
        try {
            // remove old alarms, so we don't pile them up
            stopRepeatingAlarms();

            // get access to alarm service
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // create intent which points to our broadcast receiver
            Intent ourIntent = new Intent(context, BroadcastReceiver_Alarms.class);

            // create broadcast as pending intent, so it'll be executed on time
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, ourIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // inexact repeating interval of 15 minutes to save battery
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    0,
                    900000L,
                    pendingIntent);

            // user output
            ErrorManager.i("Data Collection", "Repeating Alarms set");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Data Collection Error", e);
        }
    }

    public void stopRepeatingAlarms() {
        try {
            // get access to alarm service
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // create intent which points to our broadcast receiver
            Intent ourIntent = new Intent(context, BroadcastReceiver_Alarms.class);

            // cancel all current alarms
            // note that we use the broadcast intent, as we link our intent to the receiver
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, ourIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancel matches by request code and component, not extras, so this removes the alarm
            // set by startRepeatingAlarms but never the one-time alarm.
            manager.cancel(pendingIntent);

            // user output
            ErrorManager.i("Data Collection", "Repeating Alarms deleted");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Data Collection Error", e);
        }
    }

    /**
     * Sets alarm to go off after 15 seconds, once
     */
    public void setOneTimeAlarm() {
        // The trigger is wall-clock time plus 15000 ms (15 s), so changing the device clock shifts
        // it; setting it again replaces the pending one.
        try {
            // get access to alarm service
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // create intent which points to our broadcast receiver
            Intent ourIntent = new Intent(context, BroadcastReceiver_OneTimeAlarm.class);

            // create alarm intent as pending intent, so it'll be executed on time
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, ourIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // point in time at which this intent should trigger
            long time_till_alarm_should_go_off = System.currentTimeMillis() + 15000;

            // set alarm
            // note that we use the precise RTC_WAKEUP timer, as we want the alarm to go off after 15s
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Before KitKat, set() is already exact; later versions may batch it, hence
                // setExact below.
                manager.set(AlarmManager.RTC_WAKEUP, time_till_alarm_should_go_off, pendingIntent);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // setExact can still be deferred in Doze, so from M on the while-idle variant is
                // used instead.
                manager.setExact(AlarmManager.RTC_WAKEUP, time_till_alarm_should_go_off, pendingIntent);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // allow the alarm to run while the device is in low-power idle mode
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time_till_alarm_should_go_off, pendingIntent);
            }

            // user output
            ErrorManager.i("Data Collection", "One-Time-Alarm set");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Data Collection Error", e);
        }
    }
}

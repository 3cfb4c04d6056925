/*
 * Runs in the foreground while data collection is on. Each start command re-runs the same steps.
 * First it records the project's first start time, once only. Then it schedules the repeating
 * alarms again and posts a notification when popups are due. Last, it synchronizes the buffer when
 * the configured time has passed since DataSynchronization.last_synchronization_ts. A static flag,
 * set in onCreate and cleared in onDestroy, tells other code whether the service is running.
 */
package com.sybero.insights.DataCollection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Popups.Activity_PendingPopups;
import com.sybero.insights.Popups.PopupsFlow;
import com.sybero.insights.R;
import com.sybero.insights.StateRecreation.InsightsAlarmManager;

/**
 * The foreground service that runs while data is collected. Each start (from the main screen or
 * from the repeating alarms) notifies about pending popups and synchronizes when it is time.
 */
public class Service_DataCollection extends Service {

    private static boolean running = false;

    //true while the service runs
    public static boolean isCollectingData(Context context) {
        // The context isn't read; the answer is this process's static flag.
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The service is promoted to the foreground on every start command, not only on the
            // first.
            startForeground(Config_App.NOTIFICATION_ID_INSIGHTS_SERVICE, buildNotification("InsightsService", R.string.notification_service_title, R.string.notification_service_text, null));

            Config_Project config_project = new Config_Project(this);
            // The first start time is written only while it is still 0. DataCollectionTest checks
            // that a second start keeps it.
            if (config_project.project_id != -1 && config_project.data_collection_first_start_ts == 0) {
                config_project.changeStartTimestamp(System.currentTimeMillis());
                config_project.saveConfig();
            }

            // In DataCollectionTest, the next scheduled alarm has an interval of 900000 ms and
            // targets BroadcastReceiver_Alarms.
            new InsightsAlarmManager(this).startRepeatingAlarms();

            // tell the participant about popups that are due
            if (PopupsFlow.isPendingPopupAvailable(this) && !PopupsFlow.isAnyPopupActive(this)) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
                PendingIntent popupsIntent = PendingIntent.getActivity(this, 0, new Intent(this, Activity_PendingPopups.class), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(Config_App.NOTIFICATION_ID_TMP, buildNotification("InsightsPopups", R.string.notification_popups_title, R.string.notification_popups_text, popupsIntent));
            }

            // data_synchronization_time is given in seconds, 0 or below means off
            if (config_project.data_synchronization_time > 0 && System.currentTimeMillis() >= DataSynchronization.last_synchronization_ts + config_project.data_synchronization_time * 1000L) {
                new DataSynchronization(this, config_project).synchronize();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(this, "Data Collection Error", e);
        }

        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    private Notification buildNotification(String channel, int title, int text, PendingIntent contentIntent) {
        // Channel ids exist only from Android O on. Older versions use the builder without a
        // channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(getString(title))
                .setContentText(getString(text))
                .setAutoCancel(contentIntent != null);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the superclass call, so isCollectingData reports false from
        // this point on.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

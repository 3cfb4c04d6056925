/*
 * Sets up the app process at launch: it picks a localized web-view asset directory, creates two
 * notification channels on Android O and later, and routes every uncaught exception to its own
 * crash handler. The crash handler logs the error. If the stored ID_SP_DATA_COLLECTION_RUNNING
 * flag is set, it stops Service_DataCollection, asks three activities to close, and schedules a
 * broadcast for five seconds later; then it ends the process. Static helpers start the collection
 * service with a one-second guard against repeats. They also stop it through two confirmation
 * dialogs, and the last step stops the service, clears the same flag and starts a data
 * synchronization.
 */
package com.sybero.insights;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.DataCollection.DataSynchronization;
import com.sybero.insights.DataCollection.Service_DataCollection;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Popups.Activity_PendingPopups;
import com.sybero.insights.Popups.Activity_SurveyCoder;
import com.sybero.insights.StateRecreation.BroadcastReceiver_Alarms;

import java.util.Locale;

public class Application_Insights extends Application {

    /**
     * Wall-clock time in ms of the last start accepted by startDataCollectionService. It is
     * static, so it starts at 0 in each new process and the first call after a launch or crash
     * restart always passes the guard.
     */
    static long lastDataCollectionServiceStart = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Use localized web view assets
        if (Locale.getDefault().getLanguage().equals("de"))
            Config_App.WEB_VIEW_BASE_DIRECTORY = "file:///android_asset/html5-app-de/";
        // Only the language codes de and nl switch the directory; any other locale keeps the value
        // Config_App already holds.
        if (Locale.getDefault().getLanguage().equals("nl"))
            Config_App.WEB_VIEW_BASE_DIRECTORY = "file:///android_asset/html5-app-nl/";

        // Notification channels exist only from API 26. Creating a channel again with an existing
        // ID on every launch is allowed, and the system keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel serviceChannel = new NotificationChannel("InsightsService","InsightsService", NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setLightColor(Color.TRANSPARENT);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // A null sound makes this channel silent; the popup channel skips this call and keeps
            // the default notification sound.
            serviceChannel.setSound(null,null);
            notificationManager.createNotificationChannel(serviceChannel);

            NotificationChannel popupChannel = new NotificationChannel("InsightsPopups","InsightsPopups", NotificationManager.IMPORTANCE_DEFAULT);
            popupChannel.setLightColor(Color.TRANSPARENT);
            popupChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(popupChannel);
        }

        // Register new default exception handler (replacing the crash application screen)
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // This handler replaces the system default for every thread, and the previous
                // handler is neither kept nor called, so no system crash dialog appears.
                handleUncaughtException(thread, e);
            }
        });
    }

    public void handleUncaughtException(Thread thread, Throwable e) {
        try {
            // These defaults go into the log text when no thread is passed.
            long threadID = 0;
            String threadName = "";
            if (thread != null) {
                threadID = thread.getId();

                String tn = thread.getName();
                if (tn != null) threadName = tn;
            }

            ErrorManager.e("UncaughtException", "Uncaught Exception thrown. Insights will start again, if Data Collection was running before.");
            e.printStackTrace();
            ErrorManager.log(this, "Uncaught Exception(" + threadID + " / " + threadName + ")", e);

            // Start Service_DataCollection again in 5 seconds if it was running before
            boolean dataCollectionServiceRunning = Config_Functions.getConfigBoolean(this, "ID_SP_DATA_COLLECTION_RUNNING", false);
            // A restart is only scheduled when the flag is true; stopDataCollectionService_step_3
            // sets it to false, so a collection the user stopped is not brought back.
            if (dataCollectionServiceRunning) {
                // Stop the service
                this.stopService(new Intent(this, Service_DataCollection.class));

                // Close all Activities
                closeAllActivities(this);

                // Create an AlarmManager to trigger the restart of the DataCollectionService
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastReceiver_Alarms.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so repeated
                // crashes update the same pending alarm rather than adding more.
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                // setExact exists from API 19; before that, set was already exact. Both fire 5000
                // ms (1000 * 5) later in wall-clock time and wake the device.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 5, alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 5, alarmIntent);
                }
            }

            // The alarm is held by the system AlarmManager, so it outlives this process.
            // System.exit sits inside the try, so an exception thrown earlier skips it and only
            // prints a stack trace.
            System.exit(1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Launches a close request for Activity_Main, Activity_PendingPopups and Activity_SurveyCoder,
     * one after another, each through closeActivity.
     */
    public static void closeAllActivities(Context context) {
        // Close all activities
        closeActivity(context, Activity_Main.class);
        closeActivity(context, Activity_PendingPopups.class);
        closeActivity(context, Activity_SurveyCoder.class);
    }

    public static void closeActivity(Context context, Class<?> classObj) {
        try {
            Intent closeWindow = new Intent(context, classObj);
            // CLEAR_TASK wipes the task the activity lands in, and NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the short launch out of the back stack and recents list.
            closeWindow.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Only an activity can start another one without a new task
            if (!(context instanceof Activity)) closeWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This helper only launches the activity; it closes only if the activity checks this
            // extra and finishes itself.
            closeWindow.putExtra("close_activity_immediately_after_start", true);
            context.startActivity(closeWindow);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }

    public static void startDataCollectionService(Context context) {
        // Prevent starting the DataCollectionService twice within one second
        if (System.currentTimeMillis() < lastDataCollectionServiceStart + 1000) {
            return;
        }

        // The stamp is set before the start attempt, so a start that throws still blocks a retry
        // for one second.
        lastDataCollectionServiceStart = System.currentTimeMillis();

        try {
            // The application context is used so the start does not depend on the lifetime of a
            // calling activity.
            Intent serviceIntent = new Intent(context.getApplicationContext(), Service_DataCollection.class);

            // From API 26, background apps must use startForegroundService, and the service must
            // then call startForeground within a few seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(serviceIntent);
            }
            else {
                context.getApplicationContext().startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }

    /**
     * First of three stop steps. Only the positive button leads on to step 2; the negative button
     * or dismissing the dialog leaves collection running.
     */
    public static void stopDataCollectionService_step_1(final Activity activity) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // User wants to stop recording data --> next step
                            stopDataCollectionService_step_2(activity);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User wants to continue recording --> nothing to do
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.message_stop_recording_1).setPositiveButton(R.string.label_yes, dialogClickListener)
                    .setNegativeButton(R.string.label_abort, dialogClickListener).show();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(activity, "Undefined Error", e);
        }
    }

    /**
     * Second step. Its dialog has only an OK button, so dismissing it without OK leaves collection
     * running and the flag set.
     */
    private static void stopDataCollectionService_step_2(final Activity activity) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // User accepted to stop recording --> next step
                            stopDataCollectionService_step_3(activity);

                            // Start DataSynchronization
                            Config_Project currentProject = new Config_Project(activity);
                            // The service is stopped and the flag cleared before synchronization
                            // starts, so the crash handler no longer schedules a restart during
                            // sync.
                            new DataSynchronization(activity, currentProject).synchronize();

                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.message_stop_recording_2).setPositiveButton(R.string.label_ok, dialogClickListener).show();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(activity, "Undefined Error", e);
        }
    }

    /**
     * Final step. Clearing the flag is what tells handleUncaughtException not to restart
     * collection after a later crash.
     */
    private static void stopDataCollectionService_step_3(Activity activity) {
        try {
            Intent serviceIntent = new Intent(activity, Service_DataCollection.class);
            activity.stopService(serviceIntent);
            Config_Functions.putConfigBoolean(activity, "ID_SP_DATA_COLLECTION_RUNNING", false);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(activity, "Undefined Error", e);
        }
    }
}

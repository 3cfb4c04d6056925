package com.sybero.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Config.TestSupport;
import com.sybero.insights.DataCollection.DataSynchronization;
import com.sybero.insights.DataCollection.Service_DataCollection;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Feedback.FeedbackData_Loader;
import com.sybero.insights.Popups.Activity_PendingPopups;
import com.sybero.insights.StateRecreation.BroadcastReceiver_Alarms;
import com.sybero.insights.StateRecreation.BroadcastReceiver_BootComplete;
import com.sybero.insights.StateRecreation.BroadcastReceiver_PackageUpdate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs data collection end to end against the Python server. The tests start the service from the
 * main page's bridge, stop it through its two dialogs, and send or keep buffered records depending
 * on the server's answer. They also check the pending popups notification and restarts after boot
 * or a package update. Each test first joins the project through AppTestBase. Service starts are
 * read from the Robolectric shadow and run by hand with a ServiceController.
 */
public class DataCollectionTest extends AppTestBase {

    /** The main page's start button, then the service as Android starts it. */
    private ServiceController<Service_DataCollection> startFromMainPage(Activity_Main_JavascriptInterface android) {
        // Robolectric only records the start request, so the test reads the intent and builds the
        // service from it.
        android.startDataCollection();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(Service_DataCollection.class.getName(), started.getComponent().getClassName());
        // create runs onCreate, which sets the running flag; startCommand(0, 1) runs
        // onStartCommand once.
        return Robolectric.buildService(Service_DataCollection.class, started).create().startCommand(0, 1);
    }

    private static void confirm(AlertDialog dialog) {
        // Clicking posts work to the main looper, and the idle call runs it before the next dialog
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startingRunsTheServiceAndSchedulesTheAlarms() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(joinProject());
        ServiceController<Service_DataCollection> service = startFromMainPage(android);

        assertTrue(Config_Functions.getConfigBoolean(context, Config_App.ID_SP_DATA_COLLECTION_RUNNING, false));
        assertTrue(new JSONObject(android.getConfig()).getBoolean("is_data_service_running"));
        long first_start = new Config_Project(context).data_collection_first_start_ts;
        // The first start time is set by onStartCommand because the project had none yet.
        assertTrue(first_start > 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 900000 ms is the repeating interval, 15 minutes.
        assertEquals(900000L, alarm.interval);
        assertEquals(BroadcastReceiver_Alarms.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a later start keeps the first start's time
        service.startCommand(0, 2);
        assertEquals(first_start, new Config_Project(context).data_collection_first_start_ts);
        // destroy runs onDestroy, which clears the flag that getConfig is expected to report.
        service.destroy();
        assertFalse(new JSONObject(android.getConfig()).getBoolean("is_data_service_running"));
    }

    @Test
    public void stoppingTakesTwoDialogsThenSendsTheRecordsToTheServer() throws Exception {
        Activity_Main main = joinProject();
        Activity_Main_JavascriptInterface android = mainInterface(main);
        // With the timestamp set to now, onStartCommand's interval check fails, so the service
        // doesn't send the records before the test counts them.
        DataSynchronization.last_synchronization_ts = System.currentTimeMillis();
        ServiceController<Service_DataCollection> service = startFromMainPage(android);
        // The join and the start already left records in the buffer; the test needs at least one.
        int records = StorageTest.dataBuffer(context).length();
        assertTrue(records > 0);

        // stopDataCollection posts to the UI thread. Called from the test thread, runOnUiThread
        // runs it at once.
        android.stopDataCollection();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        confirm(first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, second);
        confirm(second);

        assertEquals(Service_DataCollection.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertFalse(Config_Functions.getConfigBoolean(context, Config_App.ID_SP_DATA_COLLECTION_RUNNING, true));
        // The buffer empties only after the server answers "ok" and the handler deletes the sent
        // rows.
        TestSupport.waitFor(() -> StorageTest.dataBuffer(context).length() == 0);
        // The server prints how many records it got and from which participant; the count must
        // match the buffer's earlier size.
        assertTrue(server.output.contains("received " + records + " records from " + new Config_Project(context).participant_code));
        service.destroy();
    }

    @Test
    public void recordsStayWhenTheServerRefusesThem() throws Exception {
        joinProject();
        server.stop();
        // A new server process has not seen this participant and answers with a status other than
        // "ok".
        server = new TestSupport();   // a server that doesn't know the participant
        // synchronize looks up the first four characters of "DEMO2026", so mapping "DEMO" sends
        // the records to the new server.
        Config_App.server_base_urls = new JSONObject().put("DEMO", server.baseUrl);
        int records = StorageTest.dataBuffer(context).length();
        long since = System.currentTimeMillis();

        new DataSynchronization(context, new Config_Project(context)).synchronize();
        // The handler's else branch writes this debug message once the refusal arrives.
        TestSupport.waitFor(() -> ErrorManager.getDebugMessages(since).toString().contains("Server refused the data"));
        // A refusal leaves every buffered row in place.
        assertEquals(records, StorageTest.dataBuffer(context).length());
    }

    @Test
    public void aDuePopupGivesTheNotificationThatOpensThePendingPopups() throws Exception {
        // After the join, a popup is expected to be due, so onStartCommand posts the popup
        // notification.
        ServiceController<Service_DataCollection> service = startFromMainPage(mainInterface(joinProject()));

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(Config_App.NOTIFICATION_ID_TMP);
        // The popup notification uses channel "InsightsPopups", not the service channel.
        assertEquals("InsightsPopups", notification.getChannelId());
        // Sending the content intent records a start of Activity_PendingPopups.
        notification.contentIntent.send();
        assertEquals(Activity_PendingPopups.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void bootAndPackageUpdatesRestartCollectionOnlyWhileItsFlagIsSet() throws Exception {
        joinProject();
        new BroadcastReceiver_BootComplete().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new BroadcastReceiver_PackageUpdate().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        // While the running flag is unset, neither receiver starts the service or records a phone
        // action.
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(0, FeedbackData_Loader.getPhoneActions(context).length());

        Config_Functions.putConfigBoolean(context, Config_App.ID_SP_DATA_COLLECTION_RUNNING, true);
        new BroadcastReceiver_BootComplete().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the flag set, boot starts the service and records a device_start phone action.
        assertEquals(Service_DataCollection.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        JSONArray feedback = FeedbackData_Loader.getPhoneActions(context);
        assertEquals("device_start", feedback.getJSONObject(0).getString("action"));
        JSONArray records = StorageTest.dataBuffer(context);
        // The phone action is the newest row in the data buffer, so it is read from the end.
        JSONObject last = new JSONObject(records.getJSONObject(records.length() - 1).getString("data"));
        assertEquals("phone_action", last.getString("record_type"));
        assertEquals("device_start", last.getString("action"));
        // The counter shows exactly one recorded phone action.
        assertEquals(1, Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_RECORDED_PHONE_ACTIONS, 0));

        // The value is cleared again, as in startStandIn, before the receivers are tried once
        // more.
        Application_Insights.lastDataCollectionServiceStart = 0;
        // An action other than a package replacement starts nothing.
        new BroadcastReceiver_PackageUpdate().onReceive(context, new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(shadowOf(context).getNextStartedService());
        new BroadcastReceiver_PackageUpdate().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertEquals(Service_DataCollection.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}

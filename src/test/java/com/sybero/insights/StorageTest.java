/*
 * Tests local storage under Robolectric without AppTestBase, all through the app's content
 * provider. Covered are error logging into the data buffer, the popup schedule and its pending
 * query, schedules built from date lists and repeat commands, and reading a feedback table.
 * dataBuffer is package-visible so ServerTest can wait for the buffer to empty after
 * synchronization. scheduledTimes reads a popup's schedule rows in stored order and returns their
 * scheduled_ts values for exact comparison.
 */
package com.sybero.insights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Feedback.FeedbackData_Loader;
import com.sybero.insights.Popups.Popups_SaverLoader;
import com.sybero.insights.Popups.Popups_Schedule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Content URI of the buffer table that holds collected records as JSON in its data column.
     */
    static final Uri DATA_BUFFER = Uri.parse("content://com.sybero.insights.contentprovider.db/data_buffer");
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    static JSONArray dataBuffer(Context context) {
        // Rows come ordered by id, so index 0 is the oldest record.
        return Functions.cursorToJSONArray(context, context.getContentResolver().query(DATA_BUFFER, new String[]{"id", "data"}, null, null, "id"));
    }

    private long[] scheduledTimes(long popup_id) throws Exception {
        JSONArray schedule = Popups_SaverLoader.getPopupSchedule(context, popup_id);
        long[] times = new long[schedule.length()];
        for (int i = 0; i < times.length; i++) times[i] = schedule.getJSONObject(i).getLong("scheduled_ts");
        return times;
    }

    @Test
    public void anErrorIsRecordedAsCollectedData() throws Exception {
        // Logging with ERROR_FILE stores one error record whose custom_info is "File Error" and
        // raises the error counter, read here by its raw key name.
        ErrorManager.log(context, ErrorManager.ERROR_FILE, new IllegalStateException("disk full"));

        JSONArray records = dataBuffer(context);
        assertEquals(1, records.length());
        JSONObject record = new JSONObject(records.getJSONObject(0).getString("data"));
        assertEquals("error", record.getString("record_type"));
        assertEquals("File Error", record.getString("custom_info"));
        assertEquals("disk full", record.getString("error_message"));
        assertEquals(1, Config_Functions.getConfigLong(context, "ID_SP_COUNT_RECORDED_ERRORS", 0));
    }

    @Test
    public void duePopupsArePendingOnceEachUntilTheirEntriesAreProcessed() {
        long now = System.currentTimeMillis();
        Popups_SaverLoader.insertDateForPopupIntoSchedule(context, "questionnaire", 7, now - 2000);
        Popups_SaverLoader.insertDateForPopupIntoSchedule(context, "questionnaire", 5, now - 1000);
        Popups_SaverLoader.insertDateForPopupIntoSchedule(context, "questionnaire", 5, now - 500);
        Popups_SaverLoader.insertDateForPopupIntoSchedule(context, "questionnaire", 9, now + DAY);
        // Entries at or before now are due. Popup 5 has two such entries yet appears once, popup 9
        // lies a day ahead, and the ids come as 5 then 7 although 7 was inserted first.
        assertArrayEquals(new long[]{5, 7}, Popups_SaverLoader.findPendingPopups(context));

        // an entry scheduled exactly at the threshold stays pending
        Popups_SaverLoader.removePopupFromScheduleUntilDateThreshold(context, 7, now - 2000);
        assertArrayEquals(new long[]{5, 7}, Popups_SaverLoader.findPendingPopups(context));
        // One millisecond later the threshold passes popup 7's entry at now - 2000, which is
        // removed, so only popup 5 stays pending.
        Popups_SaverLoader.removePopupFromScheduleUntilDateThreshold(context, 7, now - 1999);
        assertArrayEquals(new long[]{5}, Popups_SaverLoader.findPendingPopups(context));
    }

    @Test
    public void dateListsGiveTheRowsTheirRulesSay() throws Exception {
        long now = System.currentTimeMillis();
        // The three accepted forms are read as yyyy-MM-dd, MM/dd/yyyy and dd.MM.yyyy with a time,
        // lines split on CRLF or LF. So 01/03/2030 is 3 January and 04.01.2030 is 4 January, and
        // the "not a date" line adds no row.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 1, 3, "", 0, "", 0, 0, "absolute",
                "2030-01-02 10:00\r\n01/03/2030 11:00\n04.01.2030 12:00\nnot a date", now);
        assertArrayEquals(new long[]{
                new GregorianCalendar(2030, Calendar.JANUARY, 2, 10, 0).getTimeInMillis(),
                new GregorianCalendar(2030, Calendar.JANUARY, 3, 11, 0).getTimeInMillis(),
                new GregorianCalendar(2030, Calendar.JANUARY, 4, 12, 0).getTimeInMillis()}, scheduledTimes(1));

        // Relative values are seconds after the start, and a lone CR also separates lines: 60
        // gives now + 60000 ms and 120 gives now + 120000 ms.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 2, 3, "", 0, "", 0, 0, "relative", "60\r120", now);
        assertArrayEquals(new long[]{now + 60000, now + 120000}, scheduledTimes(2));

        // Every row falls on a Monday or Thursday at 10:00, not before today. 102 to 104 rows is
        // about two days a week for 52 weeks.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 3, 3, "", 0, "", 0, 0, "week_plan", "none\nMon,Thu 10:00,12-", now);
        long[] times = scheduledTimes(3);
        assertTrue(times.length >= 102 && times.length <= 104);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (long time : times) {
            Calendar entry = Calendar.getInstance();
            entry.setTimeInMillis(time);
            int day = entry.get(Calendar.DAY_OF_WEEK);
            assertTrue(day == Calendar.MONDAY || day == Calendar.THURSDAY);
            assertEquals(10, entry.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, entry.get(Calendar.MINUTE));
            assertTrue(time >= today.getTimeInMillis());
        }
    }

    @Test
    public void commandsGiveTheRowsTheirRulesSay() throws Exception {
        // A fixed start makes every expected time exact.
        long start = 1_000_000_000_000L;
        // "every 1 days" with 0 and 1 as the two numbers before the empty strings yields 365 daily
        // rows, from start itself to start + 364 days.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 1, 2, "every", 1, "days", 0, 1, "", "", start);
        long[] every = scheduledTimes(1);
        assertEquals(365, every.length);
        assertEquals(start, every[0]);
        assertEquals(start + 364 * DAY, every[364]);

        // With the second of those numbers at 0, the first row lies one interval after start: 30
        // minutes gives start + 1,800,000 ms.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 2, 2, "every", 30, "minutes", 0, 0, "", "", start);
        assertEquals(start + 30 * 60000L, scheduledTimes(2)[0]);

        // With the first of those numbers at 1, "every 2 hours" yields a single row at start + 2
        // h.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 3, 2, "every", 2, "hours", 1, 0, "", "", start);
        assertArrayEquals(new long[]{start + 2 * 3600000L}, scheduledTimes(3));

        // "once 3 days" yields one row at start + 3 days here, where the number after the popup id
        // is 2; with 1 in that place (popup 5) it yields none.
        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 4, 2, "once", 3, "days", 0, 0, "", "", start);
        assertArrayEquals(new long[]{start + 3 * DAY}, scheduledTimes(4));

        Popups_Schedule.createScheduleForPopup(context, "questionnaire", 5, 1, "once", 3, "days", 0, 0, "", "", start);
        assertEquals(0, scheduledTimes(5).length);
    }

    @Test
    public void feedbackLoaderReturnsTheRowsOfAFeedbackTable() throws Exception {
        ContentValues values = new ContentValues();
        values.put("ts", 1234L);
        // Inserts one row holding only ts into the battery feedback table, which getBatteryStatus
        // returns with ts 1234.
        context.getContentResolver().insert(Uri.parse("content://com.sybero.insights.contentprovider.db/feedback_battery_status"), values);

        JSONArray rows = FeedbackData_Loader.getBatteryStatus(context);
        assertEquals(1, rows.length());
        assertEquals(1234L, rows.getJSONObject(0).getLong("ts"));
    }
}

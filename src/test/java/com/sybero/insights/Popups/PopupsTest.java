/*
 * Exercises the popup activities after joinProject has stored the project's popups and schedule:
 * the pending list, the survey page Activity_SurveyCoder and their "Android" JavaScript
 * interfaces. Tests open a popup by starting Activity_SurveyCoder with the popup id as its "id"
 * extra, call the interface methods the page would call, and check the effects in the data buffer,
 * the stored results, the preference counters and the schedule. Popups 1 and 2 are answered as
 * questionnaires, 2 being the callback that 1 opens, and popup 3 is an experiment page unpacked
 * into the project's cache folder.
 */
package com.sybero.insights.Popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sybero.insights.AppTestBase;
import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.TestSupport;
import com.sybero.insights.DataCollection.DataManager_PhoneActions;
import com.sybero.insights.Functions;
import com.sybero.insights.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class PopupsTest extends AppTestBase {

    private Activity_SurveyCoder openPopup(long id) {
        // setup() takes the activity through create, start and resume, so its WebView and page
        // exist when it is returned.
        return Robolectric.buildActivity(Activity_SurveyCoder.class, new Intent(context, Activity_SurveyCoder.class).putExtra("id", id)).setup().get();
    }

    private static Activity_SurveyCoder_JavascriptInterface popupInterface(Activity_SurveyCoder popup) {
        // Returns the object registered on the WebView under the name "Android", the name the
        // page's script calls.
        return (Activity_SurveyCoder_JavascriptInterface) shadowOf(TestSupport.webViewOf(popup)).getJavascriptInterface("Android");
    }

    private JSONObject lastPopupRecord() throws Exception {
        // Queries buffered rows whose data contains "record_type":"popup", ordered by id, and
        // parses the data of the last and newest one. With no match the index is -1 and
        // getJSONObject throws, failing the test.
        JSONArray records = Functions.cursorToJSONArray(context, context.getContentResolver().query(
                android.net.Uri.parse("content://com.sybero.insights.contentprovider.db/data_buffer"), new String[]{"data"}, "data LIKE ?", new String[]{"%\"record_type\":\"popup\"%"}, "id"));
        return new JSONObject(records.getJSONObject(records.length() - 1).getString("data"));
    }

    @Test
    public void thePendingListGivesTheDueQuestionnaireAndOpensIt() throws Exception {
        joinProject();
        Activity_PendingPopups list = Robolectric.buildActivity(Activity_PendingPopups.class).setup().get();
        assertEquals("file:///android_asset/html5-app-en/pending_popups.html", shadowOf(TestSupport.webViewOf(list)).getLastLoadedUrl());
        Activity_PendingPopups_JavascriptInterface android = (Activity_PendingPopups_JavascriptInterface) shadowOf(TestSupport.webViewOf(list)).getJavascriptInterface("Android");

        JSONArray pending = new JSONArray(android.getPendingPopups());
        // Right after joining only popup 1 is due, so the list holds one entry.
        assertEquals(1, pending.length());
        assertEquals("Daily mood", pending.getJSONObject(0).getString("name"));
        assertFalse(android.isPopupOpened());

        android.openPopup(1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_SurveyCoder.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getLongExtra("id", -1));

        // Closing the list starts Activity_PendingPopups again with an intent that makes the new
        // instance finish at once, as the last assert shows.
        android.closePopupList();
        started = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_PendingPopups.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Activity_PendingPopups.class, started).setup().get().isFinishing());
    }

    @Test
    public void aQuestionnaireOpensItsVersionsPageWithItsQuestions() throws Exception {
        joinProject();
        Activity_SurveyCoder popup = openPopup(1);
        // Questionnaire 1 loads the SurveyCoder4 page, whereas popup 2 at the end of this test
        // loads the mobile-version page, so the page depends on the popup.
        assertEquals("file:///android_asset/SurveyCoder4/index.html", shadowOf(TestSupport.webViewOf(popup)).getLastLoadedUrl());
        JSONObject questionnaire = new JSONObject(popupInterface(popup).loadQuestionnaire());
        assertEquals("mood", questionnaire.getJSONObject("source_code").getJSONArray("questions").getJSONObject(0).getString("id"));
        // While the questionnaire is open, PopupsFlow reports an active popup.
        assertTrue(PopupsFlow.isAnyPopupActive(context));

        // Cancelling asks first: the exit dialog must be confirmed with its positive button.
        // Idling the main looper then runs the queued work, after which the activity is finishing.
        popupInterface(popup).cancelPopup();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_exit_questionnaire), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());

        assertEquals("file:///android_asset/SurveyCoder_mobile_version/survey_mobile_de.html", shadowOf(TestSupport.webViewOf(openPopup(2))).getLastLoadedUrl());
    }

    @Test
    public void savedAnswersAreRecordedMarkTheScheduleAndOpenTheCallback() throws Exception {
        joinProject();
        Activity_SurveyCoder popup = openPopup(1);
        long before = System.currentTimeMillis();
        // Of these arguments, the asserts below check only popup id 1 and the answer JSON.
        popupInterface(popup).saveQuestionnaireAnswers(1, 1, 1, "", 100, "{\"mood\":\"good\"}");

        JSONObject record = lastPopupRecord();
        assertEquals("popup", record.getString("record_type"));
        assertEquals("Daily mood", record.getString("name"));
        assertEquals("{\"mood\":\"good\"}", record.getString("answer_list"));
        // The answer shows up in the buffered record and in the popup's own stored results. It
        // also raises two counters: recorded popups overall, and answers for this popup, whose key
        // is the prefix followed by the id.
        assertEquals("{\"mood\":\"good\"}", Popups_SaverLoader.loadPopupResults(context, 1).getJSONObject(0).getString("answer_list"));
        assertEquals(1, Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_RECORDED_POPUPS, 0));
        assertEquals(1, Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_POPUP_ANSWERED_WITH_ID + 1, 0));
        assertEquals(0, Popups_SaverLoader.findPendingPopups(context).length);
        // the next dynamic date: one day after the answer
        JSONArray schedule = Popups_SaverLoader.getPopupSchedule(context, 1);
        long next = schedule.getJSONObject(schedule.length() - 1).getLong("scheduled_ts");
        // The answer was saved between before and now, so the next entry, one day later, must fall
        // between before plus 24 h and now plus 24 h.
        assertTrue(next >= before + 24 * 3600000L && next <= System.currentTimeMillis() + 24 * 3600000L);

        // the callback popup replaces this one
        Intent callback = shadowOf(popup).getNextStartedActivity();
        assertEquals(2, callback.getLongExtra("id", -1));
        assertFalse(popup.isFinishing());

        Activity_SurveyCoder details = openPopup(2);
        popupInterface(details).saveQuestionnaireAnswers(2, 1, 1, "", 100, "{\"reason\":\"work\"}");
        // Saving popup 2's answers finishes that activity, and afterwards the flow reports no
        // active popup.
        assertTrue(details.isFinishing());
        assertFalse(PopupsFlow.isAnyPopupActive(context));
    }

    @Test
    public void anExperimentOpensItsUnpackedPageGetsFeedbackDataAndSavesItsResults() throws Exception {
        joinProject();
        // Records a phone action first, so getRecordedData has data to hand to the experiment
        // page.
        new DataManager_PhoneActions(context, true).processPhoneAction("device_start", "");
        Activity_SurveyCoder popup = openPopup(3);
        File index = new File(new File(context.getExternalCacheDir(), "42"), "3/index.html");
        // An experiment loads its unpacked index.html straight from the cache folder as a file
        // URL.
        assertEquals("file:///" + index.getAbsolutePath(), shadowOf(TestSupport.webViewOf(popup)).getLastLoadedUrl());

        Activity_SurveyCoder_JavascriptInterface android = popupInterface(popup);
        assertEquals("device_start", new JSONArray(android.getRecordedData("phone_actions")).getJSONObject(0).getString("action"));
        // The error counter is read before saving, so the later equality shows that
        // saveExperimentData recorded no error.
        long errors = Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_RECORDED_ERRORS, 0);
        android.saveExperimentData(3, "{\"reaction_time_ms\":250}");
        assertEquals("{\"reaction_time_ms\":250}", Popups_SaverLoader.loadPopupResults(context, 3).getJSONObject(0).getString("answer_list"));
        assertEquals(errors, Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_RECORDED_ERRORS, 0));
        JSONObject record = lastPopupRecord();
        assertEquals("experiment", record.getString("popup_type"));
        assertEquals("{\"reaction_time_ms\":250}", record.getString("answer_list"));
        assertEquals(1, Config_Functions.getConfigLong(context, Config_App.ID_SP_COUNT_POPUP_ANSWERED_WITH_ID + 3, 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aQuestionnaireGoneFromDiskShowsThePopupNotFoundDialog() {
        joinProject();
        // With 1.json deleted, popup 1 cannot be loaded. The activity then shows the not-found
        // dialog instead of a WebView, and its neutral button finishes it.
        assertTrue(new File(new File(context.getExternalCacheDir(), "42"), "1.json").delete());
        Activity_SurveyCoder popup = openPopup(1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.message_popup_not_found), shadowOf(dialog).getMessage().toString());
        assertNull(TestSupport.webViewOf(popup));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());
    }
}

/*
 * Drives the popup life cycle between the schedule store, the on-disk popup sources and the survey
 * activity. Callers check isPendingPopupAvailable, then openPopup or continuePopup starts
 * Activity_SurveyCoder. closePopup takes the activity being closed and does three things in order:
 * it books the next dynamic date, marks past schedule entries processed and may chain into a
 * callback popup. isAnyPopupActive reads an active flag and a last-action timestamp from
 * preferences. checkThatAllPopupsAreStoredCorrectlyOnDisk rewrites missing popup files from copies
 * kept in preferences.
 */
package com.sybero.insights.Popups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;

import org.json.JSONObject;

public class PopupsFlow {
    /**
     * Any failure leaves the answer false; findPendingPopups itself returns an empty array on its
     * own errors.
     */
    public static boolean isPendingPopupAvailable(Context context) {
        boolean isPopup = false;

        try {
            long[] popupIds = Popups_SaverLoader.findPendingPopups(context);
            if (popupIds.length > 0)
                isPopup = true;
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return isPopup;
    }

    /**
     * The popup id travels as the "id" extra; with singleTop, NEW_TASK plus CLEAR_TASK clears any
     * existing task for the activity before it starts, which is how a callback popup replaces the
     * closing one.
     */
    public static void openPopup(Activity openerActivity, long popup_id,boolean singleTop) {
        try {
            Intent intent = new Intent(openerActivity, Activity_SurveyCoder.class);
            intent.putExtra("id", popup_id);
            if (singleTop) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            openerActivity.startActivity(intent);
        }
        catch(Exception e) { e.printStackTrace(); ErrorManager.log(openerActivity,"Undefined Error",e); }
    }

    public static void continuePopup(Activity openerActivity) {
        try {
            Intent intent = new Intent(openerActivity, Activity_SurveyCoder.class);
            openerActivity.startActivity(intent);
        }
        catch(Exception e) { e.printStackTrace(); ErrorManager.log(openerActivity,"Undefined Error",e); }
    }

    /**
     * Returns false only when a callback popup was opened in place of this one. An exception
     * partway through keeps the default true and skips the later steps; for example, a popup
     * without an "id" key throws at the marking step, so no callback is checked.
     */
    public static boolean closePopup(Activity activityToClose,JSONObject popup) {
        boolean shouldFinish = true;

        try {
            //popup is closed -> set schedule to the next date if its a dynamic popup
            createNextDateForDynamicallyScheduledPopup(activityToClose,popup);

            //popup is marked in the schedule as done
            Popups_SaverLoader.removePopupFromScheduleUntilDateThreshold(activityToClose, popup.getLong("id"), System.currentTimeMillis());

            //if the popup calls for another popup to open -> open the other popup and don't finish this activity
            if (showPopupCallbackPage(activityToClose,popup))
                shouldFinish = false;
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(activityToClose,"Undefined Error",e); }

        return shouldFinish;
    }

    /**
     * A date is added only when schedule_option is 2, the timing option is "every" and
     * schedule_timing_show_dynamically is 1. A missing or mistyped key throws, is logged, and
     * nothing is scheduled.
     */
    private static void createNextDateForDynamicallyScheduledPopup(Context context,JSONObject popup) {
        try {
            //type, popup_id, schedule_option, schedule_timing_option, schedule_timing_show_dynamically, schedule_timing_unit,schedule_timing_value
            if (popup.getInt("schedule_option") == 2)
                if (popup.getString("schedule_timing_option").equals("every"))
                    if (popup.getInt("schedule_timing_show_dynamically") == 1) {
                        Popups_Schedule.createScheduleForPopup_byCommand(context, popup.getString("type"), popup.getLong("id"), popup.getString("schedule_timing_option"), popup.getInt("schedule_timing_value"),popup.getString("schedule_timing_unit"),popup.getInt("schedule_timing_show_dynamically"), 0, System.currentTimeMillis());
                    }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }
    }

    /**
     * An empty questionnaire_callback means no chaining. Otherwise the name is looked up among the
     * project's popups, and only a found entry is opened with singleTop set and yields true.
     */
    public static boolean showPopupCallbackPage(Activity activityToClose, JSONObject popup) {
        boolean isCallback = false;

        try {
            String callbackPageName = popup.getString("questionnaire_callback");
            if (!callbackPageName.equals("")) {
                Config_Project configProject = new Config_Project(activityToClose);
                JSONObject popupObject = Popups_DiskManager.getPopupByName(activityToClose, configProject, callbackPageName);
                if (popupObject != null) {
                    openPopup(activityToClose, popupObject.getLong("id"), true);
                    isCallback = true;
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(activityToClose,"Undefined Error",e); }

        return isCallback;
    }

    /**
     * Both must hold: the flag is set and the last action is under one hour (3,600,000 ms) old.
     * Example: a last action at t=0 gives true at t=3,599,999 and false at t=3,600,000, so a stale
     * flag lapses without being cleared.
     */
    public static boolean isAnyPopupActive(Context context) {
        boolean result = false;

        if (Config_Functions.getConfigBoolean(context, "ID_SP_POPUP_ACTIVE", false))
            if (System.currentTimeMillis()<Config_Functions.getConfigLong(context, "ID_SP_POPUP_LAST_ACTION_TS", 0) + 60*60*1000) //1 hour max since last action
                result = true;

        return result;
    }

    /**
     * Returns 0 when every file exists, -1 when at least one was rewritten from preferences, and
     * -2 when some popup had neither source. -1 is set only while the result is still 0, so -2
     * sticks: whether A is restored before or after B is found missing, the answer is -2.
     */
    public static int checkThatAllPopupsAreStoredCorrectlyOnDisk(Context context) {
        int result = 0;

        try {
            Config_Project configProject = new Config_Project(context);

            // A popup lacking id, type, project_id or name throws to the outer catch, ending the
            // scan with the result reached so far.
            for (int i=0;i<configProject.popups.length();i++) {
                JSONObject popup = configProject.popups.getJSONObject(i);
                long _id = popup.getLong("id");
                String type = popup.getString("type");
                long project_id = popup.getLong("project_id");
                popup.getString("name");

                if (!isPopupOnDisk(context,type,project_id,_id)) {
                    if (isPopupInSharedPreferences(context,_id)) {
                        Popups_DiskManager.storePopupOnDisk(context, type, project_id, _id, Config_Functions.getConfigString(context, "ID_SP_POPUP_SOURCE_CODE" + _id, ""));
                        if (result == 0) result = -1; //popups restored on disk
                    }
                    else result = -2; //popup source code couldn't be found
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return result;
    }

    /**
     * For questionnaires this means non-empty file text; for analysis and experiment popups it
     * means an index.html was found under the unzipped folder.
     */
    public static boolean isPopupOnDisk(Context context,String type,long project_id,long _id) {
        if (!Popups_DiskManager.loadPopupFromDisk(context,type,project_id,_id).equals("")) return true;
        else return false;
    }

    /**
     * The key is "ID_SP_POPUP_SOURCE_CODE" plus the id, e.g. id 42 reads
     * ID_SP_POPUP_SOURCE_CODE42; an empty value counts as absent.
     */
    public static boolean isPopupInSharedPreferences(Context context,long _id) {
        if (!Config_Functions.getConfigString(context,"ID_SP_POPUP_SOURCE_CODE"+_id,"").equals("")) return true;
        else return false;
    }
}

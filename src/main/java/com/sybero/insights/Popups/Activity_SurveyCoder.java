/*
 * Activity that shows one popup (a questionnaire, an analysis or an experiment) in a WebView.
 * onCreate reads the popup id from the intent, and getPopupData loads the popup and chooses the
 * page URL and layout. The WebView is then shown with Activity_SurveyCoder_JavascriptInterface
 * bound as "Android"; that interface reads popup and calls back into showExitDialog and
 * setPopupActiveStatus. The ID_SP_POPUP_ACTIVE flag and its timestamp are set once loading
 * succeeds and are cleared in onDestroy.
 */
package com.sybero.insights.Popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.R;
import com.sybero.insights.WebViewActivityPrototype;

import org.json.JSONObject;

public class Activity_SurveyCoder extends WebViewActivityPrototype{
    /**
     * Popup definition from the configuration, extended by getPopupData with source_code or link.
     * loadQuestionnaire hands it to the page as JSON.
     */
    JSONObject popup= null;
    String popup_type= "";
    String web_view_url= "";
    /**
     * Overwritten from the popup's layout field; it is true only when that field equals
     * "fullscreen".
     */
    boolean fullscreen_mode= true;

    /**
     * Return codes of getPopupData. They tell onCreate to show the WebView, to finish immediately,
     * or to leave finishing to the not-found dialog.
     */
    final static int STATUS_POPUP_ACTIVE= 1;
    final static int STATUS_POPUP_ABORTED_WITH_EXIT= 2;
    final static int STATUS_POPUP_ABORTED_WITH_MESSAGE= 3;

    /**
     * The version 3 base is a directory that a page name is appended to, while the version 4 value
     * is already a complete page URL.
     */
    public static final String WEB_VIEW_BASE_DIRECTORY_FOR_SURVEYCODER_3= "file:///android_asset/SurveyCoder_mobile_version/";
    public static final String WEB_VIEW_BASE_DIRECTORY_FOR_SURVEYCODER_4= "file:///android_asset/SurveyCoder4/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // -1 is the default when the intent has no id, so an activity started without one
            // closes immediately.
            long popup_id = getIntent().getLongExtra("id", -1);
            if(popup_id  == -1) {
                finish();
                return;
            }

            int status= getPopupData(popup_id);
            if(status == STATUS_POPUP_ABORTED_WITH_EXIT){
                finish();
                return;
            }

            if(status == STATUS_POPUP_ABORTED_WITH_MESSAGE){
                // the error dialog closes the activity
                return;
            }

            Activity_SurveyCoder_JavascriptInterface activity_surveyCoder_javascriptInterface = new Activity_SurveyCoder_JavascriptInterface(this);
            // getPopupData must run first because it sets web_view_url and fullscreen_mode, which
            // are used here.
            showWebView(activity_surveyCoder_javascriptInterface, "Android", web_view_url, fullscreen_mode);
            allowLandscapeOnLargeScreensOnly();
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
        }
    }

    /**
     * Fills popup, popup_type, fullscreen_mode and web_view_url for the given id and returns a
     * STATUS code. Any exception, such as a missing type or layout field, yields
     * STATUS_POPUP_ABORTED_WITH_EXIT.
     */
    public int getPopupData(long popup_id){
        try{
            Config_Project config_project= new Config_Project(this);
            popup = Popups_DiskManager.getPopupById(this, config_project, popup_id);
            if(popup == null){
                return STATUS_POPUP_ABORTED_WITH_EXIT;
            }

            popup_type= popup.getString("type");
            fullscreen_mode= popup.getString("layout").equals("fullscreen");

            if(popup_type.equals("questionnaire")){
                // An empty string from the disk loader counts as a missing file and leads to the
                // not-found dialog.
                String survey_file = Popups_DiskManager.loadPopupFromDisk(this, "questionnaire", config_project.project_id, popup_id);
                if(survey_file.equals("")) {
                    showPopupNotFoundError();
                    return STATUS_POPUP_ABORTED_WITH_MESSAGE;
                }

                JSONObject source_code = new JSONObject(survey_file);
                popup.put("source_code", source_code);

                // Only a file whose software is "SurveyCoder" and whose version is exactly 4 gets
                // the version 4 page. A version of 3, a missing version or other software falls
                // back to survey_mobile_de.html in the version 3 directory.
                if(source_code.has("software") && source_code.getString("software").equals("SurveyCoder") && source_code.has("version") && source_code.getInt("version") == 4){
                    web_view_url = WEB_VIEW_BASE_DIRECTORY_FOR_SURVEYCODER_4;
                }else{
                    web_view_url = WEB_VIEW_BASE_DIRECTORY_FOR_SURVEYCODER_3+ "survey_mobile_de.html";
                }

                ErrorManager.i("SurveyCoder", "Open Questionnaire");
            }

            if(popup_type.equals("analysis") || popup_type.equals("experiment")){
                String link = Popups_DiskManager.loadPopupFromDisk(this, "analysis", config_project.project_id, popup_id);
                if(link.equals("")) {
                    showPopupNotFoundError();
                    return STATUS_POPUP_ABORTED_WITH_MESSAGE;
                }

                link= "file:///"+ link;
                popup.put("link", link);
                web_view_url= link;

                ErrorManager.i("SurveyCoder", "Open Analysis: "+ link);
            }

            // Reached only after the type-specific loading succeeds. For a type other than the
            // three handled, web_view_url stays empty but the status is still active.
            setPopupActiveStatus(true);
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
            return STATUS_POPUP_ABORTED_WITH_EXIT;
        }

        return STATUS_POPUP_ACTIVE;
    }    

    /**
     * Asks the user to confirm leaving. Yes finishes the activity, which runs onDestroy and clears
     * the active flag; Abort only dismisses the dialog.
     */
    public void showExitDialog(){
        try{
            final Activity activity= this;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            activity.finish();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            int message_id= R.string.message_exit_popup;
            // Any other popup type keeps the generic exit message.
            switch(popup_type){
                case "questionnaire":
                    message_id= R.string.message_exit_questionnaire;
                break;
                case "analysis":
                    message_id= R.string.message_exit_analysis;
                break;
                case "experiment":
                    message_id= R.string.message_exit_experiment;
                break;
            }

            builder.setMessage(message_id).setPositiveButton(R.string.label_yes, dialogClickListener)
                    .setNegativeButton(R.string.label_abort, dialogClickListener);

            AlertDialog dialog= builder.show();
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the flag however the activity ends, so the active state set in getPopupData does
        // not outlive the activity.
        setPopupActiveStatus(false);
    }

    @Override
    public void onBackPressed()  {
        try{
            moveTaskToBack(true);
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
        }
    }

    /**
     * Active stores true together with the current time in milliseconds; inactive stores false
     * with a timestamp of 0.
     */
    public void setPopupActiveStatus(boolean status){
        if(status) {
            Config_Functions.putConfigBoolean(this, "ID_SP_POPUP_ACTIVE", true);
            Config_Functions.putConfigLong(this, "ID_SP_POPUP_LAST_ACTION_TS", System.currentTimeMillis());
        }else{
            Config_Functions.putConfigBoolean(this, "ID_SP_POPUP_ACTIVE", false);
            Config_Functions.putConfigLong(this, "ID_SP_POPUP_LAST_ACTION_TS", 0);
        }
    }
    /**
     * The single OK button finishes the activity, which is how STATUS_POPUP_ABORTED_WITH_MESSAGE
     * eventually ends it.
     */
    public void showPopupNotFoundError(){
        try{
            final Activity activity= this;
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.message_popup_not_found).setNeutralButton(R.string.label_ok, dialogClickListener);

            AlertDialog dialog= builder.show();
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
        }
    }
}

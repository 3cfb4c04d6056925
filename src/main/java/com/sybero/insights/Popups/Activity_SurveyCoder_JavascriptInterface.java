/*
 * Methods that a questionnaire, analysis or experiment page calls from JavaScript while
 * Activity_SurveyCoder shows it. The page can load its popup definition and earlier answers, read
 * recorded data tables through FeedbackData_Loader, and play asset audio. Saving a result writes
 * it to collected data and to the popup results, increments two counters, and lets
 * PopupsFlow.closePopup decide whether the page closes. Cancel goes through the activity's exit
 * dialog, while finish and close end the activity directly; the only state held is the owning
 * activity and one MediaPlayer.
 */
package com.sybero.insights.Popups;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import com.sybero.insights.Application_Insights;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.DataCollection.CollectedData_SaverLoader;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Feedback.FeedbackData_Loader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_SurveyCoder_JavascriptInterface{
    private Activity_SurveyCoder activity_surveyCoder = null;
    /**
     * Holds at most one player. Each playAudio call stops and releases the previous one before
     * creating a new one.
     */
    private MediaPlayer media_player= null;

    public Activity_SurveyCoder_JavascriptInterface(Activity_SurveyCoder a) {
        activity_surveyCoder = a;
    }

    @JavascriptInterface
    public void playAudio(String audio_file) {
        try{
            if(media_player != null){
                media_player.stop();
                media_player.release();
            }
            // audio_file is a path inside the app's assets. The descriptor's start offset and
            // length make the player read only that asset's bytes.
            AssetFileDescriptor afd = activity_surveyCoder.getAssets().openFd(audio_file);
            media_player= new MediaPlayer();
            media_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            media_player.prepare();

            // If opening or preparing fails, the old player has already been released, but the
            // field may still point at it or at an unprepared new player.
            media_player.start();
        }catch (IOException e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Audio Error", e);
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }
    }

    @JavascriptInterface
    public String loadQuestionnaire(){
        // Returns "[]" only if reading popup throws, for example when it is still null; otherwise
        // the page gets the popup object including source_code or link.
        String questionnaire_string= "[]";

        try{
            questionnaire_string = activity_surveyCoder.popup.toString();
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }

        return questionnaire_string;
    }

    @JavascriptInterface
    public void saveQuestionnaireAnswers(long id, int processing_status, int page_number_on_saving, String groupname, int completion, String answer){
        try{
            String name= "";
            try{
                Config_Project config_project= new Config_Project(activity_surveyCoder);
                JSONObject popup= Popups_DiskManager.getPopupById(activity_surveyCoder, config_project, id);
                if(popup != null){
                    name= popup.getString("name");
                }
            }catch(JSONException e){
                e.printStackTrace();
                ErrorManager.log(activity_surveyCoder, "JSON Error", e);
            }

            try{
                JSONObject data = new JSONObject();
                // record_type "popup" marks this entry among the other collected records, and ts
                // is the save time in milliseconds.
                data.put("record_type", "popup");
                data.put("popup_id", id);
                data.put("popup_type", "questionnaire");
                data.put("name", name);
                data.put("processing_status", processing_status);
                data.put("page_number_on_saving", page_number_on_saving);
                data.put("group_name", groupname);
                data.put("completion", completion);
                data.put("answer_list", answer);
                data.put("ts", System.currentTimeMillis());

                // Steps run in order: collected data, the total counter, the popup result store,
                // then the per-id counter, whose key for id 42 is
                // ID_SP_COUNT_POPUP_ANSWERED_WITH_ID42. A throw partway through leaves the earlier
                // steps done.
                CollectedData_SaverLoader.saveData(activity_surveyCoder, data.toString());
                Config_Functions.increaseConfigLong(activity_surveyCoder, "ID_SP_COUNT_RECORDED_POPUPS", 0, 1);
                Popups_SaverLoader.savePopupResult(activity_surveyCoder, data);
                Config_Functions.increaseConfigLong(activity_surveyCoder, "ID_SP_COUNT_POPUP_ANSWERED_WITH_ID"+ id, 0, 1);
                ErrorManager.i("SurveyCoder", "Popup Results saved for "+ name);

                // Closes only when PopupsFlow.closePopup returns true; otherwise the activity
                // stays on the page.
                if(PopupsFlow.closePopup(activity_surveyCoder, activity_surveyCoder.popup)){
                    closePage();
                }
            }catch(JSONException e){
                e.printStackTrace();
                ErrorManager.log(activity_surveyCoder, "JSON Error", e);
            }
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }
    }

    @JavascriptInterface
    public void saveExperimentData(long id, String results){
        try{
            String name= "";
            try{
                Config_Project config_project= new Config_Project(activity_surveyCoder);
                JSONObject popup= Popups_DiskManager.getPopupById(activity_surveyCoder, config_project, id);
                if(popup != null){
                    name= popup.getString("name");
                }
            }catch(JSONException e){
                e.printStackTrace();
                ErrorManager.log(activity_surveyCoder, "JSON Error", e);
            }

            try{
                JSONObject data = new JSONObject();
                data.put("record_type", "popup");
                data.put("popup_id", id);
                data.put("popup_type", "experiment");
                data.put("name", name);
                data.put("answer_list", results);
                data.put("ts", System.currentTimeMillis());

                CollectedData_SaverLoader.saveData(activity_surveyCoder, data.toString());
                Config_Functions.increaseConfigLong(activity_surveyCoder, "ID_SP_COUNT_RECORDED_POPUPS", 0, 1);
                Popups_SaverLoader.savePopupResult(activity_surveyCoder, data);
                Config_Functions.increaseConfigLong(activity_surveyCoder, "ID_SP_COUNT_POPUP_ANSWERED_WITH_ID"+ id, 0, 1);
                ErrorManager.i("SurveyCoder", "Popup Results saved for "+ name);

                if(PopupsFlow.closePopup(activity_surveyCoder, activity_surveyCoder.popup)){
                    closePage();
                }
            }catch(JSONException e){
                e.printStackTrace();
                ErrorManager.log(activity_surveyCoder, "JSON Error", e);
            }
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }
    }

    @JavascriptInterface
    public void cancelPopup(){
        try{
            activity_surveyCoder.showExitDialog();
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }
    }

    @JavascriptInterface
    public void finishPopup(){
        closePage();
    }

    @JavascriptInterface
    public void closePage(){
        try{
            activity_surveyCoder.setPopupActiveStatus(false);
            activity_surveyCoder.finish();
            Application_Insights.closeActivity(activity_surveyCoder, Activity_SurveyCoder.class);
        }catch (Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }
    }

    @JavascriptInterface
    public String loadQuestionnaireAnswers(String questionnaire){
        JSONArray questionnaire_answers= new JSONArray();

        try{
            Config_Project config_project= new Config_Project(activity_surveyCoder);
            JSONObject popup= Popups_DiskManager.getPopupByName(activity_surveyCoder, config_project, questionnaire);
            int popup_id= -1;
            if(popup != null){
                try{
                    popup_id= popup.getInt("id");
                }catch(JSONException e){
                    e.printStackTrace();
                    ErrorManager.log(activity_surveyCoder, "JSON Error", e);
                }
            }

            questionnaire_answers= Popups_SaverLoader.loadPopupResults(activity_surveyCoder, popup_id);
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }


        return questionnaire_answers.toString();
    }

    @JavascriptInterface
    public String getRecordedData(String data_type){
        JSONArray data_elements = new JSONArray();

        try{
            if(data_type.equals("app_sessions")){data_elements= FeedbackData_Loader.getAppSessions(activity_surveyCoder);}
            if(data_type.equals("app_usage_statistics_android")){data_elements= FeedbackData_Loader.getAppUsageStatisticsAndroid(activity_surveyCoder);}
            if(data_type.equals("app_usage_statistics_insights")){data_elements= FeedbackData_Loader.getAppUsageStatisticsInsights(activity_surveyCoder);}
            if(data_type.equals("battery_status")){data_elements= FeedbackData_Loader.getBatteryStatus(activity_surveyCoder);}
            if(data_type.equals("calls")){data_elements= FeedbackData_Loader.getCalls(activity_surveyCoder);}
            if(data_type.equals("contacts")){data_elements= FeedbackData_Loader.getContacts(activity_surveyCoder);}
            if(data_type.equals("installed_apps")){data_elements= FeedbackData_Loader.getInstalledApps(activity_surveyCoder);}
            if(data_type.equals("locations")){data_elements= FeedbackData_Loader.getLocations(activity_surveyCoder);}
            if(data_type.equals("network_traffic")){data_elements= FeedbackData_Loader.getNetworkTraffic(activity_surveyCoder);}
            if(data_type.equals("phone_actions")){data_elements= FeedbackData_Loader.getPhoneActions(activity_surveyCoder);}
            if(data_type.equals("ringtone_settings")){data_elements= FeedbackData_Loader.getRingtoneSettings(activity_surveyCoder);}
            if(data_type.equals("sms")){data_elements= FeedbackData_Loader.getSMS(activity_surveyCoder);}
            if(data_type.equals("user_sessions")){data_elements= FeedbackData_Loader.getUserSessions(activity_surveyCoder);}
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity_surveyCoder, "Undefined Error", e);
        }

        return data_elements.toString();
    }

    @JavascriptInterface
    public boolean isAndroid(){
        return true;
    }
}

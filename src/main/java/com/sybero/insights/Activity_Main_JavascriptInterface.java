/*
 * Gives the page loaded by Activity_Main its bridge to the app under the name "Android": each
 * method reads or changes the project configuration, the loading status or the data collection
 * service. Methods marked @JavascriptInterface run on a WebView background thread, not the UI
 * thread. Joining and stopping are therefore posted to the UI thread, while the other calls return
 * at once. The page starts a join and then polls getProjectLoadingStatus to learn how it ended.
 */
package com.sybero.insights;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;

class Activity_Main_JavascriptInterface {
    Activity activity = null;

    Activity_Main_JavascriptInterface(Activity a) {
        activity = a;
    }

    @JavascriptInterface
    public String getConfig(){
        // A fresh Config_Project is built on every call, so the page always gets the values stored
        // at that moment.
        return new Config_Project(activity).configToJSON().toString();
    }

    @JavascriptInterface
    public void joinProject(final String project_code, final String participant_code){
        //the request and its handler belong to the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ProjectLoader project_loader = new ProjectLoader(activity);
                    project_loader.project_code = project_code;
                    project_loader.participant_code = participant_code;
                    // An empty participant code asks the server for a new participant; any other
                    // code loads the project for that participant. A null code throws here, and
                    // the catch below logs it.
                    if(participant_code.equals("")){
                        project_loader.createParticipantOnServer();
                    }else{
                        project_loader.loadProjectDataFromServer(false, false);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    ErrorManager.log(activity, "Project Loading Error", e);
                }
            }
        });
    }

    @JavascriptInterface
    public String getProjectLoadingStatus(){
        // The page polls this. AppTestBase.join keeps waiting while the status starts with
        // "waiting".
        return ProjectLoader.getProjectLoadingStatus(activity);
    }

    @JavascriptInterface
    public void acceptParticipantInformation(){
        Config_Functions.putConfigBoolean(activity, "ID_SP_PROJECT_TERMS_ACCEPTED", true);
    }

    @JavascriptInterface
    public void startDataCollection(){
        // The flag is stored before the service is asked to start.
        Config_Functions.putConfigBoolean(activity, "ID_SP_DATA_COLLECTION_RUNNING", true);
        Application_Insights.startDataCollectionService(activity);
    }

    @JavascriptInterface
    public void stopDataCollection(){
        // Stopping starts with step 1 on the UI thread; DataCollectionTest expects two
        // confirmation dialogs from it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Application_Insights.stopDataCollectionService_step_1(activity);
            }
        });
    }

    @JavascriptInterface
    public void leaveProject(){
        Config_Functions.deleteAllProjectSettings(activity);
    }

    @JavascriptInterface
    public String getDebugMessages(long last_message_ts){
        return ErrorManager.getDebugMessages(last_message_ts).toString();
    }

    @JavascriptInterface
    public boolean isAndroid(){
        return true;
    }
}

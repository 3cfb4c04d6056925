/*
 * Bridge object that a WebView page calls from JavaScript to list the pending popups and to open,
 * continue or close them. getPendingPopups matches the ids from
 * Popups_SaverLoader.findPendingPopups against the popups array of the project configuration. The
 * other methods pass the stored activity on to PopupsFlow or Application_Insights.
 */
package com.sybero.insights.Popups;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.sybero.insights.Application_Insights;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;

import org.json.JSONArray;
import org.json.JSONException;

class Activity_PendingPopups_JavascriptInterface {
    Activity activity = null;

    Activity_PendingPopups_JavascriptInterface(Activity a) {
        activity = a;
    }

    @JavascriptInterface
    public String getPendingPopups(){
        // On success the page receives a JSON array string, but if anything outside the inner JSON
        // handler throws, it receives "{}".
        String pending_popups = "{}";

        try{
            Config_Project config_project= new Config_Project(activity);
            long[] pending_popup_ids = Popups_SaverLoader.findPendingPopups(activity);
            JSONArray active_popups = new JSONArray();
            // Results keep the configuration's order, not the pending list's order, and the break
            // means each popup is added at most once. Example: config ids 7 and 3 with pending ids
            // 3 and 7 give [popup 7, popup 3].
            for(int i= 0; i< config_project.popups.length(); i++){
                for(long pending_popup : pending_popup_ids){
                    try{
                        if(config_project.popups.getJSONObject(i).getLong("id") == pending_popup){
                            active_popups.put(config_project.popups.getJSONObject(i));
                            break;
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                        ErrorManager.log(activity, "JSON Error", e);
                    }
                }
            }

            pending_popups= active_popups.toString();
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(activity, "Undefined Error", e);
        }

        return pending_popups;
    }

    @JavascriptInterface
    public boolean isPopupOpened(){
        return PopupsFlow.isAnyPopupActive(activity);
    }

    @JavascriptInterface
    public void openPopup(long popup_id){
        PopupsFlow.openPopup(activity, popup_id, false);
    }

    @JavascriptInterface
    public void continuePopup(){
        PopupsFlow.continuePopup(activity);
    }

    @JavascriptInterface
    public void closePopupList(){
        Application_Insights.closeActivity(activity, Activity_PendingPopups.class);
    }

    @JavascriptInterface
    public boolean isAndroid(){
        return true;
    }
}

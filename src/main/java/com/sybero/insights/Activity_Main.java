package com.sybero.insights;

import android.os.Bundle;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Popups.PopupsFlow;

public class Activity_Main extends WebViewActivityPrototype
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            //closed by the close extra:
            if(isFinishing())
            {
                return;
            }

            ErrorManager.refreshSettings(this);

            //server configuration: the stored one first, then an update from a main server
            Config_Functions.loadServerConfigFromLocalStorage(this);
            Config_Functions.loadServerConfigFromMainServer(this);

            //popup files missing on disk that can't be restored from the preferences are reloaded from the server
            Config_Project config_project = new Config_Project(this);
            if(config_project.project_id != -1 && PopupsFlow.checkThatAllPopupsAreStoredCorrectlyOnDisk(this) == -2)
            {
                ProjectLoader project_loader = new ProjectLoader(this);
                project_loader.project_code = config_project.project_code;
                project_loader.participant_code = config_project.participant_code;
                project_loader.loadProjectDataFromServer(true, false);
            }

            showWebView(new Activity_Main_JavascriptInterface(this), "Android", Config_App.WEB_VIEW_BASE_DIRECTORY + "index.html", false);
            allowLandscapeOnLargeScreensOnly();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(this,"Undefined Error",e);
        }
    }
}

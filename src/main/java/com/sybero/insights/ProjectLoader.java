/*
 * Joins a participant to a study project on a server, downloads the project's data, and stores its
 * popups, configuration and schedule on the device. A load starts with createParticipantOnServer
 * or loadProjectDataFromServer, and each first runs initializeConnectionAndStatus to check the
 * connection and pick the server url from the code's first four characters. Replies arrive on the
 * main thread through Handlers. Download replies are appended to a static byte list, and further
 * requests are made until a reply is marked complete; then handleProjectData parses the result.
 * Progress and failures are recorded in a static status string, which getProjectLoadingStatus
 * reports to callers.
 */
package com.sybero.insights;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Popups.Popups_DiskManager;
import com.sybero.insights.Popups.Popups_SaverLoader;
import com.sybero.insights.Popups.Popups_Schedule;
import com.sybero.insights.ServerConnection.MyHttpRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectLoader
{
    /**
     * Used for connectivity checks, building requests, logging, and config and file storage.
     */
    Activity activity;
    public ProjectLoader(Activity a)
    {
        activity = a;
    }
    
    //The project data may arrive in several parts; they are collected here until the download is complete.
    static ArrayList<Byte> project_data_byte_array_list = new ArrayList<Byte>();
    /**
     * Holds the latest request; isSSLAccepted uses it to show the certificate warning, so it is
     * set before any response handler can run.
     */
    MyHttpRequest my_http_request = null;
    /**
     * project_code and participant_code are set by the caller before loading; base_url is filled
     * in by initializeConnectionAndStatus.
     */
    public String project_code = "";
    public String participant_code = "";
    public String base_url = "";
    /**
     * Resets the status to "waiting", then returns false after setting an error status if there is
     * no connection or no server url for the code. The url is looked up by the first four
     * characters of project_code, or of participant_code when project_code has four characters or
     * fewer; e.g. "ABCD123" gives the key "ABCD". A code of exactly four characters, like an empty
     * one, reaches the else branch and gives "error:code", as does a prefix missing from
     * server_base_urls.
     */
    public boolean initializeConnectionAndStatus()
    {
        try
        {
            project_loading_status = "waiting";
            if(MyHttpRequest.getInternetConnectionType(activity)==MyHttpRequest.TYPE_NOT_CONNECTED)
            {
                project_loading_status = "error:internet";
                return false;
            }
            
            if(project_code.length()>4)
            {
                String code_prefix = project_code.substring(0,4);
                try
                {
                    base_url = Config_App.server_base_urls.getString(code_prefix);
                }
                catch (JSONException e) 
                {
                    e.printStackTrace();
                    project_loading_status = "error:code";
                    return false;
                }
            }
            else if(participant_code.length()>4)
            {
                String code_prefix = participant_code.substring(0,4);
                try
                {
                    base_url = Config_App.server_base_urls.getString(code_prefix);
                }
                catch (JSONException e) 
                {
                    e.printStackTrace();
                    project_loading_status = "error:code";
                    return false;
                }
            }
            else
            {
                project_loading_status = "error:code";
                return false;
            }
            
            if(base_url==null)
            {
                project_loading_status = "error:code";
                return false;
            }
            
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(activity,"Undefined Error",e);
            return false;
        }
    }
    
    /**
     * Registers a new participant by sending the project code with an empty participant code. On
     * an "ok" reply it keeps the participant code the server returns and starts a fresh,
     * non-appending download with it. Any other status gives "error:code", and an unparsable reply
     * gives "error:unknown".
     */
    public void createParticipantOnServer()
    {
        try
        {
            ErrorManager.i("Project Loader","Create Participant");
            
            if(!initializeConnectionAndStatus())
            {
                return;
            }
            
            JSONObject params = new JSONObject();
            params.put("project_code", project_code);
            params.put("participant_code", "");
            
            my_http_request = new MyHttpRequest(activity,new Handler(Looper.getMainLooper())
            {
                public void handleMessage(Message msg)
                {
                    byte[] returndata = (byte[]) msg.obj;
                    
                    // arg2 carries the SSL outcome; on a certificate error the handler stops here,
                    // leaving "error:ssl".
                    if(!isSSLAccepted(msg.arg2))
                    {
                        return;
                    }
                    
                    try
                    {
                        String str_result = new String(returndata, Charset.forName("UTF-8"));
                        JSONObject json = new JSONObject(str_result);
                        if(json.getString("status").equals("ok"))
                        {
                            participant_code = json.getString("participant_code");
                            loadProjectDataFromServer(false,false);
                        }
                        else
                        {
                            project_loading_status = "error:code";
                        }
                    }
                    catch (JSONException e)
                    {
                        project_loading_status = "error:unknown";
                        e.printStackTrace();
                        ErrorManager.log(activity, "JSON Error", e);
                    }
                }
            });
            my_http_request.execute(base_url, base_url+"app_server_interface/join_project.php", params.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
        }
    }
    
    /**
     * Shared by all instances and read by getProjectLoadingStatus: "waiting" while loading, "ok"
     * on success, or "error:" followed by internet, code, ssl, files or unknown.
     */
    static String project_loading_status = "";
    
    /**
     * Requests project data from the byte offset already collected. With append_data false the
     * buffer is emptied first, so the offset is 0. Each handler run appends the reply and, if the
     * reply is not marked complete, calls this method again with append_data true. E.g. a first
     * reply of 1000 bytes marked partial leads to a second request with offset 1000. reload_popups
     * is passed through to handleProjectData.
     */
    public void loadProjectDataFromServer(boolean reload_popups, boolean append_data)
    {
        try
        {
            ErrorManager.i("Project Loader","Load Project Data");
            
            if(!initializeConnectionAndStatus())
            {
                return;
            }
            
            if(!append_data)
            {
                project_data_byte_array_list = new ArrayList<Byte>();
            }
            
            JSONObject params = new JSONObject();
            params.put("project_code", project_code);
            params.put("participant_code", participant_code);
            params.put("project_data_offset", project_data_byte_array_list.size());

            my_http_request = new MyHttpRequest(activity,new Handler(Looper.getMainLooper())
            {
                public void handleMessage(Message msg)
                {
                    byte[] returndata = (byte[]) msg.obj;
                    
                    if(!isSSLAccepted(msg.arg2))
                    {
                        return;
                    }
                    
                    // An empty reply ends loading with "error:unknown" instead of requesting again
                    // with an unchanged offset.
                    if(returndata.length>0)
                    {
                        for(byte b:returndata)
                        {
                            project_data_byte_array_list.add(b);
                        }
                        
                        // arg1 tells whether the server has now sent all the data.
                        if(msg.arg1==MyHttpRequest.COMPLETELY_LOADED)
                        {
                            ErrorManager.i("Project Loader","Data completely loaded");
                            handleProjectData(reload_popups);
                        }
                        else
                        {
                            ErrorManager.i("Project Loader","Data partially loaded");
                            loadProjectDataFromServer(reload_popups,true);
                        }
                    }
                    else
                    {
                        project_loading_status = "error:unknown";
                    }
                }
            });
            my_http_request.execute(base_url, base_url+"app_server_interface/join_project.php", params.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
        }
    }


    /**
     * Decodes the collected bytes as one UTF-8 JSON document and applies it. With reload_popups
     * true, only the popup files are replaced; with false, it stores popups, saves the config,
     * builds the schedule and removes answered entries. The steps run in turn even after one
     * fails, because each catches its own errors and only sets the status.
     */
    public void handleProjectData(boolean reload_popups)
    {   
        try
        {
            // Decoding the whole buffer at once, after every part has arrived, keeps a multibyte
            // character that is split between two parts intact.
            byte[] project_data_byte_array = new byte[project_data_byte_array_list.size()];
            
            for(int i=0;i<project_data_byte_array_list.size();i++)
            {
                project_data_byte_array[i] = project_data_byte_array_list.get(i);
            }
            
            String str_result = new String(project_data_byte_array, Charset.forName("UTF-8"));
            JSONObject json = new JSONObject(str_result);
            if(json.getString("status").equals("ok"))
            {
                JSONObject project_information = json.getJSONObject("project_information");
                if(reload_popups==true)
                {
                    Log.e("Popups","Reloading popups");
                    Config_Functions.deletePopupFiles(activity);
                    storePopups(project_information);
                }
                else
                {
                    Log.e("Popups","Reloading All");
                    // storePopups runs before saveConfig and blanks each popup's source_code
                    // inside project_information, so the saved config holds the project without
                    // the source code, which is kept in per-popup entries instead.
                    storePopups(project_information);
                    saveConfig(project_information);
                    createSchedule(project_information);
                    blockScheduleEntries(project_information);
                }
                //A step that failed has set its error status, which stays
                if(project_loading_status.equals("waiting")) project_loading_status = "ok";
            }
            else
            {
                // A non-"ok" status in the data is treated as a code problem.
                project_loading_status = "error:code";
            }
        }
        catch(Exception e)
        {
            project_loading_status = "error:unknown";
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
        }
    }
    
    /**
     * Writes each popup's source code to disk and to a config entry keyed by its id, then clears
     * it in the JSON. It stops at the first popup that cannot be written, with "error:files", and
     * the popups before it stay stored. Returns false on any failure; handleProjectData does not
     * check the result.
     */
    private boolean storePopups(JSONObject project_information)
    {
        try
        {
            JSONArray popups_array = project_information.getJSONArray("popups");
            for(int i=0;i<popups_array.length();i++)
            {
                JSONObject popup = popups_array.getJSONObject(i);
                if(Popups_DiskManager.storePopupOnDisk(activity, popup.getString("type"), project_information.getLong("project_id"), popup.getLong("id"), popup.getString("source_code"))==false)
                {
                    project_loading_status = "error:files";
                    return false;
                }
                else
                {
                    //put source code in a separate config entry:
                    Config_Functions.putConfigString(activity,"ID_SP_POPUP_SOURCE_CODE"+popup.getLong("id"),popup.getString("source_code"));  
                    
                    popup.put("source_code", "");
                }
            }
            return true;
        }
        catch (Exception e)
        {
            project_loading_status = "error:unknown";
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
            return false;
        }
    }
    
    private boolean createSchedule(JSONObject project_information)
    {
        try
        {
            JSONArray popups_array = project_information.getJSONArray("popups");
            // The server gives the creation time in seconds, and schedules take milliseconds; e.g.
            // 1000 s becomes 1000000 ms.
            long participant_creation_ts_ms = project_information.getLong("participant_creation_ts") * 1000L;
            for(int i=0;i<popups_array.length();i++)
            {
                JSONObject popup = popups_array.getJSONObject(i);
                // The fields are passed as read. A missing field throws, skips the remaining
                // popups and sets "error:unknown".
                Popups_Schedule.createScheduleForPopup(activity, 
                    popup.getString("type"), 
                    popup.getLong("id"),
                    popup.getInt("schedule_option"),
                    popup.getString("schedule_timing_option"),
                    popup.getInt("schedule_timing_value"),
                    popup.getString("schedule_timing_unit"),
                    popup.getInt("schedule_timing_show_dynamically"),
                    popup.getInt("schedule_timing_show_at_start"),
                    popup.getString("schedule_calendar_option"),
                    popup.getString("schedule_calendar_values"),
                    participant_creation_ts_ms);
                
            }
            return true;
        }
        catch (Exception e)
        {
            project_loading_status = "error:unknown";
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
            return false;
        }
    }
    
    /**
     * For each entry in popups_last_answers_ts, passes the popup id and its last answer timestamp
     * to removePopupFromScheduleUntilDateThreshold.
     */
    private void blockScheduleEntries(JSONObject project_information)
    {
        try
        {
            JSONArray popups_last_answers_ts_array = project_information.getJSONArray("popups_last_answers_ts");
            for(int i=0;i<popups_last_answers_ts_array.length();i++)
            {
                JSONObject popup_last_answer_ts = popups_last_answers_ts_array.getJSONObject(i);
                Popups_SaverLoader.removePopupFromScheduleUntilDateThreshold(activity, popup_last_answer_ts.getLong("popup_id"), popup_last_answer_ts.getLong("last_ts"));
            }
        }
        catch (Exception e)
        {
            project_loading_status = "error:unknown";
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
        }
    }
    
    /**
     * Stores the project id, the participant id and the whole project information as a string in
     * the app config.
     */
    private boolean saveConfig(JSONObject project_information)
    {
        try
        {
            Config_Functions.putConfigLong(activity, "ID_SP_PROJECT_ID", project_information.getLong("project_id"));
            Config_Functions.putConfigLong(activity, "ID_SP_PARTICIPANT_ID", project_information.getLong("participant_id"));
            Config_Functions.putConfigString(activity, "ID_SP_PROJECT_CONFIG_FILE", project_information.toString());
            return true;
        }
        catch (Exception e)
        {
            project_loading_status = "error:unknown";
            e.printStackTrace();
            ErrorManager.log(activity, "Project Loading Error", e);
            return false;
        }
    }
    
    /**
     * Returns true for any arg2 value except the SSL error code.
     */
    private boolean isSSLAccepted(int accepted)
    {
        if(accepted==MyHttpRequest.HTTP_STATUS_SSL_ERROR)
        {
            try
            {
                my_http_request.showCertificateWarning(base_url);
                project_loading_status = "error:ssl";
                return false;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ErrorManager.log(activity,"Undefined Error",e);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the status, with the loaded and total byte counts appended while waiting, e.g.
     * "waiting 5000 20000"; both counts are static fields of MyHttpRequest.
     */
    public static String getProjectLoadingStatus(Context context)
    {
        String status = project_loading_status;
        try
        {
            if(status.equals("waiting"))
            {
                status += " "+MyHttpRequest.loaded_content_length + " " +MyHttpRequest.total_content_length;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(context,"Undefined Error",e);
        }
        return status;
    }
}

/*
 * Keeps a project's settings in memory as public fields and persists them as one JSON string under
 * the config key "ID_SP_PROJECT_CONFIG_FILE" through Config_Functions. The constructor loads the
 * stored string right away, so a fresh instance reflects the last saveConfig. Callers change
 * fields directly, or the start timestamp through changeStartTimestamp, and must call saveConfig
 * for the change to persist. configToJSON builds a different, flattened JSON view. That view
 * combines these fields with live state: the terms-accepted flag, whether the data service is
 * running and per-popup answer counts. Every method catches its exceptions, prints and logs them
 * through ErrorManager, and does not rethrow.
 */
package com.sybero.insights.Config;

import android.content.Context;

import com.sybero.insights.DataCollection.Service_DataCollection;
import com.sybero.insights.Debug.ErrorManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Config_Project {

    /**
     * Application context set in the constructor and used for every Config_Functions read and
     * write and for error logging. It stays null if the constructor's getApplicationContext call
     * throws.
     */
    private Context context = null;

    /**
     * Identity and access fields; the ids stay -1 and the strings empty until a stored config is
     * loaded.
     */
    public String debug_password = "";
    public long project_id = -1;
    public String project_code = "";
    public long participant_id = -1;
    public String participant_code = "";

    public String information_title = "";
    public String information_text = "";
    public String information_url = "";

    /**
     * configToJSON reads the refresh times only as on/off: any value above 0 counts as tracked,
     * and 0 or less as not tracked.
     */
    public int data_synchronization_time = 0;
    public int tracking_calls_refresh_time = 0;
    public boolean tracking_calls_optional = false;
    public int tracking_sms_refresh_time = 0;
    public boolean tracking_sms_optional = false;
    public boolean tracking_sms_basic_analyses_enabled = false;
    public boolean tracking_sms_advanced_analyses_enabled = false;
    public JSONArray tracking_sms_advanced_analyses_patterns = null;
    public boolean tracking_sessions_enabled = false;
    public int tracking_contacts_refresh_time = 0;
    public boolean tracking_contacts_optional = false;
    public int tracking_battery_refresh_time = 0;
    public int tracking_locations_refresh_time = 0;
    public boolean tracking_locations_optional = false;
    public int tracking_network_refresh_time = 0;
    public int tracking_installed_apps_refresh_time = 0;
    public boolean tracking_app_usage_enabled = false;
    public boolean tracking_app_usage_optional = false;
    public int tracking_ringtone_settings_refresh_time = 0;
    public boolean tracking_phone_actions_enabled = false;
    public boolean feedback_enabled = false;
    public JSONArray feedback_list = null;
    public JSONArray popups = null;

    /**
     * Start of data collection, 0 until set. Unlike every other key, it is optional in the stored
     * JSON, so a config saved without it still loads.
     */
    public long data_collection_first_start_ts = 0;

    /**
     * Loads the saved config at once. A false result from loadConfig, meaning nothing is stored or
     * an entry is bad, is ignored, which leaves the defaults or a partly loaded state.
     */
    public Config_Project(Context context){
        try {
            this.context = context.getApplicationContext();
            loadConfig();
        } catch (Exception error) {
            error.printStackTrace();
            ErrorManager.log(context, "Undefined Error", error);
        }
    }

    /**
     * Parses the stored JSON and copies each key into its field. Returns false when nothing is
     * stored, leaving every field untouched. Each get call throws if its key is missing or its
     * value cannot be converted, and the catch then returns false. Fields assigned before the
     * failing key keep their new values, so the object can end up partly loaded.
     */
    public boolean loadConfig(){
        try {
            //Read saved config
            String raw_project_config = Config_Functions.getConfigString(context, "ID_SP_PROJECT_CONFIG_FILE", null);
            if(raw_project_config == null) return false;
            JSONObject project_config = new JSONObject(raw_project_config);

            //Set saved config to class vars
            debug_password = project_config.getString("debug_password");
            // getLong and getInt also accept numeric strings and convert them; a non-numeric value
            // throws and ends the load here.
            project_id = project_config.getLong("project_id");
            project_code = project_config.getString("project_code");
            participant_id = project_config.getLong("participant_id");
            participant_code = project_config.getString("participant_code");

            information_title = project_config.getString("information_title");
            information_text = project_config.getString("information_text");
            information_url = project_config.getString("information_url");

            data_synchronization_time = project_config.getInt("data_synchronization_time");
            tracking_calls_refresh_time = project_config.getInt("tracking_calls_refresh_time");
            tracking_calls_optional = project_config.getBoolean("tracking_calls_optional");
            tracking_sms_refresh_time = project_config.getInt("tracking_sms_refresh_time");
            tracking_sms_optional = project_config.getBoolean("tracking_sms_optional");
            tracking_sms_basic_analyses_enabled = project_config.getBoolean("tracking_sms_basic_analyses_enabled");
            tracking_sms_advanced_analyses_enabled = project_config.getBoolean("tracking_sms_advanced_analyses_enabled");
            tracking_sms_advanced_analyses_patterns = project_config.getJSONArray("tracking_sms_advanced_analyses_patterns");
            tracking_sessions_enabled = project_config.getBoolean("tracking_sessions_enabled");
            tracking_contacts_refresh_time = project_config.getInt("tracking_contacts_refresh_time");
            tracking_contacts_optional = project_config.getBoolean("tracking_contacts_optional");
            tracking_battery_refresh_time = project_config.getInt("tracking_battery_refresh_time");
            tracking_locations_refresh_time = project_config.getInt("tracking_locations_refresh_time");
            tracking_locations_optional = project_config.getBoolean("tracking_locations_optional");
            tracking_network_refresh_time = project_config.getInt("tracking_network_refresh_time");
            tracking_installed_apps_refresh_time = project_config.getInt("tracking_installed_apps_refresh_time");
            tracking_app_usage_enabled = project_config.getBoolean("tracking_app_usage_enabled");
            tracking_app_usage_optional = project_config.getBoolean("tracking_app_usage_optional");
            tracking_ringtone_settings_refresh_time = project_config.getInt("tracking_ringtone_settings_refresh_time");
            tracking_phone_actions_enabled = project_config.getBoolean("tracking_phone_actions_enabled");
            feedback_enabled = project_config.getBoolean("feedback_enabled");
            feedback_list = project_config.getJSONArray("feedback_list");
            popups = project_config.getJSONArray("popups");

            // The only key checked with has(). When it is absent the field keeps its current value
            // instead of failing the whole load.
            if(project_config.has("data_collection_first_start_ts")) data_collection_first_start_ts = project_config.getLong("data_collection_first_start_ts");

            return true;
        } catch (Exception error) {
            error.printStackTrace();
            ErrorManager.log(context, "Undefined Error", error);
            return false;
        }
    }

    /**
     * Writes every field into a new JSONObject and stores its string under the same key loadConfig
     * reads, so the next load sees this state. The key names here must match loadConfig's exactly,
     * or the next load fails at the mismatched key.
     */
    public boolean saveConfig(){
        try {
            //Set class vars to json object
            JSONObject config = new JSONObject();
            config.put("debug_password", debug_password);
            config.put("project_id", project_id);
            config.put("project_code", project_code);
            config.put("participant_id", participant_id);
            config.put("participant_code", participant_code);

            config.put("information_title", information_title);
            config.put("information_text", information_text);
            config.put("information_url", information_url);

            config.put("data_synchronization_time", data_synchronization_time);
            config.put("tracking_calls_refresh_time", tracking_calls_refresh_time);
            config.put("tracking_calls_optional", tracking_calls_optional);
            config.put("tracking_sms_refresh_time", tracking_sms_refresh_time);
            config.put("tracking_sms_optional", tracking_sms_optional);
            config.put("tracking_sms_basic_analyses_enabled", tracking_sms_basic_analyses_enabled);
            config.put("tracking_sms_advanced_analyses_enabled", tracking_sms_advanced_analyses_enabled);
            config.put("tracking_sms_advanced_analyses_patterns", tracking_sms_advanced_analyses_patterns);
            config.put("tracking_sessions_enabled", tracking_sessions_enabled);
            config.put("tracking_contacts_refresh_time", tracking_contacts_refresh_time);
            config.put("tracking_contacts_optional", tracking_contacts_optional);
            config.put("tracking_battery_refresh_time", tracking_battery_refresh_time);
            config.put("tracking_locations_refresh_time", tracking_locations_refresh_time);
            config.put("tracking_locations_optional", tracking_locations_optional);
            config.put("tracking_network_refresh_time", tracking_network_refresh_time);
            config.put("tracking_installed_apps_refresh_time", tracking_installed_apps_refresh_time);
            config.put("tracking_app_usage_enabled", tracking_app_usage_enabled);
            config.put("tracking_app_usage_optional", tracking_app_usage_optional);
            config.put("tracking_ringtone_settings_refresh_time", tracking_ringtone_settings_refresh_time);
            config.put("tracking_phone_actions_enabled", tracking_phone_actions_enabled);
            config.put("feedback_enabled", feedback_enabled);
            config.put("feedback_list", feedback_list);
            config.put("popups", popups);

            // Written every time, so after a save the optional key is present for loadConfig.
            config.put("data_collection_first_start_ts", data_collection_first_start_ts);

            //Store config string
            Config_Functions.putConfigString(context, "ID_SP_PROJECT_CONFIG_FILE", config.toString());

            return true;
        } catch (Exception error) {
            error.printStackTrace();
            ErrorManager.log(context, "Undefined Error", error);
            return false;
        }
    }

    /**
     * Sets the start timestamp in memory only; call saveConfig afterwards to persist it.
     */
    public void changeStartTimestamp(long data_collection_first_start_ts){
        try {
            this.data_collection_first_start_ts = data_collection_first_start_ts;
        } catch (Exception error) {
            error.printStackTrace();
            ErrorManager.log(context, "Undefined Error", error);
        }
    }

    /**
     * Builds a flat JSON summary that differs from the stored form. Refresh times become read_*
     * booleans, the debug password and information texts are copied, and live values from
     * Config_Functions and Service_DataCollection are added. project_id, participant_id and the
     * raw refresh times are not included. On any exception, the partly filled object is still
     * returned.
     */
    public JSONObject configToJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("debug_password", debug_password);
            json.put("information_title", information_title);
            json.put("information_text", information_text);
            json.put("information_url", information_url);

            // Example: tracking_calls_refresh_time 60 gives read_calls true, while 0 gives false.
            // Every refresh-time field goes through the same > 0 test.
            json.put("read_calls", tracking_calls_refresh_time > 0);
            json.put("tracking_calls_optional", tracking_calls_optional);
            json.put("read_sms", tracking_sms_refresh_time > 0);
            json.put("tracking_sms_optional", tracking_sms_optional);
            json.put("read_contacts", tracking_contacts_refresh_time > 0);
            json.put("tracking_contacts_optional", tracking_contacts_optional);
            // Features without a refresh time pass their enabled flag through directly.
            json.put("read_sessions", tracking_sessions_enabled);
            json.put("read_installed_apps", tracking_installed_apps_refresh_time > 0);
            json.put("read_app_usage", tracking_app_usage_enabled);
            json.put("tracking_app_usage_optional", tracking_app_usage_optional);
            json.put("read_locations", tracking_locations_refresh_time > 0);
            json.put("tracking_locations_optional", tracking_locations_optional);
            json.put("read_network_traffic", tracking_network_refresh_time > 0);
            json.put("read_battery", tracking_battery_refresh_time > 0);
            json.put("read_ringtone_settings", tracking_ringtone_settings_refresh_time > 0);
            json.put("read_phone_actions", tracking_phone_actions_enabled);
            // The feedback list is sent as a JSON string, not as an array. When feedback is
            // disabled the string is "[]", whatever feedback_list holds.
            json.put("feedback_list", feedback_enabled ? feedback_list.toString() : "[]");

            json.put("project_code", project_code);
            json.put("participant_code", participant_code);
            // Terms acceptance lives in its own config key, outside the project JSON, so it is
            // read fresh here with false as the default.
            json.put("participant_information_accepted", Config_Functions.getConfigBoolean(context, "ID_SP_PROJECT_TERMS_ACCEPTED", false));
            json.put("is_data_service_running", Service_DataCollection.isCollectingData(context));

            json.put("data_collection_first_start_ts", data_collection_first_start_ts);

            // Each popup gets its answer count from a config key built from its id: id 7 reads
            // "ID_SP_COUNT_POPUP_ANSWERED_WITH_ID7", and an unset key gives 0. source_code is
            // blanked and enabled forced true. A popup without an integer id throws and ends the
            // loop before "popups" is put, so the key is missing from the result.
            JSONArray popups_array = new JSONArray();
            for(int i  = 0; i < popups.length(); i++){
                JSONObject popup = popups.getJSONObject(i);
                long answers_count = Config_Functions.getConfigLong(context, "ID_SP_COUNT_POPUP_ANSWERED_WITH_ID" + popup.getInt("id"), 0);

                popup.put("source_code", "");
                popup.put("enabled", true);
                popup.put("count_of_answers_in_database", answers_count);

                popups_array.put(popup);
            }
            json.put("popups", popups_array);
        } catch (Exception error) {
            error.printStackTrace();
            ErrorManager.log(context, "Undefined Error", error);
        }

        return json;
    }



}

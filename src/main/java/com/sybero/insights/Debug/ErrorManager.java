package com.sybero.insights.Debug;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sybero.insights.DataCollection.CollectedData_SaverLoader;

import java.util.LinkedList;

//This clas contains error handling methods
//All error objects have the nature "record_type" : "error"
public class ErrorManager {

/**************************************************************************************************
 *** VARIABLE DECLARATION
 *************************************************************************************************/

    //MESSAGE TYPES
    //Errors
    public final static String ERROR_APPLICATION_INFO = "Application Info Error";
    public final static String ERROR_AUDIO = "Audio Error";
    public final static String ERROR_DATABASE_QUERY = "Database Query Error";
    public final static String ERROR_DATA_COLLECTION = "Data Collection Error";
    public final static String ERROR_DATA_SYNCHRONIZATION = "Data Synchronization Error";
    public final static String ERROR_FILE = "File Error";
    public final static String ERROR_HASH_ALGORITHM = "Hash Algorithm Error";
    public final static String ERROR_HTTP_CONNECTION = "HTTP Connection Error";
    public final static String ERROR_JSON = "JSON Error";
    public final static String ERROR_LOCATION_UPDATE = "Location Update Error";
    public final static String ERROR_PACKAGER_MANAGER = "Package Manager Error";
    public final static String ERROR_PROJECT_LOADING = "Project Loading Error";
    public final static String ERROR_SSL = "SSL Error";
    public final static String ERROR_UNCAUGHT_EXCEPTION = "Uncaught Exception";
    public final static String ERROR_UNDEFINED = "Undefined Error";
    //Success
    public final static String SUCCESS = "Success";


    //Booleans
    //True if the information messages are to be sent to LOGCAT
    public static boolean output_information_to_logcat = false;
    //True if the error messages are to be sent to LOGCAT
    public static boolean output_error_to_logcat = false;
    //True if the information messages are to be sent to the debug console
    public static boolean output_information_to_app_debug_console = true;
    //True if the error messages are to be sent to the debug console
    public static boolean output_error_to_app_debug_console = true;


    //Debug message list
    //List that contains debug messages that can be accessed by user
    public static LinkedList<Debug_Message> debug_message_list = new LinkedList<Debug_Message>(); //A linked list is used because we need to be able to handle it like a queue (first in first out)
    //Max length of the debug message list before the oldest messages are removed
    public final static int DEBUG_MESSAGE_LIST_MAX_LENGTH = 100;
    //Max length of a debug message tag string
    public final static int DEBUG_MESSAGE_LIST_MAX_TAG_LENGTH = 23;
    //Max length of a debug message string
    public final static int DEBUG_MESSAGE_LIST_MAX_MESSAGE_LENGTH = 10000;


    //Touch event booleans
    //True if debug menu is visible
    public static boolean debug_menu_visible = false;


/**************************************************************************************************
 *** PUBLIC METHODS
 *************************************************************************************************/


    //Method for storing errors. The content of the Throwable is stored as a JSON string via CollectedData_SaverLoader.
    //IMPORTANT: DO EXCEPTION HANDLING WITHIN THIS METHOD SO THAT EXCEPTIONS DO NOT OCCUR BECAUSE OF ERROR HANDLING
    public static void log(Context context, String custom_info, Throwable throwable){

        try{

            //ENTER INFORMATION INTO JSONOBJECT AND STORE IT
            //Create JSONObject and set attributes
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("record_type", "error");
            jsonObject.put("custom_info", custom_info == null ? "" : custom_info);
            jsonObject.put("error", throwable != null ? throwable.toString() : "");
            jsonObject.put("error_message", throwable != null ? throwable.getMessage() : "");

            String stack_trace = "";
            StackTraceElement[] stack_trace_element = throwable != null ? throwable.getStackTrace() : null;
            if (stack_trace_element != null){
                for (StackTraceElement elem : stack_trace_element){
                    if (elem!=null){
                        String class_name = elem.getClassName() == null ? "" : elem.getClassName();
                        String method_name = elem.getMethodName() == null ? "" : elem.getMethodName();
                        String file_name = elem.getFileName() == null ? "" : elem.getFileName();
                        stack_trace += "at " + class_name + "." + method_name + "(" + file_name + ":" + elem.getLineNumber() + ")\r\n";
                    }
                }
            }
            jsonObject.put("error_stack_trace", stack_trace);

            jsonObject.put("cause", throwable != null ? throwable.getCause() != null ? throwable.getCause().toString() : "" : "");
            jsonObject.put("cause_message", throwable != null ? throwable.getCause() != null ? throwable.getCause().getMessage() : "" : "");

            String cause_stack_trace = "";
            StackTraceElement[] cause_stack_trace_element = throwable != null ? throwable.getCause() != null ? throwable.getCause().getStackTrace() : null : null;
            if (cause_stack_trace_element != null){
                for (StackTraceElement elem : cause_stack_trace_element){
                    if (elem!=null){
                        String class_name = elem.getClassName() == null ? "" : elem.getClassName();
                        String method_name = elem.getMethodName() == null ? "" : elem.getMethodName();
                        String file_name = elem.getFileName() == null ? "" : elem.getFileName();
                        cause_stack_trace += "at " + class_name + "." + method_name + "(" + file_name + ":" + elem.getLineNumber() + ")\r\n";
                    }
                }
            }
            jsonObject.put("cause_stack_trace", cause_stack_trace);

            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("device_model", Build.MODEL);
            jsonObject.put("android_version_release", Build.VERSION.RELEASE);
            jsonObject.put("android_version_sdk", Build.VERSION.SDK_INT);

            android.content.pm.PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (android.content.pm.PackageManager.NameNotFoundException e01) {
                e01.printStackTrace();
                log(context, ERROR_PACKAGER_MANAGER, e01);
            }
            if (packageInfo != null){
                jsonObject.put("app_version_name", packageInfo.versionName);
                jsonObject.put("app_version_code", packageInfo.versionCode);
            }else {
                jsonObject.put("app_version_name", "");
                jsonObject.put("app_version_code", 0);
            }


            //Store full error object JSON string
            CollectedData_SaverLoader.saveData(context, jsonObject.toString());

            //increase error count
            com.sybero.insights.Config.Config_Functions.increaseConfigLong(context, "ID_SP_COUNT_RECORDED_ERRORS", 0L, 1L);

        }catch(Exception e){
            e.printStackTrace();
        }

    }



    //Method for outputting information strings to LOGCAT and the debug console
    public static synchronized void i(String tag, String message){
        try{

            if (output_information_to_logcat){
                Log.i(tag, message);
            }

            if (output_information_to_app_debug_console){
                debug_message_list.add(new Debug_Message(System.currentTimeMillis(), tag, message, "i"));
            }

            //Avoid that the debug_message_list exceeds its max length
            handleDebugMessageMaxListLength();

        }catch(Exception e){
            e.printStackTrace();
        }
    }



    //Method for outputting error strings to LOGCAT and the debug console
    public static synchronized void e(String tag, String message){
        try{

            if (output_error_to_logcat){
                Log.e(tag, message);
            }

            if (output_error_to_app_debug_console){
                debug_message_list.add(new Debug_Message(System.currentTimeMillis(), tag, message, "e"));
            }

            //Avoid that the debug_message_list exceeds its max length
            handleDebugMessageMaxListLength();

        }catch(Exception e){
            e.printStackTrace();
        }
    }



    //Method for handling the debug_messages_list, as the list has a max length. When this length is exceeded, the oldest messages are removed
    public static void handleDebugMessageMaxListLength(){
        try{

            //Remove oldest messages while max length is exceeded
            while (debug_message_list.size() > DEBUG_MESSAGE_LIST_MAX_LENGTH){
                debug_message_list.removeFirst();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }



    //Method for returning debug messages as a JSONArray, accepting the last message's ts.
    //Only messages that have a greater ts than the last_message_ts are returned
    public static synchronized org.json.JSONArray getDebugMessages(long last_message_ts){
        org.json.JSONArray debug_messages = new org.json.JSONArray();
        try{

            for (int i = 0; i < debug_message_list.size(); i++){
                if (debug_message_list.get(i).ts > last_message_ts){
                    org.json.JSONObject debug_message_json_object = new org.json.JSONObject();
                    debug_message_json_object.put("ts", debug_message_list.get(i).ts);
                    debug_message_json_object.put("tag", debug_message_list.get(i).tag);
                    debug_message_json_object.put("message", debug_message_list.get(i).message);
                    debug_message_json_object.put("type", debug_message_list.get(i).type);
                    debug_messages.put(debug_message_json_object);
                }
            }

            //Avoid that the debug_message_list exceeds its max length
            handleDebugMessageMaxListLength();

        }catch(Exception e){
            e.printStackTrace();
        }
        return debug_messages;
    }



    //Method for refreshing output settings
    public static void refreshSettings(Context context){

        //Get output settings from config
        output_information_to_logcat = com.sybero.insights.Config.Config_Functions.getConfigBoolean(context, "ID_SP_OUTPUT_INFORMATION_TO_LOGCAT", output_information_to_logcat);
        output_error_to_logcat = com.sybero.insights.Config.Config_Functions.getConfigBoolean(context, "ID_SP_OUTPUT_ERROR_TO_LOGCAT", output_error_to_logcat);
        output_information_to_app_debug_console = com.sybero.insights.Config.Config_Functions.getConfigBoolean(context, "ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE", output_information_to_app_debug_console);
        output_error_to_app_debug_console = com.sybero.insights.Config.Config_Functions.getConfigBoolean(context, "ID_SP_OUTPUT_ERROR_TO_APP_DEBUG_CONSOLE", output_error_to_app_debug_console);

    }


}

package com.sybero.insights.Debug;

//This class stores debug messages
public class Debug_Message {

    long ts = 0;
    String tag = "";
    String message = "";
    String type = "";

    //Constructor
    public Debug_Message(long ts, String tag, String message, String type) {
        //Truncate tag and message if max length is exceeded
        String tag_output = tag.length() <= ErrorManager.DEBUG_MESSAGE_LIST_MAX_TAG_LENGTH ? tag : tag.substring(0, ErrorManager.DEBUG_MESSAGE_LIST_MAX_TAG_LENGTH);
        String message_output = message.length() <= ErrorManager.DEBUG_MESSAGE_LIST_MAX_MESSAGE_LENGTH ? message : message.substring(0, ErrorManager.DEBUG_MESSAGE_LIST_MAX_MESSAGE_LENGTH);

        //Create object
        this.ts = ts;
        this.tag = tag_output;
        this.message = message_output;
        this.type = type;
    }

}

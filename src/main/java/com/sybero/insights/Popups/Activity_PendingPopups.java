/*
 * Shows the pending popups page in the shared WebView screen, with its own JavaScript bridge
 * exposed as "Android", the same name the main screen uses. Errors while setting it up are printed
 * and logged, not thrown.
 */
package com.sybero.insights.Popups;

import android.os.Bundle;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.WebViewActivityPrototype;

public class Activity_PendingPopups extends WebViewActivityPrototype {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //closed by the close extra:
            if(isFinishing()) {
                return;
            }

            showWebView(new Activity_PendingPopups_JavascriptInterface(this), "Android", Config_App.WEB_VIEW_BASE_DIRECTORY + "pending_popups.html", false);
        }catch(Exception e){
            e.printStackTrace();
            ErrorManager.log(this, "Undefined Error", e);
        }
    }
}

package com.sybero.insights;

import static org.robolectric.Shadows.shadowOf;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, as Android starts it (Application_Insights, then the
 * launcher Activity_Main), with the main servers pointed at the server stand-in of stubs/ on this
 * machine. Not a test: the README's start command runs it.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity_Main main = startMain();
        System.out.println("Main page: " + shadowOf(TestSupport.webViewOf(main)).getLastLoadedUrl());
        System.out.println("Server configuration: " + Config_App.server_base_urls);
        Activity_Main_JavascriptInterface android = mainInterface(main);
        System.out.println("Project state: " + new JSONObject(android.getConfig()).toString(2));

        String project_code = System.getProperty("project_code", "DEMO2026");
        System.out.println("Joining " + project_code + ": " + join(android, project_code, ""));
        System.out.println("Project state: " + new JSONObject(android.getConfig()).toString(2));
    }
}

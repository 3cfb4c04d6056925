/*
 * Base class for the Robolectric tests. Before each test it starts the Python server from stubs/
 * as both main servers and resets the static state that earlier tests may have changed. After each
 * test it stops that server. Its helpers start Activity_Main, fetch the page's "Android" bridge
 * and join a project the way the page does, waiting on the main looper for the asynchronous HTTP
 * answers.
 */
package com.sybero.insights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.TestSupport;
import com.sybero.insights.DataCollection.DataSynchronization;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in as the main servers; joins its project as the main page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application context = RuntimeEnvironment.getApplication();
    protected TestSupport server;

    @Before
    public void startStandIn() throws Exception {
        server = new TestSupport();
        server.asMainServers();
        // Clearing the URLs makes the app load the server configuration again for this test.
        Config_App.server_base_urls = null;
        Config_App.WEB_VIEW_BASE_DIRECTORY = Config_App.WEB_VIEW_BASE_DIRECTORY_EN;   // a German test ran before
        // These statics live on between tests in one JVM, so each test starts from 0.
        Application_Insights.lastDataCollectionServiceStart = 0;
        DataSynchronization.last_synchronization_ts = 0;
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Starts the launcher and waits for the server configuration from the main server. */
    protected Activity_Main startMain() {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        // Returns only after the main server configuration request has finished.
        TestSupport.waitFor(() -> !Config_Functions.is_loading_main_server_config);
        return main;
    }

    protected static Activity_Main_JavascriptInterface mainInterface(Activity main) {
        return (Activity_Main_JavascriptInterface) shadowOf(TestSupport.webViewOf(main)).getJavascriptInterface("Android");
    }

    protected static String join(Activity_Main_JavascriptInterface android, String project_code, String participant_code) {
        android.joinProject(project_code, participant_code);
        // The join ends when the status no longer starts with "waiting"; the final status is
        // returned, "ok" on success.
        TestSupport.waitFor(() -> !android.getProjectLoadingStatus().startsWith("waiting"));
        return android.getProjectLoadingStatus();
    }

    /** The main page's join with the stand-in's project code. */
    protected Activity_Main joinProject() {
        Activity_Main main = startMain();
        assertEquals("ok", join(mainInterface(main), "DEMO2026", ""));
        return main;
    }
}

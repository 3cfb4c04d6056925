/*
 * Drives Activity_Main and its JavaScript interface through Robolectric. The tests check what the
 * launcher loads, how links are routed, how joining and leaving a project change stored settings
 * and popup files, how missing popup files are recovered at start, and how debug messages are
 * filtered by time and output setting. context, server and helpers such as startMain, joinProject
 * and mainInterface come from AppTestBase. Tests that need a project call joinProject first, so
 * its popup files and schedule exist in the folder "42" of the external cache directory.
 */
package com.sybero.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.TestSupport;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Popups.Popups_SaverLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class MainScreenTest extends AppTestBase {

    /**
     * Resolves a file in the project's popup folder; "3/index.html", for example, points at the
     * unpacked page of popup 3.
     */
    private File popupFile(String name) {
        return new File(new File(context.getExternalCacheDir(), "42"), name);
    }

    @Test
    public void theLauncherOpensTheMainPageWithItsInterfaceAndLoadsTheServerConfiguration() throws Exception {
        Activity_Main main = startMain();
        assertEquals("file:///android_asset/html5-app-en/index.html", shadowOf(TestSupport.webViewOf(main)).getLastLoadedUrl());
        assertTrue(mainInterface(main).isAndroid());
        // Starting the main screen loads the server configuration, so the DEMO prefix now maps to
        // the test server's base URL.
        assertEquals(server.baseUrl, Config_App.server_base_urls.getString("DEMO"));
    }

    @Test
    public void aLinkToAnOutsidePageOpensInTheBrowserAndNotBesideTheInterface() {
        Activity_Main main = startMain();
        WebView webView = TestSupport.webViewOf(main);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page from the app's own assets stays in the WebView (false). The outside https link is
        // taken over (true) and handed on as an ACTION_VIEW intent that carries the same URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/html5-app-en/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "nl-rNL")
    public void inDutchTheLauncherOpensTheDutchPage() {
        context.onCreate();   // the app's start in a new process, after the reset of its static state
        assertEquals("file:///android_asset/html5-app-nl/index.html", shadowOf(TestSupport.webViewOf(startMain())).getLastLoadedUrl());
    }

    @Test
    public void joiningShowsTheProjectAndStoresItsPopupsAndSchedule() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(joinProject());

        JSONObject config = new JSONObject(android.getConfig());
        assertEquals("Everyday mood study", config.getString("information_title"));
        assertEquals("DEMO2026", config.getString("project_code"));
        assertTrue(config.getString("participant_code").startsWith("DEMO"));
        assertFalse(config.getBoolean("participant_information_accepted"));
        assertFalse(config.getBoolean("read_ringtone_settings"));
        assertTrue(popupFile("1.json").isFile());
        assertTrue(popupFile("3/index.html").isFile());
        // Popup 1's schedule holds a single entry, while popup 4's holds more than 100.
        assertEquals(1, Popups_SaverLoader.getPopupSchedule(context, 1).length());
        assertTrue(Popups_SaverLoader.getPopupSchedule(context, 4).length() > 100);

        // Accepting the participant information sets the flag to true in the configuration that
        // getConfig returns.
        android.acceptParticipantInformation();
        assertTrue(new JSONObject(android.getConfig()).getBoolean("participant_information_accepted"));
    }

    @Test
    public void leavingRemovesTheProjectSettingsAndPopupFiles() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(joinProject());
        android.acceptParticipantInformation();

        // Leaving clears the participant code and the acceptance flag and deletes the popup files.
        // It also removes the stored project id and popup source code, which the last two asserts
        // detect through their defaults -1 and "".
        android.leaveProject();
        JSONObject config = new JSONObject(android.getConfig());
        assertEquals("", config.getString("participant_code"));
        assertFalse(config.getBoolean("participant_information_accepted"));
        assertFalse(popupFile("1.json").exists());
        assertEquals(-1, Config_Functions.getConfigLong(context, Config_App.ID_SP_PROJECT_ID, -1));
        assertEquals("", Config_Functions.getConfigString(context, Config_App.ID_SP_POPUP_SOURCE_CODE + 1, ""));
    }

    @Test
    public void popupFilesMissingAtStartAreRestoredOrReloaded() {
        joinProject();
        assertTrue(popupFile("1.json").delete());
        // A fresh start notices the missing 1.json and writes it again, here while its source code
        // is still in the preferences.
        startMain();
        assertTrue(popupFile("1.json").isFile());

        // gone from the preferences too: reloaded from the server, queued behind the start's configuration request
        assertTrue(popupFile("2.json").delete());
        Config_Functions.putConfigString(context, Config_App.ID_SP_POPUP_SOURCE_CODE + 2, "");
        // The latch blocks AsyncTask's serial executor, so the activity's requests queue up behind
        // this task. Counting down releases them in order, and the test then waits until 2.json is
        // back and its source code is stored again.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Robolectric.buildActivity(Activity_Main.class).setup();
        hold.countDown();
        TestSupport.waitFor(() -> popupFile("2.json").isFile());
        assertTrue(Config_Functions.getConfigString(context, Config_App.ID_SP_POPUP_SOURCE_CODE + 2, "").contains("What influenced"));
    }

    @Test
    public void debugMessagesAfterAGivenTimeFollowTheOutputSettings() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(startMain());
        // The 2 ms sleeps put each message's timestamp after the starting point of the query.
        // Querying from the first message's own ts returns nothing, so messages must be strictly
        // later than the given time.
        long since = System.currentTimeMillis();
        Thread.sleep(2);
        ErrorManager.i("Test", "first message");
        JSONArray messages = new JSONArray(android.getDebugMessages(since));
        assertEquals(1, messages.length());
        assertEquals("first message", messages.getJSONObject(0).getString("message"));
        assertEquals(0, new JSONArray(android.getDebugMessages(messages.getJSONObject(0).getLong("ts"))).length());

        // With console output switched off and the settings reloaded, new info messages are not
        // listed. The last two lines set the preference back to true and reload it.
        Config_Functions.putConfigBoolean(context, Config_App.ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE, false);
        ErrorManager.refreshSettings(context);
        long later = System.currentTimeMillis();
        Thread.sleep(2);
        ErrorManager.i("Test", "hidden message");
        assertEquals(0, new JSONArray(android.getDebugMessages(later)).length());
        Config_Functions.putConfigBoolean(context, Config_App.ID_SP_OUTPUT_INFORMATION_TO_APP_DEBUG_CONSOLE, true);
        ErrorManager.refreshSettings(context);
    }
}

/*
 * Checks the app's exchange with the test server that TestSupport runs. Covered are loading and
 * storing the server configuration, the error strings a join returns, downloads without a length
 * or broken off, rejoining as an existing participant, and trusting an unverified certificate.
 * join, joinProject and server come from AppTestBase. Several tests stop the shared server and
 * start a TestSupport with options such as "--no-length", "--cut", "--cert" or "--port", calling
 * asMainServers where the app must reach it through the main-server configuration.
 */
package com.sybero.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import com.sybero.insights.Config.Config_App;
import com.sybero.insights.Config.Config_Functions;
import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Config.TestSupport;
import com.sybero.insights.DataCollection.CollectedData_SaverLoader;
import com.sybero.insights.DataCollection.DataSynchronization;
import com.sybero.insights.Popups.Popups_SaverLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class ServerTest extends AppTestBase {

    @Test
    public void serverConfigurationIsLoadedFromAMainServerAndStored() throws Exception {
        Config_Functions.loadServerConfigFromMainServer(context);
        // The load runs asynchronously and is_loading_main_server_config stays true until it ends,
        // so the test polls the flag before reading the stored URLs.
        TestSupport.waitFor(() -> !Config_Functions.is_loading_main_server_config);
        assertEquals(server.baseUrl, new JSONObject(Config_Functions.getConfigString(context, Config_App.ID_SP_SERVER_BASE_URLS, null)).getString("DEMO"));

        // Clearing the in-memory copy shows that the second load reads the stored preference.
        Config_App.server_base_urls = null;
        assertTrue(Config_Functions.loadServerConfigFromLocalStorage(context));
        assertEquals(server.baseUrl, Config_App.server_base_urls.getString("DEMO"));
    }

    @Test
    public void wrongCodesEndInErrorCode() {
        Activity_Main_JavascriptInterface android = mainInterface(startMain());
        assertEquals("error:code", join(android, "XYZW2026", ""));   // no server for the prefix
        assertEquals("error:code", join(android, "DEMO9999", ""));   // the server doesn't know it
        assertEquals("error:code", join(android, "DEMO", ""));       // too short
    }

    @Test
    public void anUnreachableServerIsNoCertificateFailure() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(startMain());
        server.stop();
        // Waiting for the process ensures nothing answers at the address, so the join ends in
        // "error:unknown" and no certificate dialog may appear.
        server.process.waitFor();
        assertEquals("error:unknown", join(android, "DEMO2026", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPopupThatCannotBeStoredEndsTheJoinInErrorFiles() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(startMain());
        // A plain file named "42" sits where the project's popup folder would be created, so
        // storing the popups fails.
        assertTrue(new File(context.getExternalCacheDir(), "42").createNewFile());   // no folder for the project's popups
        assertEquals("error:files", join(android, "DEMO2026", ""));
    }

    @Test
    public void projectDataWithoutALengthIsCompleteAtItsEnd() throws Exception {
        server.stop();
        // This server sends project data without a length; the join must read to the end of the
        // stream and still get all 4 popups.
        server = new TestSupport("--no-length");
        server.asMainServers();
        joinProject();
        assertEquals(4, new Config_Project(context).popups.length());
    }

    @Test
    public void aBrokenOffDownloadIsCompletedInParts() throws Exception {
        server.stop();
        // The server breaks the first download off after 700 bytes. The app requests the rest from
        // offset 700, as the server output shows, and the joined data gives project 42 with 4
        // popups.
        server = new TestSupport("--cut", "700");
        server.asMainServers();
        joinProject();
        assertTrue(server.output.contains("project data from offset 700"));
        Config_Project project = new Config_Project(context);
        assertEquals(42, project.project_id);
        assertEquals(4, project.popups.length());
    }

    @Test
    public void aRejoinBlocksTheScheduleEntriesBeforeTheLastAnswerTheServerReceived() throws Exception {
        Activity_Main_JavascriptInterface android = mainInterface(joinProject());
        Config_Project project = new Config_Project(context);
        JSONObject answer = new JSONObject().put("record_type", "popup").put("popup_id", 1).put("ts", System.currentTimeMillis());
        // Saves an answer to popup 1, synchronizes it and waits until the data buffer is empty, so
        // the server has received the answer before the rejoin.
        CollectedData_SaverLoader.saveData(context, answer.toString());
        new DataSynchronization(context, project).synchronize();
        TestSupport.waitFor(() -> StorageTest.dataBuffer(context).length() == 0);

        // a new phone: no schedule yet
        context.getContentResolver().delete(Uri.parse("content://com.sybero.insights.contentprovider.db/popups_schedule"), null, null);
        android.leaveProject();
        // Rejoining with an empty project code and the existing participant code returns "ok". The
        // rebuilt schedule of popup 1 holds one entry already marked processed, so nothing is
        // pending, and the participant code stays the same.
        assertEquals("ok", join(android, "", project.participant_code));

        JSONArray schedule = Popups_SaverLoader.getPopupSchedule(context, 1);
        assertEquals(1, schedule.length());
        assertEquals(1, schedule.getJSONObject(0).getInt("processed"));
        assertEquals(0, Popups_SaverLoader.findPendingPopups(context).length);
        assertEquals(project.participant_code, new Config_Project(context).participant_code);
    }

    @Test
    public void anUnverifiedCertificateIsUsedOnceTheParticipantTrustsIt() throws Exception {
        server.stop();
        server = new TestSupport("--cert", "src/test/resources/ssl/cert.pem", "--key", "src/test/resources/ssl/key.pem");
        Activity_Main_JavascriptInterface android = mainInterface(startMain());
        // The URLs point straight at this HTTPS server, which is not set up through asMainServers.
        Config_App.server_base_urls = new JSONObject().put("DEMO", server.baseUrl);

        // The first join fails with "error:ssl" and shows a warning. Pressing its positive button
        // and idling the looper records the participant's trust, so the second join succeeds.
        assertEquals("error:ssl", join(android, "DEMO2026", ""));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ok", join(android, "DEMO2026", ""));
        assertEquals(42, new Config_Project(context).project_id);

        // another certificate on the same server address is not trusted with it
        String port = server.baseUrl.replaceAll(".*:(\\d+)/$", "$1");
        server.stop();
        server.process.waitFor();
        server = new TestSupport("--cert", "src/test/resources/ssl/other_cert.pem", "--key", "src/test/resources/ssl/key.pem", "--port", port);
        assertEquals("error:ssl", join(android, "DEMO2026", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", join(android, "DEMO2026", ""));   // once the participant trusts it in its place
    }
}

/*
 * Runs the Python script stubs/server.py as a child process, with any given arguments. The first
 * line it prints gives the base URL. The rest of its output is collected in the background so
 * tests can check it. Static helpers let a test drive the Robolectric main looper until a
 * condition holds, and find the WebView inside an activity.
 */
package com.sybero.insights.Config;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in of stubs/ and waits for the app's asynchronous work. */
public class TestSupport {

    public final Process process;
    public final String baseUrl;
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public TestSupport(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server.py"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The constructor blocks until the script prints its first line, for example "listening "
        // followed by the URL.
        baseUrl = out.readLine().substring("listening ".length());
        // Every later line is kept in output; DataCollectionTest looks for lines such as "received
        // 3 records from" plus a participant code.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) output.add(line);
            } catch (IOException ignored) {
            }
        });
        // As a daemon thread, the reader doesn't keep the JVM alive once the tests end.
        reader.setDaemon(true);
        reader.start();
        // The flag is cleared so that waiting in startMain starts from a known state.
        Config_Functions.is_loading_main_server_config = false;
    }

    /** Points the main-server setting at this stand-in. */
    public void asMainServers() {
        // The last character of baseUrl is dropped before it is used as both main server URLs.
        String root = baseUrl.substring(0, baseUrl.length() - 1);
        Config_Functions.main_server_base_url_1 = root;
        Config_Functions.main_server_base_url_2 = root;
    }

    public void stop() {
        process.destroy();
    }

    /** Runs the main looper until the condition holds (the HTTP requests run in the background). */
    public static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 30 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs work posted to the main looper, such as the HTTP answer handlers;
            // without it, those handlers never run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause gives the background request threads time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static WebView webViewOf(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        // The search is depth first and returns the first WebView it finds, or null when there is
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

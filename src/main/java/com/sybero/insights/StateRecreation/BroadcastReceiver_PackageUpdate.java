/*
 * Listens for package change broadcasts and uses them as a cue to bring back the data collection
 * service. Settings are refreshed for every broadcast, but the service is restored only for the
 * install, add, change, replace and restart actions, and only if collection was running.
 */
package com.sybero.insights.StateRecreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sybero.insights.Debug.ErrorManager;

public class BroadcastReceiver_PackageUpdate extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // refresh preferences, if they've changed
            ErrorManager.refreshSettings(context);

            // get action name
            String action = intent.getAction();

            // on package changes or installs, restore the app's state
            if (action.equals("android.intent.action.PACKAGE_CHANGED") || action.equals("android.intent.action.PACKAGE_REPLACED") || action.equals("android.intent.action.PACKAGE_ADDED") || action.equals("android.intent.action.PACKAGE_RESTARTED") || action.equals("android.intent.action.INSTALL_PACKAGE")) {

                // Only the five listed package actions reach here, and any other action stops
                // after the settings refresh.
                ErrorManager.i("Broadcast Receiver", "Package Update");

                ServiceStateRecreation.restoreAppState(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorManager.log(context, "Undefined Error", e);
        }
    }
}

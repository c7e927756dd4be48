/*
 * Counts and remembers installs of apps that the ad network promotes. onReceive takes the new
 * package's name from the broadcast's data and then, on a worker thread, compares it with the
 * featured and regular apps from AdManager. On a match it reports the install to the server and
 * appends the name to a comma-separated preference. goAsync keeps the broadcast open until that
 * thread calls finish.
 */
package com.ixnotro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnotro.utils.App;

import java.util.ArrayList;

/**
 * Receives package installs. When the installed package is one of the ad network's apps, its
 * install is counted on the server and the package is added to the "installed_apps" list that
 * EarnCoinsListActivity leaves out.
 */
public class InstallReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // For a package:com.example.app URI this gives com.example.app.
        final String packageName = intent.getData().getSchemeSpecificPart();
        final PendingResult result = goAsync();
        // The apps list may come from the server, so it is read off the main thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                AdManager adManager = AdManager.getInstance(context.getApplicationContext());
                ArrayList<App> apps = adManager.getFeaturedApps();
                apps.addAll(adManager.getApps());
                for(App app : apps)
                {
                    // Only the part of the stored package name before the first '&' is compared,
                    // so com.example.app&x matches an install of com.example.app.
                    if(app.getPackageName().split("&")[0].equals(packageName))
                    {
                        AdManager.increaseInstallCount(app.getId(), adManager.sdkKey);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        String installedApps = prefs.getString("installed_apps", null);
                        // Example: a missing list becomes com.a, then com.a,com.b after the next
                        // match. commit writes the preference before the receiver is finished.
                        prefs.edit().putString("installed_apps", installedApps == null ? packageName
                                : installedApps + "," + packageName).commit();
                        // Stopping at the first match counts an install once, even when the
                        // package is listed both as featured and as regular.
                        break;
                    }
                }
                // This runs whether or not a match was found, and ends the broadcast that goAsync
                // kept open.
                result.finish();
            }
        }).start();
    }
}

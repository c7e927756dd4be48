/*
 * Static helpers for the library: reading the SDK key resource, turning a server JSON object into
 * an App, reading a stream to text, and asking the package manager whether a package is installed.
 */
package com.ixnotro.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixnotro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * The key that the ad network gives this app, from the sdk_key string resource.
     */
    public static String getSDKKey(Context context)
    {
        return context.getString(R.string.sdk_key);
    }

    public static App jsonObjectToApp(JSONObject jsonObject) throws JSONException
    {
        // getInt and getString throw JSONException when a key is missing, so an object that lacks
        // any of these five keys gives no App.
        return new App(jsonObject.getInt("id"), jsonObject.getString("title"),
                jsonObject.getString("slogan"), jsonObject.getString("package"),
                jsonObject.getString("icon"));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String convertStreamToString(InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try
        {
            // Copies the stream 4096 bytes at a time until read returns -1 at its end.
            for(int n = is.read(buffer); n != -1; n = is.read(buffer))
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            // The stream is closed even when a read fails.
            is.close();
        }
        return out.toString("UTF-8");
    }

    public static boolean isAppInstalled(Context context, String packageName)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}

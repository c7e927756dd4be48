/*
 * Wraps the info level of android.util.Log behind a static switch. The switch is on by default,
 * and enableLogging turns it off for every caller in the process.
 */
package com.ixnotro.utils;

import android.util.Log;

/**
 * The library's log, which can be switched off.
 */
public class APSLog
{
    private static final String TAG = "Ixnotro";
    private static boolean enabled = true;

    public static void enableLogging(boolean enable)
    {
        enabled = enable;
    }

    public static void i(String msg)
    {
        i(TAG, msg);
    }

    public static void i(String tag, String msg)
    {
        if(enabled)
        {
            Log.i(tag, msg);
        }
    }
}

/*
 * Tells tablets from phones by the screen layout's size bits.
 */
package com.ixnotro.utils;

import android.content.Context;
import android.content.res.Configuration;

public class UtilsMopub
{
    /**
     * A tablet is a device whose screen size is large or more.
     */
    public static boolean isTablet(Context context)
    {
        // Masking keeps only the size bits. Large and xlarge screens both count as tablets; normal
        // and small screens do not.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

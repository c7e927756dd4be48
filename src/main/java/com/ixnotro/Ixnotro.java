/*
 * Static helpers for promoting the host app and others: a themed dialog builder, a launcher for
 * EarnCoinsListActivity and a rate-or-more-apps flow. rateOrShowMoreApps reads the "rated_pref"
 * flag from the default preferences. While the flag is unset it shows a rating dialog, and either
 * button closes the calling activity. Only the positive button sets the flag and opens the app's
 * market page, and later calls then go straight to the app list and close the caller.
 */
package com.ixnotro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixnotro.utils.IConstants;

/**
 *  This class provides all the utility methods for showing announcements.
 */
public class Ixnotro 
{	
	/**
	 * Returns an AlertDialog.Builder depending whether the SDK version is 
	 * Honeycomb or newer.
	 * 
	 * @param context
	 * 
	 * @return Returns AlertDialog.Builder with THEME_HOLO_LIGHT style for 
	 * 			Honeycomb and above.
	 */
	@SuppressLint("NewApi")
	public static AlertDialog.Builder getAlertDialogBuilder(Activity context)
	{
		AlertDialog.Builder ad;
		
		// Build.VERSION.SDK is the API level as a string; for example "10" is below HONEYCOMB
		// (11), so the default theme is used.
		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
		{
			ad = new AlertDialog.Builder(context);
		}
		else
		{
			// This two-argument constructor exists only from API 11, which is why the method
			// suppresses the NewApi lint check.
			ad = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		}
		return ad;
	}
	
	/**
	 * Starts EarnCoinsListActivity, the list of more apps.
	 * 
	 * @param context
	 */
	public static void showMoreApps(Activity context)
	{
		Intent intent = new Intent(context, EarnCoinsListActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Displays dialog asking users if they would like to rate your app.
	 * If users answer "yes" the app's market page is opened.
	 * If the app was already rated EarnCoinsListActivity will be started.
	 */
	public static void rateOrShowMoreApps(final Activity context)
	{
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // One editor is shared by the button listeners and the counter code below.
        final SharedPreferences.Editor editor = prefs.edit();

        boolean rated = prefs.getBoolean("rated_pref", false);

        final String appName = context.getString(R.string.app_name);
        final String appLabel = context.getString(R.string.app);
        AlertDialog.Builder alertDialogBuilder = getAlertDialogBuilder(context);

        // The message resource is a format string that receives the app name.
        alertDialogBuilder.setMessage(String.format(
        		context.getString(R.string.rate_message), appName));

        alertDialogBuilder.setPositiveButton(
        		String.format(context.getString(R.string.rate), appLabel), 
        		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
            	// The flag is saved before the market page opens, so later calls skip the dialog
            	// and show the app list.
            	editor.putBoolean("rated_pref", true);
                editor.commit();
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IConstants.MARKET_APP_URL +
		    					context.getPackageName()));
		    	context.startActivity(myIntent);
		    	// Either button ends the calling activity after closing the dialog.
		    	context.finish();
        }});

        alertDialogBuilder.setNegativeButton(context.getString(R.string.rate_later), 
        		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	// This button leaves the flag unset, so the dialog appears again on the next call.
	        	dialog.cancel();
	        	context.finish();
	        }});
        
        if(!rated)
        {
            int usedAppsTimes = prefs.getInt("times_used_pref", 0);
            usedAppsTimes++;
            editor.putInt("times_used_pref", usedAppsTimes);
            editor.commit();

            editor.putInt("times_used_pref", 0);
            editor.commit();

            alertDialogBuilder.show();
        }
		else
		{
			// Once rated, the list is opened and the caller is finished without showing a dialog.
			showMoreApps(context);
			context.finish();
		}
        
	}
	
}

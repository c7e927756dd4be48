/*
 * Shows a list of promoted apps that are not installed yet, each row offering a fixed number of
 * coins. Every onResume clears the list and starts an AppsDownloaderTask. The task reads a
 * comma-separated list of recorded installs from the default preferences and fetches the featured
 * app and then the full list through the shared AdManager. It publishes every app that is neither
 * recorded nor installed on the device, and onProgressUpdate adds each one to the adapter on the
 * UI thread. The adapter is backed by the same apps list that onListItemClick and getView index,
 * so a tapped position maps straight to its App, whose view is counted before its market page
 * opens.
 */
package com.ixnotro;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotro.images.ImageLoader;
import com.ixnotro.utils.APSLog;
import com.ixnotro.utils.App;
import com.ixnotro.utils.IConstants;
import com.ixnotro.utils.Utils;

import java.util.ArrayList;

/**
 * This list activity displays the featured app and the other apps that are not installed yet,
 * offering coins for downloading each of them.
 */
public class EarnCoinsListActivity extends ListActivity
{
	/**
	 * The adapter's backing list: adapter.add appends here, so list positions and indexes into
	 * this list always match.
	 */
	private ArrayList<App> apps;
	private AppsListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyLabel;
	/**
	 * Shown in every row title; 500 unless the starting intent carries DEFAULT_COINS_AMOUNT.
	 */
	public int coinsAmount = 500;
	private AdManager adManager;
	private AppsDownloaderTask appsDownloader;
		
	/**
     * Creates the activity and shows a list view with the apps. For every item from 
     * the list user can directly access the application in Google Play.
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        try
        {
        	coinsAmount  = getIntent().getIntExtra("DEFAULT_COINS_AMOUNT", 500);
        }
        catch(Exception e){coinsAmount = 500;}
        
        setContentView(R.layout.mt_more_apps_listview);
        this.progressBar = (ProgressBar)findViewById(R.id.emptyProgress);
        this.progressBar.setVisibility(View.GONE);

        this.emptyLabel = (TextView)findViewById(R.id.emptyLabel);
        this.emptyLabel.setVisibility(View.GONE);

        this.apps = new ArrayList<App>();
        // Must come after apps is assigned, because the adapter constructor hands this list to
        // ArrayAdapter as its storage.
        this.adapter = new AppsListAdapter(this);
        this.setListAdapter(adapter);
        APSLog.enableLogging(false);
        
        adManager = AdManager.getInstance(getApplicationContext());
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Clearing on every resume makes each visit rebuild the list from scratch rather than
    	// appending the apps a second time.
    	this.adapter.clear();
    	this.loadData(); 
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {	
        // When the featured app was published it was added first, so it sits at position 0.
        App currentApp = apps.get(position);
        adManager.increaseViewCount(currentApp.getId());
        try
        {
        	// The full package name goes into the market URI here, while the install checks in the
        	// task use only the part before the first "&".
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(IConstants.MARKET_APP_URL + 
            		currentApp.getPackageName()));
        	startActivity(i);
        }
        catch(Exception e)
        {
        	// startActivity throws when no activity can handle the market URI; the toast reports
        	// this.
        	Toast.makeText(getApplicationContext(), "Market not installed!", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Loads the apps of the list in a separate thread.
     */
    public void loadData()
    {
    	this.showLoading();
    	// A task still running from before would add its apps to the cleared list as well.
    	if(appsDownloader != null)
    	{
    		// cancel(false) does not stop the running doInBackground; the isCancelled check in
    		// onProgressUpdate is what drops its results.
    		appsDownloader.cancel(false);
    	}
    	appsDownloader = new AppsDownloaderTask();
        appsDownloader.execute();
    }
    
    
    /**
     * Show the loading indicator and set the loading 
     * placeholder text.
     * Use this method to notify the user that the data for the list is beeing loaded.
     */
    public void showLoading()
    {
    	this.progressBar.setVisibility(View.VISIBLE);
    	this.emptyLabel.setVisibility(View.VISIBLE);
    	this.emptyLabel.setText("loading...");
    }
    
    /**
     * Hide the loading indicator and set the placeholder text to "".
     */
    public void hideLoading()
    {
    	// Called from onPostExecute once the task has finished; it hides the indicator and clears
    	// the placeholder text.
    	this.progressBar.setVisibility(View.INVISIBLE);
    	this.emptyLabel.setVisibility(View.INVISIBLE);
    	this.emptyLabel.setText("");
    }

    /**
     * ImageView and TextView used to populate the list.
     */
    static class ViewHolder 
    {
       /**
        * Holds the row's views so findViewById runs only once per inflated row and recycled rows
        * reuse the lookups.
        */
       TextView title;
       TextView slogan;
       ImageView thumbnail, hotImg;
    }
    
    /**
     * This adapter is used to populate the list its done this way to improve the performance.
     */
    public class AppsListAdapter extends ArrayAdapter<App>
    {
    	private LayoutInflater inflater = null;
    	
    	public ImageLoader imageLoader; 
    	
       public AppsListAdapter(Activity a) 
       {
          // Passing the activity's apps list makes the adapter and the activity share one list.
          super(a, R.layout.mt_list_row, apps);

          inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          imageLoader = new ImageLoader(getApplicationContext());
       }

       @Override
       public View getView(final int position, View convertView, ViewGroup parent) 
       {
          ViewHolder viewHolder;
          App currentApp = apps.get(position);

          // A new row is inflated only when no recycled view is supplied; otherwise its holder
          // comes back from the tag.
          if (convertView == null) 
          {
             viewHolder = new ViewHolder();
             convertView = inflater.inflate(R.layout.mt_list_row, null);
             viewHolder.title = (TextView)convertView.findViewById(R.id.title);
             viewHolder.slogan = (TextView)convertView.findViewById(R.id.slogan);
             viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
             viewHolder.hotImg = (ImageView)convertView.findViewById(R.id.hotImg);
             convertView.setTag(viewHolder);
          } 
          else
          {
             viewHolder = (ViewHolder)convertView.getTag();
          }
          // Positions 0, 1 and 2 show the animated badge; both branches set visibility because a
          // recycled row may still carry the badge from an earlier position.
          if(position > 2)
          {
        	  viewHolder.hotImg.setVisibility(View.GONE);
          }
          else
          {
        	  viewHolder.hotImg.setVisibility(View.VISIBLE);
              // The badge drawable must be an AnimationDrawable; start is posted to the view's
              // queue so it runs after getView returns rather than inside it.
              final AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.hotImg.getDrawable();
              viewHolder.hotImg.post(new Runnable() 
              {
                  @Override
                  public void run() 
                  {
               	   frameAnimation.start();
                  }
              });
          }
          // Every row has the same title; only the slogan and icon differ per app.
          viewHolder.title.setText("Earn "+coinsAmount+" Coins "  + "download");
          
          viewHolder.slogan.setText(currentApp.getTitle() + " for free!");
          imageLoader.DisplayImage(currentApp.getIconPath(), viewHolder.thumbnail);
          
          return convertView;
       }
    }
    
    /**
     * This asynchronous task loads the featured app and the apps list and publishes
     * every app that is not installed yet.
     */
    class AppsDownloaderTask extends AsyncTask<Void, App, Void>
    {
       @Override
       protected Void doInBackground(Void... params) 
       {
    	  SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	  // Package names recorded as installed, stored as one comma-separated string.
    	  String installedApps = pref.getString("installed_apps", null);
    	  if(installedApps != null)
    	  {
    		  Log.e("already installed apps are ", installedApps);
    	  }
    	  String[] installedAppsList = null;
    	  try
    	  {
    		  // When nothing is stored, split throws on null and the list stays null, which both
    		  // loops below treat as no recorded installs.
    		  installedAppsList = installedApps.split(",");
    	  }
    	  catch(Exception e)
    	  {
    		  if(installedApps == null)
    		  {
    		  }
    		  else if(installedApps.length() > 0)
    		  {
    			  installedAppsList = new String[] {installedApps};
    		  }
    	  }
          
          App featured = null;
          try
          {
              // get(0) throws when there is no featured app, leaving featured null so that part is
              // skipped.
              featured = adManager.getFeaturedApps().get(0);
          }
          catch(Exception e){}
          
              if(featured != null)
              {
                  boolean isFeaturedAppInstalled = false;
            	  if(installedAppsList != null)
            	  {
                  for(String appName: installedAppsList)
                  {
                  	
                      // The featured app is compared by its full package name, while list apps are
                      // compared by the text before the first "&".
                      if(appName.compareTo(featured.getPackageName()) == 0)
                      {
                    	 isFeaturedAppInstalled = true;
                    	 break;
                      }
                  }
            	  }
                 // Published only when it is neither in the recorded list nor reported as
                 // installed on the device.
                 if(!isFeaturedAppInstalled && Utils.isAppInstalled(getApplicationContext(), featured.getPackageName()) == false)
                 {
                	 this.publishProgress(featured);
                 }
              }
          // A second call into getAppsData; within the cache timeout it reads the string cached by
          // the featured call above.
          ArrayList<App> appList = adManager.getApps();
        for(App appTemp: appList)
        {
            boolean isAppInstalled = false;
            if(installedAppsList != null)
            {
            for(String appName: installedAppsList)
            {
                // Example: "com.a.b&ref=x" is compared as "com.a.b".
                if(appName.compareTo(appTemp.getPackageName().split("&")[0]) == 0)
                {
               	 isAppInstalled = true;
               	 break;
                }
            }
            }
            if(!isAppInstalled && Utils.isAppInstalled(getApplicationContext(), appTemp.getPackageName().split("&")[0]) == false)
            {
            	// Each app is delivered to the UI thread on its own, so rows appear as they are
            	// found.
            	this.publishProgress(appTemp);
            }
       }
          return null;
       }
       /**
        * Called on the UI thread for every published app, which is added to the list.
        */
       @Override
       protected void onProgressUpdate(App... values) 
       {
          // Updates still queued from a cancelled task are dropped so they don't land in the list
          // rebuilt by the newer task.
          if(!isCancelled())
          {
             adapter.add(values[0]);
          }
       }
       
       @Override
       protected void onPostExecute(Void result) 
       {
          // AsyncTask skips onPostExecute for a cancelled task, so only the latest task hides the
          // loading indicator.
          hideLoading();
       }
    }
}

/*
 * A layout view that hides itself and loads the featured app in the background when constructed.
 * Once the app is known not to be installed, it fills in the icon, title and slogan, shows itself
 * and sets a tap handler. The handler counts a view and opens the app's market page. Unlike
 * FeatureIconView it has no fallback, so an installed or missing featured app leaves it hidden.
 */
package com.ixnotro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotro.images.ImageLoader;
import com.ixnotro.utils.App;
import com.ixnotro.utils.IConstants;
import com.ixnotro.utils.Utils;

/**
 * Gets the featured application associated with your application from the server. The featured 
 * item displays the featured application icon, application title and slogan.
 */
@Deprecated
public class FeatureView extends RelativeLayout 
{
    private Context context;
    private AdManager adManager;
    private ImageLoader imageLoader;
    private App featuredApp;
    
    private View rootView;
    
    private TextView titleView;
    private ImageView iconView;
    private TextView sloganView;
    
    private RelativeLayout featuredLayout = null;
    
    /**
     * Loads in the layout from the adc_featured_view layout.
     * 
     * @param context
     * @param attrs
     */
    public FeatureView(Context context, AttributeSet attrs) 
    {
       super(context, attrs);
       this.context = context;
       
       adManager = AdManager.getInstance(this.context);
       imageLoader = new ImageLoader(this.context); 
       
       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       // Inflating with this view as root attaches the layout and returns this view, so rootView
       // is the whole view.
       rootView = inflater.inflate(R.layout.adc_featured_view, this);
       
       featuredLayout = (RelativeLayout)findViewById(R.id.featuredAppLayout);
       
       titleView = (TextView)rootView.findViewById(R.id.title);
       iconView = (ImageView)findViewById(R.id.featuredImage);
       titleView = (TextView)rootView.findViewById(R.id.featuredTitle);
       sloganView = (TextView)rootView.findViewById(R.id.featuredSlogan);
       
       // Hidden until onPostExecute confirms that there is a featured app that is not installed.
       rootView.setVisibility(View.GONE);
       
       // Started from the constructor, so every inflation of this view fetches the data again.
       FeaturedAppsDownloaderTask featuredDownloaderTask = new FeaturedAppsDownloaderTask();
       featuredDownloaderTask.execute();
    }
    
    /**
     * Shows the featured app's view.
     */
    public void show()
    {
       rootView.setVisibility(View.VISIBLE);
    }
    
    /**
     * This asynchronous task loads the featured app and shows it if it is not installed yet.
     */
    class FeaturedAppsDownloaderTask extends AsyncTask<Void, App, Void>
    {
       @Override
       protected Void doInBackground(Void... params) 
       {
          try
          {
             // get(0) throws when the featured list is empty, leaving featuredApp null.
             featuredApp = adManager.getFeaturedApps().get(0);
          }
          catch(Exception e){}

          return null;
       }
       
       @Override
       protected void onProgressUpdate(App... values) 
       {
       }
       
       @Override
       protected void onPostExecute(Void result) 
       {
          if(featuredApp != null)
          {
             // Checks the full package name, without cutting it at "&" as the list-based checks
             // do.
             if(Utils.isAppInstalled(getContext(), featuredApp.getPackageName()) == false)
             {
                titleView.setText(featuredApp.getTitle());
                sloganView.setText(featuredApp.getSlogan());
                imageLoader.DisplayImage(featuredApp.getIconPath(), iconView);
                show();
                
                // The listener is set only when the view is shown, so a hidden view never opens
                // the market.
                featuredLayout.setOnClickListener(new OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        adManager.increaseViewCount(featuredApp.getId());
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(IConstants.MARKET_APP_URL +
                	                            featuredApp.getPackageName()));
                        try
                        {
                        	// startActivity throws when no activity can handle the market URI,
                        	// which the toast reports.
                        	context.startActivity(myIntent);
                        }
                        catch(Exception e){Toast.makeText(context, "Market not installed!", Toast.LENGTH_SHORT).show();}
                    }
                });
             }
          }
       }
    }
}

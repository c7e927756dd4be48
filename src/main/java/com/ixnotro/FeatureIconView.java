/*
 * A layout view that starts hidden and loads the featured app in the background as soon as it is
 * constructed. Once loaded it shows the app's icon with a wobble animation, and a tap counts a
 * view and opens the app's market page. When the featured app is already installed, it shows the
 * first app from the full list that is not installed instead, and stays hidden if there is none.
 * featuredApp and apps are written on the background thread in doInBackground and read on the UI
 * thread in onPostExecute.
 */
package com.ixnotro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixnotro.images.ImageLoader;
import com.ixnotro.utils.App;
import com.ixnotro.utils.IConstants;
import com.ixnotro.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the featured application associated with your application from the server. The featured 
 * item displays the featured application icon 
 */
public class FeatureIconView extends RelativeLayout 
{
    private Context context;
    private AdManager adManager;
    private ImageLoader imageLoader;
    private App featuredApp;

    /**
     * Starts empty so the fallback loop in onPostExecute finds nothing when the download fails.
     */
    private List<App> apps = new ArrayList<App>();
    private View rootView;

    private RelativeLayout featuredLayout = null;
    private ImageView featuredImage;

    Animation wobbleAnimation;
    
    /**
     * Loads in the layout from the adc_featured_icon_view layout.
     * 
     * @param context
     * @param attrs
     */
    public FeatureIconView(Context context, AttributeSet attrs) 
    {
       super(context, attrs);
       this.context = context;

       adManager = AdManager.getInstance(this.context);
       imageLoader = new ImageLoader(this.context);

       LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       // Inflating with this view as root attaches the layout as its children and returns this
       // view, so setting rootView's visibility hides or shows the whole view.
       rootView = inflater.inflate(R.layout.adc_featured_icon_view, this);

       featuredLayout = (RelativeLayout)findViewById(R.id.featuredIconAppLayout);
       featuredImage = (ImageView)findViewById(R.id.featuredIconImage);
       
       rootView.setVisibility(View.GONE);

       wobbleAnimation = AnimationUtils.loadAnimation(context, R.anim.wobble);

       // Started from the constructor, so each inflation of this view runs its own fetch.
       FeaturedAppsDownloaderTask featuredDownloaderTask = new FeaturedAppsDownloaderTask();
       featuredDownloaderTask.execute();
    }

    /**
     * Shows the featured app's view.
     */
    public void show()
    {
       this.rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Animates the featured app's icon and enables click.
     * An onClickListener is set to allow users to click on it and increases the view count for 
     * the featured app.
     */
    private void featuredAppLoaded()
    {
       // Needs a non-null featuredApp; it is called only from onPostExecute after that check.
       imageLoader.DisplayImage(featuredApp.getIconPath(), featuredImage);
       this.show();
       wobbleAnimation.reset();
       // Keeps the icon at the animation's final state once it ends.
       wobbleAnimation.setFillAfter(true);
       featuredImage.startAnimation(wobbleAnimation);

       // The listener reads featuredApp at tap time, so it opens whichever app was chosen in
       // onPostExecute.
       featuredLayout.setOnClickListener(new OnClickListener() 
       {
          @Override
          public void onClick(View v) 
          {
             adManager.increaseViewCount(featuredApp.getId());
             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IConstants.MARKET_APP_URL + 
            		 featuredApp.getPackageName()));
             try
             {
            	 context.startActivity(intent);
             }
             catch(Exception e){Toast.makeText(context, "Market not installed!", Toast.LENGTH_SHORT).show();}
          }
       });
    }

    /**
     * This asynchronous task loads the featured app and the apps list. If the featured app 
     * is already installed, the first app of the list that is not installed is shown instead.
     */
    class FeaturedAppsDownloaderTask extends AsyncTask<Void, App, Void>
    {
       @Override
       protected Void doInBackground(Void... params) 
       {
          try
          {
             // When the featured list is empty, get(0) throws before getApps runs, so apps stays
             // empty and nothing is shown.
             featuredApp = adManager.getFeaturedApps().get(0);
             apps = adManager.getApps();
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
          // Null means no featured app or a failed load; the view then stays GONE.
          if(featuredApp != null)
          {
             if(Utils.isAppInstalled(getContext(), featuredApp.getPackageName()) == false)
             {
                featuredAppLoaded();
             }
             else
             {
                for(App app: apps)
                {
                   // List apps are checked by the part of the package name before the first "&",
                   // the featured app by its full name.
                   if(Utils.isAppInstalled(getContext(), app.getPackageName().split("&")[0]) == false)
                   {
                      // The replacement becomes the app whose icon is shown and whose view is
                      // counted on a tap.
                      featuredApp = app;
                      featuredAppLoaded();
                      break;
                   }
                }
             }
          }
       }
    }
}

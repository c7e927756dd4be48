/*
 * Keeps one shared instance that loads a JSON list of promoted apps from the server, caches it,
 * and sends view and install counts back to the server. getApps and getFeaturedApps both call
 * getAppsData, which returns the cached "config" string or downloads a new one through
 * getDataFromServer. It checks the server only after a local timeout, and it downloads again only
 * when the server reports a newer edit time. The cache lives in a SharedPreferences file named
 * after the SDK key, so the instance must be built through getInstance with a Context. The count
 * methods each start their own thread and send the data with postRequest.
 */
package com.ixnotro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixnotro.images.FileCache;
import com.ixnotro.utils.APSLog;
import com.ixnotro.utils.App;
import com.ixnotro.utils.IConstants;
import com.ixnotro.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facade class providing all the methods needed to manage application data.
 * Gets data from server and keeps local cache.
 */
public class AdManager
{
    /**
     * The one shared instance; the Context from the first getInstance call is the only one ever
     * used, and later callers' contexts are ignored.
     */
    private static AdManager instance = null;
    private static String TAG = "AdManager";

    private Context context;
    /**
     * Read once at construction; it names the preferences file that holds the cache and is sent as
     * the key parameter in every request.
     */
    public  String sdkKey;

    /**
     * Creates the instance lazily on the first call; the activity and both views reach the same
     * object through here.
     */
    public static AdManager getInstance(Context context)
    {
        if(instance == null)
        {
            Log.i(TAG, "Creating AdManager");
            instance = new AdManager(context);
        }
        return instance;
    }

    private AdManager()
    {
    }

    private AdManager(Context context)
    {
        this.context = context;
        sdkKey = Utils.getSDKKey(context);
    }

    /**
     * Gets apps list from server
     */
    public ArrayList<App> getApps()
    {
        // Any failure is swallowed, including no data, bad JSON or no "apps" array, so the caller
        // gets the apps parsed before the failure, which may be none.
        ArrayList<App> apps = new ArrayList<App>();
        try
        {
            String data = this.getAppsData();
            JSONObject jsonObject = new JSONObject(data);
            JSONArray appsArray = jsonObject.getJSONArray("apps");

            for(int i = 0; i < appsArray.length(); i++)
            {
                // Each element is turned back into a string and parsed again as a JSONObject
                // before Utils converts it.
                App app = Utils.jsonObjectToApp(new JSONObject(appsArray.get(i).toString()));
                apps.add(app);
                APSLog.i(app.getTitle());
            }
        }
        catch(Exception e){}

        return apps;
    }	

    /**
     * Gets featured app from server cache
     */
    public ArrayList<App> getFeaturedApps()
    {
        // Empty when there is no data or no "featured" array; callers take element 0 inside their
        // own try blocks.
        ArrayList<App> featured = new ArrayList<App>();
        try
        {
            // Each public getter calls getAppsData itself, so within the cache timeout both read
            // the same cached string, but after it expires each call may check the server.
            String data = this.getAppsData();
            JSONObject jsonObject = new JSONObject(data);
            JSONArray appsArray = jsonObject.getJSONArray("featured");

            for(int i = 0; i < appsArray.length(); i++)
            {
                App app = Utils.jsonObjectToApp(new JSONObject(appsArray.get(i).toString()));
                featured.add(app);
                APSLog.i("Featured app is ", app.getTitle());
            }
        }
        catch (Exception e)
        {
            APSLog.i(" No Featured app found");
        }

        return featured;	

    }

    /**
     * Gets apps data as a json string, from the local cache while it is valid,
     * otherwise from the server
     */
    private String getAppsData()
    {
        // Stays null when nothing is cached and the download fails; the JSONObject constructor in
        // the callers then throws into their catch blocks.
        String appsData = null;

        SharedPreferences prefs = this.context.getSharedPreferences(sdkKey, 0);
        // "config" holds the last downloaded JSON, "local_timeout_timestamp" the time of the last
        // server check, and "sprofile_edit_timestamp" the server edit time of the cached JSON;
        // missing longs read as -1.
        appsData = prefs.getString("config", null);

        long localCacheTimestamp = prefs.getLong("local_timeout_timestamp", -1);
        long pastServerEditTimeStamp = prefs.getLong("sprofile_edit_timestamp", -1); 

        // The server is checked when nothing is cached, when the timeout constant is -1, or when
        // the timeout has passed; for example, with a check at 1,000,000 ms and a timeout of
        // 60,000, the cache is served until 1,060,000.
        if(appsData == null || IConstants.LOCAL_CACHE_TIMEOUT == -1 || System.currentTimeMillis() >= localCacheTimestamp + IConstants.LOCAL_CACHE_TIMEOUT)
        {
            // get data from server
            String timestampUrl = "http://www.adnetwork.example/api/lastUpdate?key=" + sdkKey;
            String timestamp = getDataFromServer(timestampUrl);
            Log.e("timeStampURL", "" + timestampUrl);
            Log.e("sserverEditTimeStamp", "" + timestamp);
            long serverEditTimeStamp = -1;
            try
            {
                // A failed download gives null, so trim throws and the catch leaves the edit time
                // at -1.
                serverEditTimeStamp = Long.parseLong(timestamp.trim());
            }
            catch(Exception e)
            {
                Log.e("timestamp error", "timestapm");
                e.printStackTrace();
            }
            // The check time is written even when the timestamp request failed, so the next check
            // waits a full timeout.
            SharedPreferences.Editor editor = prefs.edit();

            //Set cache active timestamp
            editor.putLong("local_timeout_timestamp", System.currentTimeMillis());

            // Downloads only when the server edit time is newer than the stored one, or when
            // nothing is cached; a failed timestamp (-1) is never greater than the stored value,
            // so cached data is kept.
            if (serverEditTimeStamp > pastServerEditTimeStamp || appsData == null)
            {
                // Needs to download data from server
                String profileData = getDataFromServer("http://www.adnetwork.example/api/profileData?key=" + sdkKey);
                // A failed download keeps the cached data and its edit time
                if(profileData != null)
                {
                    appsData = profileData;
                    //Update DB
                    editor.putString("config", appsData);
                    editor.putLong("sprofile_edit_timestamp", serverEditTimeStamp);

                    // The file cache is cleared only when new data has actually been stored.
                    FileCache fileCache = new FileCache(this.context);
                    fileCache.clear();
                }
            }
            // Writes the check time, and the new JSON with its edit time if it was downloaded, in
            // one synchronous commit.
            editor.commit();
        }
        else
        {
            Log.w("ADNETWORK", "Local config available and valid");
        }
        return appsData;
    }

    /**
     * Gets data from server
     */
    private String getDataFromServer(String URL)
    {
        // Returns null on any exception or when the response has no entity; the status line is
        // only logged, so any body the server returns is passed on as data.
        String data = null;
        // Prepare a request object
        try
        {
            HttpClient client = new DefaultHttpClient();  
            HttpGet request = new HttpGet(URL); 

            // Execute the request 
            HttpResponse response;     
            try 
            {     
                response = client.execute(request);

                // Get the response
                APSLog.i("ADNETWORK", response.getStatusLine().toString());
                HttpEntity responseEntity = response.getEntity();

                if(responseEntity != null) 
                {   
                    data = Utils.convertStreamToString(responseEntity.getContent()); 
                }
            } 
            catch (ClientProtocolException e) 
            {
                Log.e("ADNETWORK", "Caught ClientProtocolException in getDataFromServer()", e);
            }   
            catch (IOException e)
            {
                Log.e("ADNETWORK", "Caught IOException in getDataFromServer()", e);   
            } 
        }
        catch(Exception e){}

        return data;
    }

    /**
     * Increase views count of the given app
     * @param appId
     */
    public void increaseViewCount(final int appId)
    {
        // Each call starts a new thread and returns at once; the server response is only logged
        // inside postRequest.
        new Thread(new Runnable() 
        {  
            public void run() 
            { 

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("app_id", String.valueOf(appId)));
                nameValuePairs.add(new BasicNameValuePair("key", sdkKey));
                postRequest(nameValuePairs, "http://www.adnetwork.example/api/viewapp?");//Url for view
            }  
        }).start();    

    }

    /**
     * Increase installs count of the given app
     * @param appId
     */
    public static void increaseInstallCount(final int appId, final String key)
    {
        // Static, so it needs no instance; the caller passes the SDK key itself.
        new Thread(new Runnable() 
        {  
            public void run() 
            { 

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("app_id", String.valueOf(appId)));
                nameValuePairs.add(new BasicNameValuePair("key", key));
                postRequest(nameValuePairs, "http://www.adnetwork.example/api/installapp?");//Url for install
            }  
        }).start();

    }

    /**
     * Post data to server
     */
    private static String postRequest(List<NameValuePair> nameValuePairs, String actionUrl)
    {
        HttpEntity httpentity = null;
        try 
        {
            httpentity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
        } 
        catch (UnsupportedEncodingException e1) 
        {
            e1.printStackTrace();
        }

        DefaultHttpClient httpclient = new DefaultHttpClient();     
        HttpPost httppost = new HttpPost(actionUrl);

        // The params set HTTP/1.1, a UTF-8 content charset and no Expect: 100-continue, so the
        // form body is sent straight away instead of waiting for an interim reply.
        httpclient.setParams(createParamsForPosting());  
        httppost.setEntity(httpentity);  
        HttpResponse httpresponse; 
        String responseString = null;

        try 
        {
            httpresponse = httpclient.execute(httppost);
            httpentity = httpresponse.getEntity();
            // Returns the response body, or null when the request throws an IOException.
            responseString = EntityUtils.toString(httpentity);  
            APSLog.i("Server response is " + responseString);

        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        return responseString;  

    }

    private static HttpParams createParamsForPosting()
    {

        final HttpParams httpParameters = new BasicHttpParams();   
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);  
        HttpProtocolParams.setContentCharset(httpParameters, "utf-8");  
        HttpProtocolParams.setUseExpectContinue(httpParameters, false);  
        return httpParameters;
    }


}

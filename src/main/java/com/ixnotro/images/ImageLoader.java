/*
 * Loads images from URLs into ImageViews. DisplayImage first records which URL a view should show.
 * A two-thread pool then calls getBitmap, which downloads the URL into its FileCache file when
 * that file is missing and decodes it. The result is posted to the main looper and set only if the
 * view still wants that URL.
 */
package com.ixnotro.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs: the cached file, or else a download into the FileCache. Images are
 * decoded off the UI thread and set on the UI thread.
 */
public class ImageLoader
{
    private FileCache fileCache;
    /**
     * At most two downloads or decodes run at once; further requests wait in the pool's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    private Handler handler = new Handler(Looper.getMainLooper());
    // The URL that each view shows last; a list recycles its views, so an older load must not
    // replace a newer one.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context)
    {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(final String url, final ImageView imageView)
    {
        imageViews.put(imageView, url);
        executor.submit(new Runnable()
        {
            public void run()
            {
                final Bitmap bitmap = getBitmap(url);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // A failed load, or a view that has since been given another URL, leaves
                        // the view as it was.
                        if(bitmap != null && url.equals(imageViews.get(imageView)))
                        {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url)
    {
        File f = fileCache.getFile(url);
        try
        {
            // A file already in the cache is decoded without any network access.
            if(!f.exists())
            {
                InputStream is = new URL(url).openStream();
                OutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[4096];
                for(int n = is.read(buffer); n != -1; n = is.read(buffer))
                {
                    os.write(buffer, 0, n);
                }
                os.close();
                is.close();
            }
            // decodeFile returns null for data it cannot decode, and DisplayImage then sets
            // nothing.
            return BitmapFactory.decodeFile(f.getPath());
        }
        catch(Exception e)
        {
            Log.e("ImageLoader", "Cannot load " + url, e);
            // Deleting the file means that a partly written download is fetched again on the next
            // call instead of being decoded as it is.
            f.delete();
            return null;
        }
    }
}

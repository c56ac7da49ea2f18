/*
 * Loads a preview bitmap for a message's video in the background and sets it as the background of
 * an ImageButton. The constructor shows a loading look right away. doInBackground first checks
 * BitmapCache by the message's video URL or link. For messages where isVideo is true, it resolves
 * a thumbnail URL through YouTubeUrlHelper and downloads that image. For other messages, it takes
 * a frame with MediaMetadataRetriever and caches it. onPostExecute scales the result to 220 dp
 * wide and applies it, but only if the context and button still exist.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageButton;

import ui.BitmapCache;
import app.util.YouTubeUrlHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ThumbnailLoadTask extends AsyncTask<Message2, Void, Bitmap>
{
    /**
     * Weak references keep the task from holding the screen and button alive while it runs.
     */
    private final WeakReference<Context> contextRef;
    private WeakReference<ImageButton> buttonRef;
    /**
     * Volatile because the fetchThumbnailUrl callback writes it while the background thread polls
     * it.
     */
    private volatile String resolvedUrl;
    /**
     * -1 means the URL lookup is still pending, 0 means it succeeded, and 1 means it failed.
     */
    private volatile int downloadState;

    ThumbnailLoadTask(Context context, ImageButton button)
    {
        resolvedUrl = "";
        downloadState = -1;
        contextRef = new WeakReference<>(context);
        buttonRef = new WeakReference<>(button);

        // because we are about to get image data, clear any old thumbnails
        button.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
        button.setImageResource(android.R.drawable.ic_popup_sync);
    }

    /**
     * Returns null on any failure. A caught exception is printed, and whatever bitmap was obtained
     * before it is returned.
     */
    @Override
    protected Bitmap doInBackground(Message2... args)
    {
        Bitmap bitmap = null;

        try
        {
            // load cached thumbnails
            Message2 msg = args[0];
            String videoUrl = msg.getVideoUrlOrLink();
            bitmap = BitmapCache.getInstance().get(videoUrl);

            // no cached image? download one
            if(bitmap == null)
            {
                // Reset so that a stale value cannot pass the emptiness check below.
                resolvedUrl = "";

                if(msg.isVideo())
                {
                    // resolve the thumbnail URL
                    YouTubeUrlHelper.getInstance().fetchThumbnailUrl(videoUrl, (ok, thumbnailURL) ->
                    {
                        downloadState = ok ? 0 : 1;
                        if(!isCancelled())
                            resolvedUrl = thumbnailURL;
                    });

                    // Polls once a second up to 20 times, so the wait lasts about 20 s at most. If
                    // the lookup never answers, resolvedUrl stays empty and the method returns
                    // null.
                    int secondsLeft = 20;
                    try
                    {
                        while(secondsLeft > 0 && downloadState == -1)
                        {
                            Thread.sleep(1000);
                            secondsLeft--;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // Restore the interrupted status.
                        Thread.currentThread().interrupt();
                    }

                    // download failed?
                    if(downloadState == 1 || resolvedUrl.isEmpty() || isCancelled())
                        return null;

                    // the image might have been cached meanwhile, check again
                    bitmap = BitmapCache.getInstance().get(videoUrl);
                    // Only downloads if no other load filled the cache during the wait.
                    if(bitmap == null)
                    {
                        URL url = new URL(resolvedUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // read timeout in milliseconds
                        connection.setReadTimeout(20_000);
                        connection.setConnectTimeout(30_000);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.connect();

                        // Decoding needs a positive Content-Length; an unknown length (-1) leaves
                        // bitmap null.
                        int contentLength = connection.getContentLength();
                        if(contentLength > 0)
                        {
                            try(InputStream stream = url.openConnection().getInputStream())
                            {
                                bitmap = BitmapFactory.decodeStream(stream);
                            }
                        }
                        connection.disconnect();
                    }
                }
                else
                {
                    // For non-video messages, the URL itself is the media source that the frame is
                    // read from.
                    resolvedUrl = videoUrl; // it's the URL we want
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try
                    {
                        mmr.setDataSource(resolvedUrl, new HashMap<String, String>());
                        // Takes the sync frame closest to time 0, which is usually the first
                        // keyframe.
                        bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    }
                    finally
                    {
                        // Released in finally, so the native retriever is freed even when
                        // setDataSource throws.
                        mmr.release();
                    }

                    // cache the extracted frame
                    BitmapCache.getInstance().put(videoUrl, bitmap);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        super.onPostExecute(bitmap);

        // A null result leaves the loading icon from the constructor in place.
        if(bitmap == null)
            return;

        // context or view may be gone by now
        final Context context = contextRef.get();
        final ImageButton view = buttonRef.get();
        if(context == null || view == null)
            return;

        // convert DP to pixels
        final int width = Math.round(220 * context.getResources().getDisplayMetrics().density);

        // scale image to fixed width
        float verticalScale = ((float)bitmap.getHeight()) / bitmap.getWidth();
        final int height = (int) Math.floor(width * verticalScale);
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        // remove loading indicator when done
        view.setBackground(new BitmapDrawable(context.getResources(), scaledBitmap));
        // Replaces the sync icon from the constructor with a slideshow icon drawn over the
        // thumbnail.
        view.setImageResource(android.R.drawable.ic_menu_slideshow);

        // minimum height from reaching target
        view.setMinimumHeight(height);
    }
}

/*
 * Full-screen player for the video of the chat message stored in the static videoInfo before
 * launch. onCreate enters immersive mode, shows the spinner, then loads the embed URL in a WebView
 * when isVideo() is true or plays the link directly in a VideoView. The pause and resume callbacks
 * act on whichever view exists, and savedPosition carries the VideoView's position across them.
 * The inner chrome client hides the spinner at full load and overlays the web player's full-screen
 * view on the decor view, restoring UI flags and orientation afterwards.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import app.util.YouTubeUrlHelper;

public class VideoViewActivity extends Activity {

    /**
     * Must be set before the activity starts; onCreate and onConfigurationChanged read it without
     * a null check.
     */
    public static Message2 videoInfo;
    private ProgressBar progressBar;
    private VideoView videoView;
    private WebView webView;
    /**
     * Playback position in milliseconds saved in onPause; 0 means nothing to restore.
     */
    private int savedPosition;

    /**
     * Called before setContentView in onCreate and again after configuration changes. Below API 16
     * it uses the window's full-screen flag; otherwise it hides the status bar and the action bar.
     */
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
    }

    /**
     * JavaScript and DOM storage let the embedded player run. The chrome client handles progress
     * and full-screen video, and setting a WebViewClient keeps page navigation inside this view.
     */
    private void loadWebVideo(String iframeUrl) {
        webView = findViewById(R.id.video_web_view);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new FullscreenChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(iframeUrl);
    }

    private void playNativeVideo() {
        videoView = findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // The spinner stays up until the player is prepared.
        videoView.setOnPreparedListener(mediaPlayer -> {
            progressBar.setVisibility(View.GONE);
            mediaPlayer.start();
        });

        videoView.setVideoPath(videoInfo.getVideoUrlOrLink());
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // Re-applies the immersive layout only once the player view exists
        if (videoInfo.isVideo()) {
            if (webView == null) {
                return;
            }
        }
        else if (videoView == null) {
            return;
        }

        enterImmersiveMode();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enterImmersiveMode();
        setContentView(R.layout.activity_video_view);

        progressBar = findViewById(R.id.progressBar_loading);
        progressBar.setVisibility(View.VISIBLE);

        if (videoInfo.isVideo()) {
            String embedUrl = YouTubeUrlHelper.getInstance().getEmbedUrl(videoInfo.getVideoUrlOrLink());
            loadWebVideo(embedUrl);
        }
        else {
            playNativeVideo();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        progressBar.setVisibility(View.GONE);

        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pauseTimers and resumeTimers act on every WebView in the process, not just this one.
        if (webView != null) {
            webView.pauseTimers();
        }

        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.resumeTimers();
        }

        // Seeks only when a position was saved, then clears it so a later resume does not seek
        // again.
        if (videoView != null && savedPosition > 0) {
            progressBar.setVisibility(View.VISIBLE);
            videoView.seekTo(savedPosition);
            savedPosition = 0;
        }
    }

    /**
     * Inner class so it can use the activity's window, orientation and spinner directly.
     */
    public class FullscreenChromeClient extends WebChromeClient {

        private int savedUiVisibility;
        private int savedOrientation;
        private View customView;
        private CustomViewCallback customViewCallback;

        FullscreenChromeClient() {}

        /**
         * Supplies the poster only while a full-screen view is shown, and null otherwise.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            if (customView == null) {
                return null;
            }

            return BitmapFactory.decodeResource(Helpchatter.getContext().getResources(), R.drawable.hc_video_poster);
        }

        /**
         * Must follow onShowCustomView, which sets customView, the saved UI flags and orientation,
         * and the callback used here.
         */
        @Override
        public void onHideCustomView() {
            FrameLayout decor = (FrameLayout)getWindow().getDecorView();
            decor.removeView(customView);
            customView = null;

            getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            setRequestedOrientation(savedOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        /**
         * newProgress runs from 0 to 100; the spinner is hidden only on full load.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);

            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A show request while one view is already shown closes the existing view and ignores
            // the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            // Saved before the immersive flags are applied below, so onHideCustomView can restore
            // them.
            savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            savedOrientation = getRequestedOrientation();
            customViewCallback = callback;

            FrameLayout decor = (FrameLayout)getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}

/*
 * Shows one FAQ article in a WebView and lets the reader rate it as helpful or not. onCreate reads
 * the article's id and URL from the launching intent first, because the helpful widgets use the id
 * as their preferences key and the WebView loads the URL. The stored rating (0 = not yet rated, 1
 * = helpful, -1 = not helpful) decides which buttons show; voting saves the rating, redraws the
 * row and sends the vote to the server. An inner WebChromeClient drives the progress bar and shows
 * full-screen video over the window.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.alvolor.helpchatter.prefs.FaqPreferences;

import faq.FaqItem;
import faq.FaqManager;

import app.util.Utilities2;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;

public class FaqContentActivity extends Activity {
    private WebView webView;
    private TextView helpfulText;
    private Button helpfulYesButton;
    private Button helpfulNoButton;
    private Space helpfulSpace1;
    private Space helpfulSpace2;
    private Space helpfulSpace3;
    private int faqId;
    private String faqUrl;
    private int helpfulState;

    /**
     * Only an index of -1 skips the lookup; a missing extra defaults to 0 and so loads the first
     * item of the FaqManager list.
     */
    private void loadFaqFromIntent() {
        final int faqIndex = getIntent().getIntExtra("faqIndex", 0);

        if (faqIndex != -1) { // valid index
            FaqItem item = FaqManager.getInstance().items.get(faqIndex);
            faqId = item.getId();
            faqUrl = item.getUrl();
        }
    }

    /**
     * Stores the answer under "hcFaqState" plus the id (id 42 gives "hcFaqState42") so the same
     * rating is restored the next time this article opens; the server gets true only for 1.
     */
    private void recordHelpfulAnswer(int helpfulAnswer) {
        helpfulState = helpfulAnswer;
        FaqPreferences.setInt("hcFaqState" + faqId, helpfulState);
        updateHelpfulUi(helpfulState);
        FaqPreferences.save();

        ServerApiHelper.getInstance().addHelpfulVote(faqId, helpfulState == 1, null);
    }

    // ------------------- WebView Functions --------------------------

    private void setupWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.faq_content_web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        ProgressBar progressBar = findViewById(R.id.progressBar_progress);
        FaqWebChromeClient webChromeClient = new FaqWebChromeClient(progressBar);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient());

        // On recreation the page is not reloaded here; onRestoreInstanceState puts the saved
        // WebView state back instead.
        if (savedInstanceState == null) {
            webView.loadUrl(faqUrl);
        }
    }

    /**
     * Tracks one full-screen custom view at a time, remembering the window's system UI flags and
     * requested orientation so they can be put back when it closes.
     */
    public class FaqWebChromeClient extends WebChromeClient {
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;
        ProgressBar progressBar;

        FaqWebChromeClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Gives a poster bitmap only while a custom view is showing.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(Helpchatter.getContext().getResources(), R.drawable.hc_video_poster);
        }

        /**
         * Undoes onShowCustomView in reverse: removes the view, restores the saved UI flags and
         * orientation, then tells the WebView the view is gone.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout)getWindow().getDecorView()).removeView(customView);
            customView = null;
            getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);

            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100; the bar stays visible below 100 and is removed once the
            // page reports 100.
            progressBar.setProgress(progress);
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while one view is up closes the current view and does not show
            // the new one.
            if (customView != null) {
                onHideCustomView();
                return;
            }

            customView = view;
            originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;

            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Immersive full screen hides both status and navigation bars so the video fills the
            // display.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    // ---------- UI Events and Updates ---------------

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (webView != null)
            webView.restoreState(savedInstanceState);
    }

    private void setupBackButton() {
        FrameLayout layoutBack = findViewById(R.id.layout_faq_tabs_back);
        layoutBack.setOnClickListener(v -> onBackPressed());

        ImageButton buttonBack = findViewById(R.id.button_faq_tabs_back);
        // back button press colors
        Utilities2.getInstance().bindViewPressColors(layoutBack, buttonBack, R.color.colorWhiteBodyText, R.color.colorYellow);
    }

    /**
     * Only 1 and -1 change the row; for 0 the layout is left as inflated, with both buttons
     * showing.
     */
    private void updateHelpfulUi(int helpfulState) {
        if (helpfulState == 1) { // good
            helpfulText.setText(R.string.hc_faq_tabs_helpful_yes_text);
            // Helpful: the thank-you text takes the full row width and every button and spacer is
            // hidden, so no further vote is possible.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) helpfulText.getLayoutParams();
            layoutParams.setMargins(10, 0, 10, 0);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            helpfulYesButton.setVisibility(View.GONE);
            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulSpace3.setVisibility(View.GONE);
        }
        else if (helpfulState == -1) { // bad
            // Not helpful: the No button is hidden and the Yes button is relabelled as a
            // contact-us button, which its click listener handles.
            helpfulText.setText(R.string.hc_faq_tabs_helpful_no_text);
            helpfulText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            helpfulNoButton.setVisibility(View.GONE);
            helpfulSpace1.setVisibility(View.GONE);
            helpfulSpace2.setVisibility(View.GONE);
            helpfulYesButton.setText(R.string.hc_button_contact_us);
        }
    }

    private void setupConversationButton() {
        FrameLayout layoutConversation = findViewById(R.id.layout_conversation);
        layoutConversation.setOnClickListener(v -> Helpchatter.openConversation());

        ImageButton buttonConversation = findViewById(R.id.button_conversation);
        // open conversation button press colors
        Utilities2.getInstance().bindViewPressColors(layoutConversation, buttonConversation, R.color.colorWhiteBodyText, R.color.colorYellow);
    }

    private void bindHelpfulViews() {
        helpfulText = findViewById(R.id.textView_helpful);
        helpfulYesButton = findViewById(R.id.button_helpful_yes);
        helpfulNoButton = findViewById(R.id.button_helpful_no);
        helpfulSpace1 = findViewById(R.id.helpful_space1);
        helpfulSpace2 = findViewById(R.id.helpful_space2);
        helpfulSpace3 = findViewById(R.id.helpful_space3);

        helpfulState = FaqPreferences.getInt("hcFaqState" + faqId);
        updateHelpfulUi(helpfulState);

        // The same button records a helpful vote only when unrated; in the -1 state it opens the
        // conversation.
        helpfulYesButton.setOnClickListener(v -> {
            if (helpfulState == 0) // got a good answer (have not rated before)
                recordHelpfulAnswer(1);
            else // wants to contact us
                Helpchatter.openConversation();
        });

        helpfulNoButton.setOnClickListener(v -> recordHelpfulAnswer(-1));
    }

    // ---------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_content);

        if (getActionBar() != null)
            getActionBar().hide();

        // The intent is read first so faqId and faqUrl are set before bindHelpfulViews and
        // setupWebView use them.
        loadFaqFromIntent();
        setupBackButton();
        setupConversationButton();
        bindHelpfulViews();

        setupWebView(savedInstanceState);
    }
}

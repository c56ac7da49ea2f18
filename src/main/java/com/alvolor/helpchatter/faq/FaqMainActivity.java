/*
 * Lists FAQ entries fetched from the server and filters them as the user types. onCreate binds the
 * views, gives the adapter the shared FaqManager list and then starts the load, whose callback
 * parses JSON into FaqManager and refreshes the list or shows a failure message. Search mode swaps
 * the title bar for a text field; each edit lowercases the text into FaqManager.query and
 * applyFilter picks either every item or FaqManager.search() for the adapter. Tapping an entry
 * hides the keyboard and opens the article by its index.
 */
package com.alvolor.helpchatter.faq;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import faq.FaqAdapter;
import faq.FaqManager;

import app.util.Utilities2;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.R;
import com.alvolor.helpchatter.ServerApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqMainActivity extends Activity {
    private RecyclerView faqList;
    private FaqAdapter faqAdapter;
    private TextView titleText;
    private FrameLayout searchLayout, conversationLayout;
    private EditText searchEdit;
    private FrameLayout clearSearchLayout;
    private ProgressBar loadingProgress;
    private TextView noInternetText;

    // --------- Dynamic Content Loading --------------------

    private void loadFaqList() {
        // The list is emptied before the request so entries from an earlier load are not kept
        // alongside the new ones.
        FaqManager.getInstance().items.clear();
        ServerApiHelper.getInstance().getFaqInfo((isSuccess, data) -> {
            Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess + ",data=" + data);

            // Objects parsed before a JSONException stay in FaqManager, and the success path still
            // refreshes the list with them.
            if (isSuccess && data != null) {
                try {
                    JSONArray jsonArray = new JSONArray(data);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        FaqManager.getInstance().addFromJson(jsonObject);
                    }
                } catch (JSONException e) {
                    Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + e);
                }

                // runOnUiThread is needed here because the adapter and views may only be touched
                // on the main thread.
                runOnUiThread(() -> {
                    faqAdapter.notifyDataSetChanged();

                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.GONE);
                        noInternetText.setVisibility(View.GONE);
                    }
                });
            }
            else {
                runOnUiThread(() -> {
                    loadingProgress.setVisibility(View.GONE);
                    // A failure while the helper is still connected is not a lost connection.
                    if (ServerApiHelper.getInstance().isConnected()) noInternetText.setText(R.string.hc_faq_load_failed_text);
                    noInternetText.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    // --------- UI Events and Update Functions --------------------

    private void setSearchMode(boolean isSearching) {
        // Entering search hides the title, search and conversation buttons and shows the text
        // field; leaving does the reverse.
        titleText.setVisibility(isSearching ? View.GONE : View.VISIBLE);
        searchLayout.setVisibility(isSearching ? View.GONE : View.VISIBLE);
        conversationLayout.setVisibility(isSearching ? View.GONE : View.VISIBLE);
        searchEdit.setVisibility(isSearching ? View.VISIBLE : View.GONE);

        if (isSearching) {
            searchEdit.requestFocus();
            Utilities2.getInstance().showKeyboard(this);
        } else {
            // Clearing the text also fires the search watcher, which resets the query and shows
            // all items again; the query is reset here as well.
            searchEdit.setText("");
            FaqManager.getInstance().query = "";

            searchEdit.clearFocus();
            Utilities2.getInstance().hideKeyboard(this);

            runOnUiThread(faqAdapter::notifyDataSetChanged);
        }
    }

    /**
     * Reads the query set by the search watcher, so it must run after that field is updated.
     */
    private void applyFilter() {
        final String query = FaqManager.getInstance().query;

        // show all items when there is no query
        if (query.isEmpty())
            faqAdapter.setItems(FaqManager.getInstance().items);
        else
            faqAdapter.setItems(FaqManager.getInstance().search());

        runOnUiThread(faqAdapter::notifyDataSetChanged);
        // The clear button shows only while there is query text, for example after typing "r".
        clearSearchLayout.setVisibility(query.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void setupBackButtons() {
        ImageButton backButton = findViewById(R.id.button_faq_back);
        backButton.setOnClickListener(v -> {
            // In search mode back leaves search instead of closing the screen; both the icon and
            // its surrounding layout behave the same.
            if (searchEdit.getVisibility() == View.VISIBLE) { //in search mode
                setSearchMode(false);
            } else {
                onBackPressed();
            }
        });

        FrameLayout backLayout = findViewById(R.id.layout_faq_back);
        backLayout.setOnClickListener(v -> {
            if (searchEdit.getVisibility() == View.VISIBLE) { //in search mode
                setSearchMode(false);
            } else {
                onBackPressed();
            }
        });

        // back button press colors
        Utilities2.getInstance().bindViewPressColors(backLayout, backButton, R.color.colorWhiteBodyText, R.color.colorYellow);
    }

    private void setupClearSearch() {
        findViewById(R.id.button_clear_search).setOnClickListener(v -> searchEdit.setText(""));
        clearSearchLayout.setOnClickListener(v -> searchEdit.setText(""));
    }

    private void setupConversationButton() {
        conversationLayout.setOnClickListener(v -> Helpchatter.openConversation());
        ImageButton buttonConversation = findViewById(R.id.button_conversation);
        // open conversation button press colors
        Utilities2.getInstance().bindViewPressColors(conversationLayout, buttonConversation, R.color.colorWhiteBodyText, R.color.colorYellow);
    }

    private void setupSearchWatcher() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The text is copied into a new Editable and lowercased, so typing "Refund"
                    // filters with "refund"; any exception is logged rather than thrown.
                    Editable safeEditable = Editable.Factory.getInstance().newEditable(s);
                    FaqManager.getInstance().query = safeEditable.toString().toLowerCase();
                    applyFilter();
                }
                catch (Exception e) {
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + e);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    private void setupAdapterListener() {
        faqAdapter.setOnItemClickListener(index -> {
            Utilities2.getInstance().hideKeyboard(this);
            Helpchatter.openFaqContent(index);
        });

        // Touching the list also hides the keyboard.
        Utilities2.getInstance().bindClickListener(faqList, () -> Utilities2.getInstance().hideKeyboard(this));
    }

    private void setupSearchButton() {
        FrameLayout layoutFaqSearch = findViewById(R.id.layout_search_faq);
        layoutFaqSearch.setOnClickListener(v -> setSearchMode(true));

        final ImageButton searchButton = findViewById(R.id.button_search_faq);
        // The icon turns gray on press and clears on release; returning false lets the click
        // listener still open search.
        layoutFaqSearch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    searchButton.clearColorFilter();
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    searchButton.setColorFilter(getResources().getColor(R.color.colorGrayContentText));
            }
            return false;
        });
    }

    // ---------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_main);

        if (getActionBar() != null)
            getActionBar().hide();

        // The adapter starts with the FaqManager list, which loadFaqList fills later.
        faqList = findViewById(R.id.recycler_faq_list);
        faqAdapter = new FaqAdapter(this);
        faqAdapter.setItems(FaqManager.getInstance().items);
        faqList.setAdapter(faqAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        faqList.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(faqList.getContext(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider);
        // Without the custom divider resource the decoration keeps its default drawable.
        if (drawable != null)
            decoration.setDrawable(drawable);
        faqList.addItemDecoration(decoration);

        titleText = findViewById(R.id.text_title);
        searchLayout = findViewById(R.id.layout_search_faq);
        conversationLayout = findViewById(R.id.layout_conversation);
        searchEdit = findViewById(R.id.edittext_search);
        clearSearchLayout = findViewById(R.id.layout_clear_search);
        loadingProgress = findViewById(R.id.progressBar_loading);
        // The spinner stays visible until the load succeeds or fails.
        loadingProgress.setVisibility(View.VISIBLE);
        noInternetText = findViewById(R.id.textView_no_internet);

        // The view fields are all found above, since the setup methods and their listeners use
        // them.
        setupBackButtons();
        setupSearchButton();
        setupConversationButton();
        setupClearSearch();
        setupAdapterListener();
        setupSearchWatcher();

        // Loading starts last, after the adapter and the progress and message views exist, because
        // its callback uses them.
        loadFaqList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
            noInternetText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities2.getInstance().hideKeyboard(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard was hidden in onPause, so it is brought back only if the user was still in
        // search mode.
        if (searchEdit != null && searchEdit.getVisibility() == View.VISIBLE) {
            searchEdit.requestFocus();
            Utilities2.getInstance().showKeyboard(this);
        }
    }
}

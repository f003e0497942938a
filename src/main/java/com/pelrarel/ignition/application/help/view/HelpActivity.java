/*
 * Shows the app's bundled HTML help in a WebView and lets the user search it. The first page comes
 * from the asset folder for the device language, using a context path from the intent or else
 * Default.htm. A search runs HelpSearch in a runnable posted to mHandler, which stores mResults
 * and then messages the same handler to display them. Results replace the web view with a list,
 * and picking one loads its page and swaps back. The back key steps from the list to the page,
 * then through web history, then closes the screen.
 */
package com.pelrarel.ignition.application.help.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.help.search.HelpSearch;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpActivity extends BaseHelpTitleBarActivity implements AdapterView.OnItemClickListener {
    // parameter keys
    public static final String KEY_CONTEXT_HELP_PATH = "com.pelrarel.ignition.application.help.view.contextHelpPath";
    // parameter value
    private static final String DEFAULT_HELP_TOPIC = "Default.htm";

    // Dialog id
    private static final int DIALOG_KEY_LOAD_WEBVIEW_LOAD = 0;

    // help file path
    private static final String HELP_PATH = "file:///android_asset/help/%s/";

    // search result message id
    private static final int SEARCH_RUSULT = 1;

    private Button mBtnSearch;
    private ClearTextInputView mKeyWordInput;
    private WebView mWebView;
    private ListView mListView;
    private String mBaseHelpPath;
    /**
     * Stays null when the intent carries no extras, which makes initWebView load the default
     * topic.
     */
    private String mContextHelpPath;
    private Toast mSearchResultToast;
    private HelpSearch mSearcher;
    /**
     * Written by the search runnable and read by displaySearchResult once the SEARCH_RUSULT
     * message arrives.
     */
    private List<Map<String, String>> mResults;
    private List<OptionListItem> mOptionList;
    private OptionListAdapter mAdapter;
    /**
     * True until the first page load reaches 100 percent; the progress dialog is shown only while
     * it is true.
     */
    private Boolean mIsFirstLoad;

    // thread handler
    private final Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Other message codes are ignored.
            if (msg.what == SEARCH_RUSULT) {
                displaySearchResult();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.help_title_name);
        setContentView(R.layout.help_activity);
        mIsFirstLoad = true;

        initTitleBar(mHasHomeMenu, title, null);
        init();
    }

    /**
     * Invoked when the item is clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long arrayPos) {
        // The item data is the "url" value that displaySearchResult stored from the search result
        // map.
        String path = mOptionList.get(position).getData().toString();

        // Strips a leading "../" so the path resolves under mBaseHelpPath, e.g. "../topics/a.htm"
        // becomes "topics/a.htm"; the pattern is a regex, so the dots match any character.
        path = path.replaceFirst("../", "");
        mWebView.loadUrl("about:blank");
        mWebView.loadUrl(mBaseHelpPath + path);
        mWebView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    /**
     * Invoked when one of the key event is happened.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back handling order: a visible result list goes back to the page, then the web history
        // is stepped back, and only then does the activity finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mListView.isShown()) {
                mWebView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                return false;
            } else {
                if (mWebView.canGoBack() && mWebView.isShown()) {
                    mWebView.goBack();
                    return false;
                }
            }
            finish();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home item is added only for a logged-in user on a screen that has a home menu.
        if (LoginApplication.getInstance().isLogin() && mHasHomeMenu) {
            // home menu item id
            menu.add(IBaseContract.MENU_GROUP_ID,
                    IBaseContract.MENU_HOME_ITEM_ID,
                    IBaseContract.MENU_HOME_ORDER,
                    R.string.menu_home);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the web-load progress dialog is built here; other ids go to the superclass.
        if (id == DIALOG_KEY_LOAD_WEBVIEW_LOAD) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.help_search_waiting_tip));
            pd.setIndeterminate(true);
            // Cancelable, so the user can dismiss the waiting dialog before the first load ends.
            pd.setCancelable(true);
            return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Initial the help view.
     */
    private void init() {
        // Must run before initWebView, which uses mContextHelpPath to choose the first page.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mContextHelpPath = extras.getString(KEY_CONTEXT_HELP_PATH);
        }

        mListView = (ListView) findViewById(R.id.search_result);
        mKeyWordInput = (ClearTextInputView) findViewById(R.id.clear_input_layout);
        mKeyWordInput.setAllowCharacters(true);
        mKeyWordInput.setTextChangedListener(new ITextChangedListener() {

            @Override
            public void onTextChanged(CharSequence cs) {
                String strText = cs.toString().trim();

                // Search needs at least two non-blank characters, e.g. " a " trims to "a" and
                // keeps the button disabled.
                mBtnSearch.setEnabled(!TextUtils.isEmpty(strText) && strText.length() >= 2);

            }
        });

        initButton();
        initWebView();
        initListView();
    }

    /**
     * Initial the search button and set listener.
     */
    private void initButton() {
        mBtnSearch = (Button) findViewById(R.id.help_activity_go);
        // Starts disabled until the text listener sees enough input.
        mBtnSearch.setEnabled(false);
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchKeyword(mKeyWordInput.getText().trim());
            }
        });
    }

    /**
     * Initial the list view and adapter
     */
    private void initListView() {
        mListView.setOnItemClickListener(this);
        mOptionList = new ArrayList<OptionListItem>();
        mAdapter = new OptionListAdapter(this, R.layout.common_option_list_item,
                android.R.id.text1, mOptionList, true);
        mListView.setAdapter(mAdapter);
        // Hidden until a search returns results.
        mListView.setVisibility(View.GONE);
    }

    /**
     * Initial the webview and loaddata, set the webviewcliet and the chromeclient.
     */
    @SuppressLint({
            "SetJavaScriptEnabled"
    })
    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview_help_index);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;

        String lang = IgnitionApp.getContext().getResources().getConfiguration().locale.getLanguage();
        mBaseHelpPath = String.format(HELP_PATH, StringUtils.isEmpty(lang) ? "en" : lang);
        String toLoadPath = DEFAULT_HELP_TOPIC;

        if (!StringUtils.isEmpty(mContextHelpPath)) {
            // A context path is placed under the folder named by the help_map_content_folder
            // string instead of loading the default topic.
            toLoadPath =
                    getString(R.string.help_map_content_folder) + mContextHelpPath;
        }

        mWebView.loadUrl(mBaseHelpPath + toLoadPath);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every clicked link itself, so help links
                // open in this view.
                return false;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The dialog is skipped once the activity is finishing, and for every load after
                // the first completes.
                if (mIsFirstLoad && !activity.isFinishing()) {
                    activity.showDialog(DIALOG_KEY_LOAD_WEBVIEW_LOAD);
                    // Window progress uses a 0 to 10000 scale, so a WebView progress of 45 becomes
                    // 4500.
                    activity.setProgress(progress * 100);

                    // Clearing the flag at 100 means later page loads show no dialog.
                    if (progress == 100) {
                        mIsFirstLoad = false;
                        activity.dismissDialog(DIALOG_KEY_LOAD_WEBVIEW_LOAD);
                    }
                }
            }
        });
    }

    private void searchKeyword(String keyword) {
        // An empty keyword returns early and leaves the button state unchanged.
        if (StringUtils.isEmpty(keyword)) {
            return;
        }

        // The button stays disabled until displaySearchResult re-enables it.
        mBtnSearch.setEnabled(false);

        // One searcher is created on the first search and reused with each new keyword.
        if (mSearcher == null) {
            mSearcher = new HelpSearch(keyword);
        } else {
            mSearcher.setKeyword(keyword);
        }

        // The search runs later on the handler's thread, and the message is queued after it, so
        // displaySearchResult always sees the freshly stored mResults.
        mHandler.post(new Runnable() {
            public void run() {
                mResults = mSearcher.Run();
                Message msg = mHandler.obtainMessage(SEARCH_RUSULT);

                msg.setData(new Bundle());

                mHandler.sendMessage(msg);
            }
        });
    }

    private void displaySearchResult() {
        // Re-enabled whether or not anything was found.
        mBtnSearch.setEnabled(true);

        if (mResults.isEmpty()) {
            // One toast is created lazily and reused for every empty result.
            if (mSearchResultToast == null) {
                mSearchResultToast = Toast
                        .makeText(this, R.string.help_search_not_found, Toast.LENGTH_SHORT);
            }

            if (mSearchResultToast.getDuration() > 0) {
                mSearchResultToast.cancel();
            }

            mSearchResultToast.show();
        } else {
            // The list is rebuilt: each result's "title" is shown, its "url" is stored as data for
            // onItemClick, and its index k becomes the item id.
            mOptionList.clear();
            for (int k = 0; k < mResults.size(); k++) {
                Map<String, String> result = mResults.get(k);
                mOptionList.add(new OptionListItem(k, result.get("title"), result.get("url")));
            }

            mListView.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            // The adapter wraps mOptionList, so it must be told the list changed after the
            // rebuild.
            mAdapter.notifyDataSetChanged();
        }
    }
}

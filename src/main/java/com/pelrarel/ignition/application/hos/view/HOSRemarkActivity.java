/*
 * Lists remark options and writes the chosen remark into the selected driver's log after the user
 * confirms it. init picks the primary or secondary log from the driver_ID extra, fills
 * mOptionsList from the active custom remarks config in reversed order, and binds that list to the
 * list view. Choosing id 10001, or a position with no entry, opens a free-text input screen whose
 * result returns through onActivityResult; any other id looks up its label instead. Both paths end
 * in a confirm dialog, and processConfirmDialogClickOk creates the entry from mItemId and
 * mInputText. When the activity is started with the cmd extra, the remark id from HOSApplication
 * is applied at once, and the confirm and cancel paths end that command, as onDestroy does when
 * the flag reads 3.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.CustomRemarks;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the driver add a predefined or free-form remark to the log.
 */
public class HOSRemarkActivity extends BaseHOSTitleBarActivity {
    // /////////////////////////
    // Constants
    // /////////////////////////

    /** Logger Tag. */
    private static final String LOG_TAG = "HOSRemarkActivity";
    
    /**
     * Request code for TextInputActivity; onActivityResult matches on it to read the typed remark.
     */
    private static final int REQUEST_INPUT_REMARK = 1;

    // /////////////////////////
    // Member variables
    // /////////////////////////
    private int mItemId;
    private ListView mOptionsListView;
    private OptionListAdapter mListItemAdapter;
    
    /** Current log book, primary or secondary */
    private int mDriverID;

    /**
     * Log chosen in init; processConfirmDialogClickOk writes the remark entry into it.
     */
    private IDriverLog mDriverLog;


    /**
     * Remark text waiting for confirmation, holding either a predefined label set by
     * sendRemarkToServer or the typed text set by onActivityResult.
     */
    private String mInputText = "";
    /**
     * Options in display order, so a list position indexes directly into this list.
     */
    private List<OptionListItem> mOptionsList;

    /**
     * True while handling a remark requested through the cmd extra; finishNewRemarkMobileAPI
     * clears it so that later exit paths do not broadcast again.
     */
    private boolean isNewRemarkCommandActive = false;

    // ======================================================================
    // ==================Basic Activity method=============================
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        // Looked up before init, because setRemarkData binds the adapter to this view.
        mOptionsListView = (ListView) findViewById(R.id.list);
        initTitleBar(true, getString(R.string.hos_create_a_remark_title), null);
        
        // init has to run before the command check, since getOptionsIdbyPosition reads the list
        // built there.
        init();
        
        Intent intent = getIntent();
        isNewRemarkCommandActive = intent.getBooleanExtra("cmd", false);
        
        if (isNewRemarkCommandActive) {
            HOSApplication app = HOSApplication.getInstance();
            int remarkId = app.getRemarkId();
            // remarkId is 1-based, so 1 maps to position 0, the first listed remark; 0 means none,
            // and a value past the end of the list falls back to 10001 and free input.
            if (remarkId != 0) {
                mItemId = getOptionsIdbyPosition(remarkId - 1);
                switchShellOptionsByItem(mItemId);
            }
        }
    }

    // ======================================================================
    // ==================Instantiation Methods===============================
    // ======================================================================

    private void init() {

        // Get Log Book Identifier
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDriverID = extras.getInt("driver_ID");
        }

        // A missing extra leaves mDriverID at 0, which selects the primary log; only 19 selects
        // the secondary one.
        boolean isPrimary = !(mDriverID == 19);

        mDriverLog = mDriverLogManager.getDriverLog(isPrimary);
        // The list must be loaded before setRemarkData wraps it in the adapter.
        loadRemarkData();
        setRemarkData();

    }

    // ======================================================================
    // ================== List Management ===================================
    // ======================================================================

    /**
     * Creates the list of remarks.
     */
    private void setRemarkData() {
        mListItemAdapter = new OptionListAdapter(this, mOptionsList);
        mOptionsListView.setAdapter(mListItemAdapter);

        mOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is kept in the field because processConfirmDialogClickOk reads it after
                // the dialog closes.
                mItemId = getOptionsIdbyPosition(position);
                switchShellOptionsByItem(mItemId);
            }
        });

    }

    /**
     * Opens free input for the user entry item, otherwise asks to confirm the predefined remark.
     * 
     * @param itemId
     *            Identifier
     */
    private void switchShellOptionsByItem(int itemId) {
        Logger.get().v(LOG_TAG, new StringBuilder().append("remarkId: ").append(itemId).toString());
        // 10001 is the free-input id; any other id is treated as a predefined remark whose label
        // is looked up.
        if (10001 == itemId) {
            showFreeInputDialog(itemId);
        } else {
            sendRemarkToServer(itemId);
        }
    }

    private int getOptionsIdbyPosition(int postion) {
        // Default returned when the position has no entry, for example an out-of-range remarkId,
        // which routes the user to free input.
        int itemId = 10001;
        try {
            itemId = mOptionsList.get(postion).getItemId();
        } catch (Exception exception) {
            // Do nothing to keep the crash from happening
        }

        return itemId;
    }

    /**
     * Load list of all remarks with id
     */
    private void loadRemarkData() {
        // The list is created only once; a later call appends to the same list.
        if (mOptionsList == null) {
            mOptionsList = new ArrayList<OptionListItem>();
        }
        // When custom remarks are inactive the list stays empty.
        if (Config.getInstance().getCRemarks().isActive()) {
            try {
                CustomRemarks remarks = Config.getInstance().getCRemarks().getRemarks();

                for (int key : remarks.getIDs(2)) {
                    String strRemark = remarks.getLabel(key);
                    mOptionsList.add(new OptionListItem(key, strRemark));
                }

                // Reversing shows the ids from getIDs(2) in the opposite order, so the last id
                // returned appears first.
                Collections.reverse(mOptionsList);

            } catch (Exception e) {
                // A failure is logged, and the list keeps whatever entries were added before it.
                SysLog.error(SysLog.SL_MODULE_HOS, LOG_TAG, "MNU_DRIVER_REMARKS", e);
            }
        }

    }

    /**
     * No log entry is written here; this fills mInputText and asks for confirmation, and
     * processConfirmDialogClickOk performs the write.
     */
    private void sendRemarkToServer(int mItemId) {
        mInputText = Config.getInstance().getCRemarks().getRemarks().getLabel(mItemId);
        
        StringBuilder remarkItem = new StringBuilder().append("<").append(" ").append(mInputText).append(" ")
                .append(">");
        String message = getString(R.string.hos_remark_add_confirm_msg, remarkItem.toString());
        startDialogBox(getString(R.string.hos_remark_add_confirm_title), message,
                IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,getString(R.string.btn_confirm),
                getString(R.string.btn_cancel));

    }

    @Override
    protected void processConfirmDialogClickOk() {
        super.processConfirmDialogClickOk();
        // 10000 and 10001 write type 1 and type 2 entries that carry only the text; any other id
        // writes a type 3 entry that also carries the remark id.
        if(mItemId == 10000){
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog, 1, mInputText);
        }else if(mItemId == 10001){
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog, 2, mInputText);
        }else{
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog, 3, mItemId, mInputText);
        }
        
        // RESULT_OK tells the caller that a remark was created, and an active command is completed
        // before the activity finishes.
        setResult(RESULT_OK);
        if(isNewRemarkCommandActive){
            finishNewRemarkMobileAPI();
        }
        finish();
    }
    
    @Override
    protected void processConfirmDialogClickNo() {
        super.processConfirmDialogClickNo();
        // Outside a command, a declined confirmation leaves the list open for another choice.
        if(isNewRemarkCommandActive){
            finishNewRemarkMobileAPI();
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        HOSApplication app = HOSApplication.getInstance();
        
        int sequence = app.getNewRemarkProcessFlag();
        if (isNewRemarkCommandActive) {
            // Completes a command that is still active at destroy time only when HOSApplication's
            // flag reads 3; a command already completed has isNewRemarkCommandActive set to false
            // and is skipped.
            if (sequence == 3) {
                finishNewRemarkMobileAPI();
            }
        }
    }

    // /////////////////////////////
    // UI Management
    // /////////////////////////////

    /**
     * Show text input view to allow driver input free-form remark
     * 
     * @param optionsItemId
     */
    private void showFreeInputDialog(int optionsItemId) {

        TextInputConfig config = new TextInputConfig();
        config.setTitle(getString(R.string.hos_shipping_info_option_free_input));
        config.setPrompt(getString(R.string.hos_remark_name_txt));
        config.setAllowAllCharacters(true);
        // Free text must be between 2 and 100 characters, and any character is allowed.
        config.setMinLength(2);
        final int max = 100;
        config.setMaxLength(max);

        buildTextInputScreen(config, null, REQUEST_INPUT_REMARK);
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_INPUT_REMARK: {
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the typed text arrives under this key and becomes the pending
                    // remark, while mItemId stays 10001 for the write.
                    mInputText = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                    
                    StringBuilder freeInputStr = new StringBuilder().append("<").append(" ")
                            .append(mInputText).append(" ").append(">");
                    String message = getString(R.string.hos_remark_add_confirm_msg, freeInputStr.toString());
                    startDialogBox(getString(R.string.hos_shipping_info_option_free_input), message, 
                            IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_confirm),
                            getString(R.string.btn_cancel));
                } else if (resultCode == RESULT_CANCELED){
                    // A cancelled input outside a command simply returns to the list.
                    if(isNewRemarkCommandActive){
                        finishNewRemarkMobileAPI();
                        finish();
                    }
                }

                break;
            }
        }
    }

    /** Finishing the api */
    private void finishNewRemarkMobileAPI(){
        HOSApplication application = HOSApplication.getInstance();
        // Resetting the flag to 0 and clearing the field keep onDestroy from completing the same
        // command again.
        application.setNewRemarkProcessFlag(0);
        isNewRemarkCommandActive = false;
        // Receivers of this local action learn that the command is done.
        Intent intent = new Intent("HOSApplication.ACTION_API_COMPLETED");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        manager.sendBroadcast(intent);
    }

    private void buildTextInputScreen(TextInputConfig config, TextInputConfig optionalConfig, int requestCode) {
        
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", optionalConfig);
        // The result comes back to onActivityResult under this requestCode.
        startActivityForResult(intent, requestCode);
    }

}

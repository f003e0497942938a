/*
 * Lets the driver pick a trailer and returns it to the caller as a Parcelable extra under
 * KEY_SELECTED_TRAILER. Each step launches a child screen with its own request code, and
 * onActivityResult routes the outcome to the next step. In inspection mode the driver either fills
 * in the manual input screen or types part of a name. That name is searched by
 * RetrieveTrailersWorker, whose answer arrives through processFeedback. Matches are shown in a
 * list, and a pick is rebuilt into a Trailer. mInputTrailerName and mIsRefineInput carry the typed
 * text across retries, and every path ends in close.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ListInfoActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.inspect.RetrievedTrailers;
import com.pelrarel.ignition.common.inspect.Trailer;
import com.pelrarel.ignition.worker.RetrieveTrailersWorker;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InspectionTrailerSelectorActivity extends BaseDvirTitleBarActivity implements IFeedbackSink
{
    //
    // Constants
    //
    private static final String LOG_TAG                          = "InspectionTrailerSelectorActivity";

    /**
     * The caller's start mode is read from this key in onCreate; without it the activity behaves
     * as in inspection mode.
     */
    public  static final String KEY_STARTED_MODE                 = "InspectionTrailerSelectorActivity.KEY_CHASSIS_SELECTED_MODE";
    public  static final String KEY_SELECTED_TRAILER             = "InspectionTrailerSelectorActivity.KEY_SELECTED_TRAILER";

    //start modes
    public  static final int    STARTED_MODE_INSPECTION          = 1;
    public  static final int    STARTED_MODE_CERTIFY_REPAIR      = 2;

    //
    // Constants
    //

    //  list ids
    private static final int LIST_ID_TRAILER = 1;
    /**
     * Item ids: each trailer row carries LIST_ID_TRAILER, and LIST_ID_RETRY is substituted when
     * the list screen returns OK without an item id.
     */
    private static final int LIST_ID_RETRY   = 2;

    //  request codes
    private static final int REQUEST_TRAILER_NAME_INPUT                  = 1;
    /**
     * Request codes select the branch in onActivityResult; each must stay distinct.
     */
    private static final int REQUEST_TRAILER_LIST                        = 2;
    private static final int REQUEST_INPUT_MATCH_TRAILER                 = 3;
    private static final int REQUEST_REFINE_MATCH_TRAILER_INPUT          = 4;
    private static final int REQUEST_NETWORK_UNAVAILABLE                 = 5;

    /**
     * Generated once per class load. The wait screen is shown under this id and later dismissed by
     * it, so show and finish must use the same value.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    //
    // Members
    //
    private ITrailer                            mSelectedTrailer = null;
    private DvirApplication                     mDvirApplication = null;
    /**
     * One-shot flag: set after the driver accepts a refine or retry prompt, and consumed by
     * inputName to prefill the last searched text.
     */
    private boolean                             mIsRefineInput              = false;
    /**
     * The last text sent to the search; the network retry path searches it again unchanged.
     */
    private String                              mInputTrailerName           = "";
    private int                                 mStartedMode                = STARTED_MODE_INSPECTION;
    private RetrievedTrailers                   mRetrievedTrailers          = null;

    //
    // Protected Methods
    //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // DVIR application id
        mDvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        // Without the DVIR application there is no selected inspect item to read, so the activity
        // closes at once; the return keeps the later steps from running.
        if (mDvirApplication == null)
        {
            Logger.get().w(LOG_TAG, "onCreate() - Invalid state. DVIR application is not available.");
            finish();
            return;
        }

        //grab the initial mode.
        mStartedMode = getIntent().getIntExtra(KEY_STARTED_MODE, STARTED_MODE_INSPECTION);

        postProcessSelectionMethodMenu();
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TRAILER_NAME_INPUT)
        {
            if (resultCode == RESULT_OK)
            {
                // The text comes back under a key shared with TextInputActivity; renaming it on
                // either side breaks this hand-off.
                postProcessPartialInput(data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"));
            }
            else
            {
                // cancelled
                close(false);
            }
        }
        else if (requestCode == REQUEST_TRAILER_LIST)
        {
            if (resultCode == RESULT_OK)
            {
                // An OK result with no item id is treated the same as the list screen's retry
                // choice, which reopens name entry.
                if (data != null && data.hasExtra("com.XATA.Ignition.App.Driver.View.itemId"))
                {
                    postProcessTrailerList(
                            data.getIntExtra("com.XATA.Ignition.App.Driver.View.itemId",
                                             LIST_ID_TRAILER),
                            data.getStringExtra("com.XATA.Ignition.App.Driver.View.data"));
                }
                else
                {
                    // retry
                    postProcessTrailerList(LIST_ID_RETRY, null);
                }
            }
            else
            {
                // cancelled
                inputName();
            }
        }
        else if (requestCode == REQUEST_INPUT_MATCH_TRAILER)
        {
            if (resultCode == RESULT_OK)
            {
                postProcessManualInput(data.getStringExtra(InspectionTrailerFreeInputActivity.TRAILER_NAME),
                                       data.getStringExtra(InspectionTrailerFreeInputActivity.TRAILER_TYPE),
                                       data.getStringExtra(InspectionTrailerFreeInputActivity.LICENSE_PLATE),
                                       data.getStringExtra(InspectionTrailerFreeInputActivity.JURISDICTION));
            }
            else
            {
                // cancelled
                close(false);
            }
        }
        else if (requestCode == REQUEST_REFINE_MATCH_TRAILER_INPUT)
        {
            if (resultCode == RESULT_OK)
            {
                mIsRefineInput = true;
                inputName(); // the previous input is offered again as the default.
            }
            else
            {
                // cancelled
                close(false);
            }
        }
        else if (requestCode == REQUEST_NETWORK_UNAVAILABLE)
        {
            if (resultCode == RESULT_OK)
            {
                // The driver chose Retry after a failed request, so the same name is searched
                // again.
                postProcessPartialInput(mInputTrailerName);
            }
            else
            {
                // cancelled
                close(false);
            }
        }

    }


    /**
     * Callback for RetrieveTrailersWorker. Code 6 with tag "req_trailers" carries the search
     * result, and a different tag under code 6 cancels the activity. Any other code is ignored,
     * and the return value is always 0.
     */
    @Override
    public int processFeedback(int code, String tag, boolean status, Object returnValue)
    {
        switch (code)
        {
        case 6:
        {
            if (tag.equals("req_trailers"))
            {
                postProcessTrailersRequest(status, returnValue);
            }
            else
            {
                // internal error
                close(false);
            }
            break;
        }
        default:
            {
                break;
            }
        }
        return 0;
    }

    private void postProcessSelectionMethodMenu()
    {
        switch (mStartedMode)
        {
        case STARTED_MODE_INSPECTION:
        {
            // An inspection mode of 2 leads to the partial-name search; every other value opens
            // the manual input screen.
            if (2 == mDvirApplication.getSelectedInspectItem().getTrailerInspectionMode())
            {
                inputName();
            }
            else
            {
                // manual entry
                showManualInputScreen();
            }
            break;
        }
        case STARTED_MODE_CERTIFY_REPAIR:
            break;
        default:
            break;
        }
    }

    /**
     * Example: "AB" starts a background search on the thread-pool executor behind a wait screen,
     * while "A" simply reopens name entry. If starting the search throws, a confirm dialog is
     * routed to REQUEST_REFINE_MATCH_TRAILER_INPUT, and accepting it reopens the input with the
     * old text.
     */
    private void postProcessPartialInput(String inputTrailerName)
    {
        mInputTrailerName = inputTrailerName;
        String message = getString(R.string.dvir_trailer_select_match_name);

        if (mInputTrailerName.length() >= 2)
        {
            try
            {
                showWaitScreen(message, WAIT_SCREEN_VIEW_ID);
                new RetrieveTrailersWorker(InspectionTrailerSelectorActivity.this, mInputTrailerName)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception e)
            {
                Logger.get().w(LOG_TAG, "postProcessPartialInput(): Exception", e);

                startConfirmActivityCannotGoBack(true,
                                                 getString(R.string.dvir_trailer_select_error),
                                                 null,
                                                 false,
                                                 getString(R.string.dvir_trailer_select_try_again),
                                                 getString(R.string.btn_retry),
                                                 getString(R.string.btn_new_method),
                                                 REQUEST_REFINE_MATCH_TRAILER_INPUT);
            }
        }
        else
        {
            inputName();
        }
    }

    /**
     * The wait screen is dismissed before branching, so it never outlives the request. A null
     * result cancels the whole activity. A successful result with rows opens the list. A
     * successful empty result shows either the many-match text (status 2) or the no-match text,
     * and both offer a refine. A failed request shows a message derived from the HTTP response
     * code and offers Retry through REQUEST_NETWORK_UNAVAILABLE.
     */
    private void postProcessTrailersRequest(boolean successStatus, Object httpHandler)
    {
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
        if (httpHandler == null)
        {
            // internal error
            close(false);
        }
        else
        {
            mRetrievedTrailers = (RetrievedTrailers)httpHandler;

            if (successStatus == true)
            {
                if (mRetrievedTrailers.size() > 0)
                {
                    showTrailerList(mRetrievedTrailers);
                }
                else
                {
                    if (mRetrievedTrailers.getStatus() == 2)
                    {
                        startConfirmActivityCannotGoBack(true,
                                                         getString(R.string.dvir_trailer_select_many_match,
                                                                   getTrailerLabel()),
                                                         null,
                                                         false,
                                                         getString(R.string.dvir_trailer_select_input_refine_too_many),
                                                         getString(R.string.btn_ok),
                                                         getString(R.string.btn_cancel),
                                                         REQUEST_REFINE_MATCH_TRAILER_INPUT);
                    }
                    else
                    {
                        startConfirmActivityCannotGoBack(true,
                                                         getString(R.string.inspection_hos_retrieve_trailer_no_match_warning_title,
                                                                   getTrailerLabel()),
                                                         null,
                                                         false,
                                                         getString(R.string.dvir_trailer_select_input_refine_no_match),
                                                         getString(R.string.btn_ok),
                                                         getString(R.string.btn_cancel),
                                                         REQUEST_REFINE_MATCH_TRAILER_INPUT);
                    }
                }
            }
            else
            {
                startConfirmActivityCannotGoBack(true,
                                                 getString(R.string.inspection_hos_retrieve_trailer_no_match_warning_title,
                                                           getTrailerLabel()),
                                                 null,
                                                 false,
                                                 HttpIgnitionErrors.getErrorMessageByResponseCode(mRetrievedTrailers.getResponseCode()),
                                                 getString(R.string.btn_retry),
                                                 getString(R.string.btn_cancel),
                                                 REQUEST_NETWORK_UNAVAILABLE);
            }
        }
    }

    /**
     * For a trailer row, the string data returned by the list screen is parsed back into a new
     * Trailer through fromString, stored as the selection, and returned with RESULT_OK. An unknown
     * list id cancels.
     */
    private void postProcessTrailerList(int listId, String data)
    {
        switch (listId)
        {
        case LIST_ID_RETRY:
            inputName();
            break;

        case LIST_ID_TRAILER:
        {
            ITrailer trailer = new Trailer();
            trailer.fromString(data);
            mSelectedTrailer = trailer;
            postProcessTrailerSelected();
            break;
        }
        default:
            close(false);
            break;
        }
    }

    private void postProcessTrailerSelected()
    {
        close(true);
    }

    /**
     * Builds a Trailer from the manual input extras and marks it unlisted. jurisdiction is null
     * when the manual screen omitted it because no country was chosen.
     */
    private void postProcessManualInput(String trailerName,
            String trailerType, String licensePlate, String jurisdiction)
    {
        Trailer trailer = new Trailer();

        trailer.setName(trailerName);
        trailer.setTrailerTypeId(trailerType);
        trailer.setPlate(licensePlate);
        trailer.setState(jurisdiction);
        trailer.setIsUnlisted(true);

        mSelectedTrailer = trailer;
        close(true);
    }

    private void showManualInputScreen()
    {
        Intent intent = new Intent(InspectionTrailerSelectorActivity.this, InspectionTrailerFreeInputActivity.class);
        startActivityForResult(intent, REQUEST_INPUT_MATCH_TRAILER);
    }

    /**
     * Every matched trailer becomes one row tagged LIST_ID_TRAILER and labelled with its full
     * name. The object and its class are passed along so the list screen can return it as data.
     */
    private void showTrailerList(RetrievedTrailers trailers)
    {
        String title;
        List<OptionListItem> items = new ArrayList<OptionListItem>();
        for (ITrailer trailer : trailers.getTrailers())
        {
            items.add(new OptionListItem(LIST_ID_TRAILER, trailer.getFullName(), trailer, Trailer.class));
        }

        title = getString(R.string.dvir_trailer_select_many_match,
                          getTrailerLabel());

        OptionListConfig config = new OptionListConfig(title, items);
        config.setButtonMode(0);
        showListScreen(config, REQUEST_TRAILER_LIST);
    }

    private String getTrailerLabel()
    {
        return getString(R.string.inspection_upper_case_trailer);
    }

    /**
     * Prefill happens only on the first prompt after a refine or error dialog, because the flag is
     * reset here. The limits of 2 to 18 characters drawn from letters, digits, '-' and '_' match
     * the two-character threshold in postProcessPartialInput.
     */
    private void inputName()
    {
        //try to auto load in the current input.
        //we should already have the refined name we were trying to match once or maybe more.

        String defaultText = "";
        if (mIsRefineInput)
        {
            defaultText = mInputTrailerName;
            mIsRefineInput = false;
        }

        String prompt = getString(R.string.inspection_hos_trailer_input_part_unit_number);
        TextInputConfig config = new TextInputConfig();
        config.setSelectCaption(getString(R.string.btn_ok));
        config.setTitle(getString(R.string.inspection_hos_trailer_input_name_title));
        config.setPrompt(prompt);
        config.setHint(getString(R.string.inspection_hos_trailer_input_nameorplate_hint));
        config.setAllowCharacters(true);
        config.setDefault(defaultText);
        config.setMinLength(2);
        config.setMaxLength(18);
        config.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890");

        buildTextInputScreen(config, REQUEST_TRAILER_NAME_INPUT);
    }

    /**
     * On success the selected trailer is attached as a Parcelable under KEY_SELECTED_TRAILER. On
     * cancel an Intent with no extras is returned, and both cases finish the activity.
     */
    private void close(boolean status)
    {
        Intent intent = new Intent();
        int result = RESULT_CANCELED;

        if (status == true)
        {
            result = RESULT_OK;
            intent.putExtra(KEY_SELECTED_TRAILER, (Parcelable) mSelectedTrailer);
        }

        setResult(result, intent);
        finish();
    }

    private void showListScreen(OptionListConfig config, int request)
    {
        Intent intent = new Intent(InspectionTrailerSelectorActivity.this, ListInfoActivity.class);
        // The config key is shared with ListInfoActivity and must match what that screen reads.
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        startActivityForResult(intent, request);
    }

    private void buildTextInputScreen(TextInputConfig regularConfig, int request)
    {
        // Convenience overload with no optional config; the optional extra is then put as null.
        buildTextInputScreen(regularConfig, null, request);
    }


    private void buildTextInputScreen(TextInputConfig regularConfig, TextInputConfig optionalConfig, int request)
    {
        Intent intent = new Intent(InspectionTrailerSelectorActivity.this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", regularConfig);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.configOptional", optionalConfig);
        // Extra consumed by TextInputActivity; its meaning is defined there.
        intent.putExtra("com.XATA.Ignition.App.Driver.View.force.not.empty.tag", 6);
        startActivityForResult(intent, request);
    }

}

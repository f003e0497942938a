/*
 * Hosts the UVA review screen: it reads the driver role and screen mode from the launching intent,
 * adds the main review fragment, and lets a PresenterManager build a UvaReviewPresenter through
 * create(). The presenter drives the screen through the View methods here, which the activity
 * either handles itself (save button, confirmation screens, toast, violation list) or forwards to
 * registered fragments: any number of list fragments and at most one graph fragment. Save clicks
 * and activity results go back to the presenter. The finishDisplay methods and a finishing
 * onDestroy all lead into one notification that, when the exit was not successful, releases the
 * prompted UVA review source for retry.
 */
package com.dorderix.hos.ui.uvareview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorderix.container.Container;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.uvareview.presenter.UvaReviewPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.List;

public class UvaReviewActivity extends BaseHOSTitleBarActivity implements
        IUvaReviewContract.View,
        IUvaReviewContract.FragmentContainer<IUvaReviewContract.Presenter>,
        IPresenterFactory<IUvaReviewContract.Presenter> {

    /**
     * Intent extra for whether the review is for the primary driver; onCreate defaults to true
     * when it is absent.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";

    /**
     * Intent extra for the screen mode, defaulting to 1 in onCreate; the value goes to both the
     * main fragment and the presenter.
     */
    public static final String KEY_SCREEN_MODE = "KEY_SCREEN_MODE";
    /**
     * Set through setPresenter, not created here; the save click, onStart and onActivityResult all
     * dereference it.
     */
    private IUvaReviewContract.Presenter mPresenter;

    private boolean mIsPrimaryDriver;
    private int mScreenMode;
    private boolean mLoading;
    /**
     * Latch that makes notifyReviewFinished act once, however many exit paths call it.
     */
    private boolean mReviewFinishedNotified;
    private Button mSaveButton;

    /**
     * Receivers of list updates; several may be registered at once, and each update goes to every
     * non-null entry in list order.
     */
    private List<IUvaReviewContract.NotifyFragment> mNotifyFragments = new ArrayList<>();
    /**
     * Only one graph fragment is tracked; registering another replaces it, and while it is null
     * every graph call is dropped.
     */
    private IUvaReviewContract.GraphNotifyFragment mGraphNotifyFragment = null;
    /**
     * Stays false unless finishDisplay(int) ran with RESULT_OK; the other exit paths reuse
     * whatever it holds.
     */
    private boolean mFinishedSuccessfully;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uva_edit_activity);
        setNeedOptionMenu(false, 65552);

        mLoading = false;

        // Get starting mode for log
        Intent lIntent = getIntent();
        // Read before the PresenterManager is built at the end of onCreate, so create() gets the
        // launch values rather than the field defaults.
        mIsPrimaryDriver = lIntent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);
        mScreenMode = lIntent.getIntExtra(KEY_SCREEN_MODE, 1);

        mSaveButton = (Button) findViewById(R.id.host_editor_save_button);
        // Save starts disabled; the presenter turns it on through enableSave.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and saving are left entirely to the presenter.
                mPresenter.validateAndSave();
            }
        });

        // On recreation the FragmentManager restores the existing fragment, so adding another here
        // would stack a duplicate in the container.
        if (savedInstanceState == null) {
            // Step 1: Create a new fragment instance
            UvaReviewMainFragment uvaReviewMainFragment = UvaReviewMainFragment.newInstance(mIsPrimaryDriver, mScreenMode);
            // Step 2: Get the FragmentManager and start a transaction.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Step 3: Add the fragment to the FragmentTransaction.
            fragmentTransaction.add(R.id.container, uvaReviewMainFragment);
            // The back stack entry is named after the current depth: the first entry is named "0",
            // and a graph fragment pushed later gets "1".
            fragmentTransaction.addToBackStack(String.valueOf(fragmentManager.getBackStackEntryCount())).commit();
        }

        // Built last so mIsPrimaryDriver and mScreenMode are already set; this activity is passed
        // in all three roles.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    /**
     * The back key is ignored, so it neither leaves the review nor pops a fragment; leaving is
     * left to the finishDisplay methods.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Success is recorded only for RESULT_OK and the notification runs before finishing; e.g.
     * RESULT_CANCELED leaves mFinishedSuccessfully false, so the prompt is released for retry.
     */
    @Override
    public void finishDisplay(int resultCode) {
        mFinishedSuccessfully = resultCode == RESULT_OK;
        notifyReviewFinished(mFinishedSuccessfully);
        setResult(resultCode);
        finish();
    }

    /**
     * Exit without a result code: success is whatever finishDisplay(int) recorded earlier,
     * otherwise false.
     */
    @Override
    public void finishDisplay() {
        notifyReviewFinished(mFinishedSuccessfully);
        super.finishDisplay();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish counts, so a destroy for a configuration change does not end the
        // review; this also covers finishes that bypassed both finishDisplay methods.
        if (isFinishing()) {
            notifyReviewFinished(mFinishedSuccessfully);
        }
        super.onDestroy();
    }

    /**
     * After finishDisplay(RESULT_OK) has set the latch, the later call from onDestroy returns at
     * once, so a successful review is not released afterwards.
     */
    private void notifyReviewFinished(boolean pFinishedSuccessfully) {
        if (mReviewFinishedNotified) {
            return;
        }
        mReviewFinishedNotified = true;
        // Only an exit not recorded as successful hands the UVA review source back to HOSProcessor
        // so it can be prompted again.
        if (!pFinishedSuccessfully) {
            releaseUvaPromptForRetry();
        }
    }

    private void releaseUvaPromptForRetry() {
        HOSProcessor.getInstance().releasePromptedUvaReviewSourceForRetry();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String uvaView = getString(R.string.uva_review_title);
        initTitleBar(false, uvaView, null);
        // Replaces the intent values with the presenter's own; this relies on setPresenter having
        // been called before onStart.
        mIsPrimaryDriver = mPresenter.isPrimaryDriver();
        mScreenMode = mPresenter.getScreenMode();
    }

    @Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        // Every result is passed on with its request code unchanged; the activity interprets none
        // of them itself.
        mPresenter.result(pRequestCode, pResultCode, pData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // don't need option menu for UVA review
        return false;
    }

    @Override
    protected void titleClickHandle() {
        if (LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            startDialogBox(getString(R.string.paper_log_dialog_title), getString(R.string.hos_log_paper_log_content), 285216768);
        }
    }

    @Override
    protected void setTitleIndicator() {
        if (LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            super.setTitleIndicator(R.drawable.hos_log_paper_log_mode_indicator);
        } else {
            super.setTitleIndicator(0); // Remove mode indicator on title bar.
        }
    }

    @Override
    public void refreshCurrentScreen() {
        setTitleIndicator();
    }

    @Override
    public void setLoading(boolean pLoading) {
        // The flag is stored and then pushed to each registered, non-null list fragment.
        mLoading = pLoading;
        IUvaReviewContract.NotifyFragment lNotifyFragment;
        for (int i = 0; i < mNotifyFragments.size(); i++) {
            lNotifyFragment = mNotifyFragments.get(i);
            if (lNotifyFragment != null) {
                lNotifyFragment.setLoading(mLoading);
            }
        }
    }

    @Override
    public void updateUvaReview(List<IUvaReview> pList) {
        IUvaReviewContract.NotifyFragment lNotifyFragment;
        for (int i = 0; i < mNotifyFragments.size(); i++) {
            lNotifyFragment = mNotifyFragments.get(i);
            if (lNotifyFragment != null) {
                lNotifyFragment.updateUvaReview(pList);
            }
        }
    }

    @Override
    public void showHideRejectCommentInfo(int pIndexItem, boolean pIsShow) {
        IUvaReviewContract.NotifyFragment lNotifyFragment;
        for (int i = 0; i < mNotifyFragments.size(); i++) {
            lNotifyFragment = mNotifyFragments.get(i);
            if (lNotifyFragment != null) {
                lNotifyFragment.showHideRejectCommentInfo(pIndexItem, pIsShow);
            }
        }
    }

    @Override
    public void showRejectReasonErrorMessage(int pIndexItem, String pErrorCode) {
        IUvaReviewContract.NotifyFragment lNotifyFragment;
        for (int i = 0; i < mNotifyFragments.size(); i++) {
            lNotifyFragment = mNotifyFragments.get(i);
            if (lNotifyFragment != null) {
                lNotifyFragment.showRejectReasonErrorMessage(pIndexItem, pErrorCode);
            }
        }
    }

    @Override
    public void updateUvaReviewGraphData(IUvaReviewGraphData pUvaReviewGraph) {
        // Graph data is dropped when no graph fragment is registered, e.g. before one has
        // registered or after it was removed.
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.updateUvaReviewGraphData(pUvaReviewGraph);
        }
    }

    @Override
    public void showUvaReviewGraphData(DTDateTime pDate) {
        // The graph fragment is added over the main one in the same container and pushed on the
        // back stack, so the main fragment stays underneath.
        UvaReviewGraphFragment uvaReviewGraphFragment = UvaReviewGraphFragment.newInstance(pDate);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Step 3: Add the fragment to the FragmentTransaction.
        fragmentTransaction.add(R.id.container, uvaReviewGraphFragment);
        fragmentTransaction.addToBackStack(String.valueOf(fragmentManager.getBackStackEntryCount())).commit();
    }

    @Override
    public void showUvaProcessingFailureConfirmation(String msg) {
        String uvaView = getString(R.string.uva_review_title);
        String okButton = getString(R.string.btn_ok);

        // The processing failure and OBC disconnect screens both show one OK button under the UVA
        // review title.
        startConfirmActivityCannotGoBack(false, uvaView, 0, true, msg, okButton, null, 2);
    }

    @Override
    public void showUvaObcDisconnectedOnSave(String msg) {
        String uvaView = getString(R.string.uva_review_title);
        String okButton = getString(R.string.btn_ok);
        startConfirmActivityCannotGoBack(false, uvaView, 0, true, msg, okButton, null, 5);
    }


    @Override
    public void showUvaDriveTimeMessageConfirmation(String msg) {
        String uvaView = getString(R.string.uva_review_title);
        String okButton = getString(R.string.btn_yes);
        String cancelButton = getString(R.string.btn_no);

        // Unlike the two screens above, this one asks a question with Yes and No buttons.
        startConfirmActivityCannotGoBack(false, uvaView, 0, false, msg, okButton, cancelButton, 3);
    }

    @Override
    public void showSaveButton(boolean pVisible) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        if (null != mSaveButton) {
            if (pVisible) mSaveButton.setVisibility(View.VISIBLE);
            else mSaveButton.setVisibility(View.GONE);
        }
    }

    /***
     *
     * @param pEnable true to enable the Save button, false to disable it
     */
    @Override
    public void enableSave(boolean pEnable) {
        // mSaveButton is assigned in onCreate, so this must not be called before then.
        mSaveButton.setEnabled(pEnable);
    }

    //show the UVA and drive event overlap error
    @Override
    public void showErrorUvaAndDriveOverlap() {
        String errorMessage = getString(R.string.uva_review_overlap_error_message);
        // A long toast needs no reply, so nothing comes back through onActivityResult for it.
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setDriverInfo(String pStrDriverInfo) {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setDriverInfo(pStrDriverInfo);
        }
    }

    @Override
    public void setDateInfo(String pStrDateInfo) {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setDateInfo(pStrDateInfo);
        }
    }

    @Override
    public void setHosRule(String pStrHos) {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setHosRule(pStrHos);
        }
    }

    @Override
    public void showFullDayGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showFullDayGraph();
        }
    }

    @Override
    public void showSixHoursGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showSixHoursGraph();
        }
    }

    @Override
    public void showEightHoursGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showEightHoursGraph();
        }
    }

    @Override
    public void showTwelveHoursGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showTwelveHoursGraph();
        }
    }

    @Override
    public void showPreviousHourGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showPreviousHourGraph();
        }
    }

    @Override
    public void showViolationChangeList(int pRequestCode, List<ViolationChangeInfo> pViolationList) {
        // Shown through the IHosUi service from the container, with this activity as the caller
        // and the request code passed on unchanged.
        Container.getInstance().resolve(IHosUi.class).showViolationChangeList(this, pRequestCode, pViolationList);
    }

    @Override
    public void showNextHourGraph() {
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showNextHourGraph();
        }
    }

    @Override
    public IUvaReviewContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setPresenter(IBasePresenter pPresenter) {
        // The cast assumes the presenter handed over is an IUvaReviewContract.Presenter, as
        // create() builds.
        mPresenter = Objects.uncheckedCast(pPresenter);
    }

    @Override
    public void addNotifyFragment(IUvaReviewContract.NotifyFragment pNotifyFragment) {
        // Duplicates are not checked: adding the same fragment twice makes it receive each update
        // twice, and one remove call takes out only one copy.
        mNotifyFragments.add(pNotifyFragment);
    }

    @Override
    public void addGraphNotifyFragment(IUvaReviewContract.GraphNotifyFragment pNotifyFragment) {
        // The save button is hidden while the graph is shown.
        mGraphNotifyFragment = pNotifyFragment;
        showSaveButton(false);
    }

    @Override
    public void removeNotifyFragment(IUvaReviewContract.NotifyFragment pNotifyFragment) {
        mNotifyFragments.remove(pNotifyFragment);
    }

    @Override
    public void removeGraphNotifyFragment(IUvaReviewContract.GraphNotifyFragment pNotifyFragment) {
        // Clears the slot whatever fragment is passed in and shows save again.
        showSaveButton(true);
        mGraphNotifyFragment = null;
    }

    @Override
    public IUvaReviewContract.Presenter create() {
        // Uses the fields set from the intent in onCreate.
        return new UvaReviewPresenter(this, mIsPrimaryDriver, mScreenMode);
    }
}

/*
 * Hosts the host edit review screen for the primary or secondary driver chosen by an intent extra.
 * onCreate makes that driver's session active, builds the presenter through PresenterManager using
 * this activity as factory, and adds the main review fragment on first creation. View calls from
 * the presenter are fanned out to every registered NotifyFragment, or passed to the single
 * GraphNotifyFragment when one is attached. The save button, the certification screen and the
 * violation change list all report back to the presenter, the last two through onActivityResult.
 */
package com.dorderix.hos.ui.hosteditreview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorderix.container.Container;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hostcertify.HostCertifyActivity;
import com.dorderix.hos.ui.hosteditreview.IHostEditReviewContract.GraphNotifyFragment;
import com.dorderix.hos.ui.hosteditreview.IHostEditReviewContract.NotifyFragment;
import com.dorderix.hos.ui.hosteditreview.IHostEditReviewContract.Presenter;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewGraphData;
import com.dorderix.hos.ui.hosteditreview.presenter.HostEditReviewPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostEditReviewActivity extends BaseHOSTitleBarActivity implements IHostEditReviewContract.View, IHostEditReviewContract.FragmentContainer<IHostEditReviewContract.Presenter>, IPresenterFactory<IHostEditReviewContract.Presenter> {

    /**
     * Intent extra keys read in onCreate; when absent, the driver defaults to primary (true) and
     * the screen mode to 1.
     */
    public final static String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
    public final static String KEY_SCREEN_MODE = "KEY_SCREEN_MODE";

    /**
     * Fragments register and unregister themselves through addNotifyFragment and
     * removeNotifyFragment; each broadcast method walks this list in order and skips null entries.
     */
    private List<NotifyFragment> mNotifyFragments = new ArrayList<NotifyFragment>();
    /**
     * At most one graph fragment is held at a time; while it is set, the save button stays hidden.
     */
    private GraphNotifyFragment mGraphNotifyFragment = null;

    private boolean mIsPrimaryDriver;
    private int mScreenMode;
    private DTDateTime mCurrentDateUtc;
    private boolean mLoading;
    private IHostEditReviewContract.Presenter mPresenter;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_editor_review_activity);
        initTitleBar(false, getString(R.string.host_editor_title), null);

        final Intent intent = getIntent();
        // Read before the presenter is created, because create() passes this field to the new
        // presenter.
        mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);

        LoginApplication loginApplication = LoginApplication.getInstance();
        // The chosen driver's session is made active before the presenter exists, so any session
        // lookups during its creation see the right driver.
        loginApplication.setActiveDriverSession(loginApplication.getDriverSession(mIsPrimaryDriver));
        setNeedOptionMenu(false, 65552); //Disable default menu from extended class.

        mLoading = false;

        mScreenMode = intent.getIntExtra(KEY_SCREEN_MODE, 1);

        mSaveButton = (Button)findViewById(R.id.host_editor_save_button);
        // Stays disabled until the presenter calls enableSave or setConfirmSaveTextButton.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter decides whether the edits are valid; the activity only forwards
                // the click.
                mPresenter.validateAndSave();
            }
        });

        // The activity is passed as context, fragment container and presenter factory; mPresenter
        // is used right after, so setPresenter must have been called by this point or the next
        // lines throw.
        mPresenterManager = new PresenterManager<>(this, this, this);

        // Fields are overwritten with the presenter's values, so later create() calls and intents
        // use the same state the presenter holds rather than the raw extras.
        mIsPrimaryDriver = mPresenter.isPrimaryDriver();
        mScreenMode = mPresenter.getScreenMode();
        mCurrentDateUtc = mPresenter.getCurrentDateUtc();

        // Add Host Editor Review fragment
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the fragment manager restores the existing
            // fragment, so adding again would stack a duplicate.
            HostEditReviewMainFragment fragment = HostEditReviewMainFragment.newInstance();

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, fragment);
            // The back stack entry is named after the count before adding, for example "0" when
            // the stack is empty.
            ft.addToBackStack(String.valueOf(fm.getBackStackEntryCount())).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown on this screen.
        return false;
    }

    @Override
    public void finishDisplay(int resultCode) {
        // The result code goes back to whichever activity started this one for a result.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the certification screen and the violation change list are handed to the
        // presenter, which issued the request codes.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        //Override empty to disable "Back" functionality in this view and force the user to save the changes.
    }

    @Override
    protected void titleClickHandle() {
        // The dialog only opens in paper log mode; otherwise tapping the title does nothing.
        if (LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            startDialogBox(getString(R.string.paper_log_dialog_title), getString(R.string.hos_log_paper_log_content), 285216768);
        }
    }

    /**
     * Set title indicator. Include paper log icon if user is in paper log mode
     */
    @Override
    protected void setTitleIndicator() {
        if (LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            super.setTitleIndicator(R.drawable.hos_log_paper_log_mode_indicator);
        } else {
            // Passes 0 in place of a drawable resource when not in paper log mode.
            super.setTitleIndicator(0);
        }
    }

    public void setActionBarTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void refreshCurrentScreen() {
        // Set the updated title indicator.
        setTitleIndicator();
    }

    /**
     * @param loading - It indicates if it is in the "loading" mode.
     */
    @Override
    public void setLoading(boolean loading) {
        // The flag is stored and then pushed to every registered fragment, so each list shows the
        // same loading state.
        mLoading = loading;
        for (int idx = 0; idx < mNotifyFragments.size(); idx++) {
            NotifyFragment fragment = mNotifyFragments.get(idx);
            if (fragment != null) {
                fragment.setLoading(mLoading);
            }
        }
    }

    /**
     * @param hosLogEditSubframeDetailList Log detail list passed to the "Review" flow.
     */
    @Override
    public void updateHostEditReviews(List<HostEditReview> hosLogEditSubframeDetailList){
        // The same list is handed to each registered fragment; with no fragments registered the
        // call has no effect.
        for (int idx = 0; idx < mNotifyFragments.size(); idx++) {
            NotifyFragment fragment = mNotifyFragments.get(idx);
            if (fragment != null) {
                fragment.updateHostEditReviews(hosLogEditSubframeDetailList);
            }
        }
    }

    /**
     * @param position - Position in the adapter that defines the progress activity to which the generated dialog responds.
     * @param rejectReason - Rejection reason entered by the driver.
     */
    @Override
    public void copyRejectReason(int position, String rejectReason){
        // position is an adapter position inside each fragment, so all registered fragments
        // receive the same index.
        for (int idx = 0; idx < mNotifyFragments.size(); idx++) {
            NotifyFragment notifyFragment = mNotifyFragments.get(idx);
            if (notifyFragment != null) {
                notifyFragment.copyRejectReason(position, rejectReason);
            }
        }
    }


    /**
     * @param position - Position in the list of adapter to which the view containing the "Edit Reason" is updated.
     * @param show - show or hide the field
     */
    @Override
    public void showHideRejectCommentInfo(int position, boolean show){
        for (int idx = 0; idx < mNotifyFragments.size(); idx++) {
            NotifyFragment notifyFragment = mNotifyFragments.get(idx);
            if (notifyFragment != null) {
                notifyFragment.showHideRejectCommentInfo(position, show);
            }
        }
    }
    /**
     * @param position - Position in the list of adapter to which the view containing the "Edit Reason" is updated.
     * @param errorMessage - Error message to display.
     */
    @Override
    public void showRejectReasonErrorMessage(int position, String errorMessage) {
        for (int idx = 0; idx < mNotifyFragments.size(); idx++) {
            NotifyFragment notifyFragment = mNotifyFragments.get(idx);
            if (notifyFragment != null) {
                notifyFragment.showRejectReasonErrorMessage(position, errorMessage);
            }
        }
    }


    @Override
    public void updateHostEditReviewGraphData(HostEditReviewGraphData hostEditReviewGraphData) {
        // Graph updates are dropped without error when no graph fragment is attached; the set and
        // show methods below follow the same rule.
        if (mGraphNotifyFragment != null) {
            mGraphNotifyFragment.updateHostEditReviewGraphData(hostEditReviewGraphData);
        }
    }

    @Override
    public void showHostEditReviewGraphData(DTDateTime requestDate) {
        // The title is switched before the graph fragment is pushed onto the back stack, using the
        // same naming scheme as the main fragment.
        initTitleBar(false, getString(R.string.host_edit_review_graph_not_available_title), null);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.container, HostEditReviewGraphFragment.newInstance(requestDate));
        ft.addToBackStack(String.valueOf(fm.getBackStackEntryCount()));
        ft.commit();
    }

    @Override
    public void showGraphNotAvailable(String title, String message) {
        // Notify graph is not available
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dorderix_Alert_Dialog);
        builder.setMessage(message);
        builder.setTitle(title);

        builder.setPositiveButton(getString(R.string.btn_ok), null);
        builder.create();
        builder.show();
    }

    @Override
    public void showCertification(List<DTDateTime> olderHostEditDriverLogDates, int showCertificationRequest) {
        // The dates list is cast to Serializable, so the list passed in must be serializable; the
        // extra keys are literals here and must match the names the certification activity reads.
        Intent intent = new Intent(this, HostCertifyActivity.class);
        intent.putExtra("KEY_OLDER_HOST_EDIT_DRIVER_LOG_DATES", (Serializable) olderHostEditDriverLogDates);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", mPresenter.isPrimaryDriver());
        // The date comes from the presenter, not from mCurrentDateUtc, so it reflects the
        // presenter's latest state.
        intent.putExtra("KEY_CURRENT_DATE", mPresenter.getCurrentDateUtc());
        // The result arrives in onActivityResult with showCertificationRequest as the request code
        // and is forwarded to the presenter.
        startActivityForResult(intent, showCertificationRequest);
    }


    @Override
    public void showViolationChangeList(int requestCode, List<ViolationChangeInfo> violationChangeInfoList) {
        // The UI service is resolved from the container on each call; its result also returns
        // through onActivityResult with requestCode.
        final IHosUi hosUi = Container.getInstance().resolve(IHosUi.class);
        hosUi.showViolationChangeList(HostEditReviewActivity.this, requestCode, violationChangeInfoList);
    }


    /**
     * @param saveEnable - Indicates if the button is enabled or disabled
     */
    @Override
    public void enableSave(boolean saveEnable) {
        mSaveButton.setEnabled(saveEnable);
    }


    @Override
    public void setDriverInfo(String driverInfo) {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setDriverInfo(driverInfo);
        }
    }

    @Override
    public void setDateInfo(String dateInfo) {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setDateInfo(dateInfo);
        }
    }

    @Override
    public void setHosRule(String hosRule) {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.setHosRule(hosRule);
        }
    }

    @Override
    public void showFullDayGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showFullDayGraph();
        }
    }

    @Override
    public void showSixHoursGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showSixHoursGraph();
        }
    }

    @Override
    public void showEightHoursGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showEightHoursGraph();
        }
    }

    @Override
    public void showTwelveHoursGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showTwelveHoursGraph();
        }
    }

    @Override
    public void showPreviousHourGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showPreviousHourGraph();
        }
    }

    @Override
    public void showNextHourGraph() {
        if(mGraphNotifyFragment != null){
            mGraphNotifyFragment.showNextHourGraph();
        }
    }

    @Override
    public IHostEditReviewContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        // The presenter supplied must implement IHostEditReviewContract.Presenter, since every
        // later call uses it through that type.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public void addNotifyFragment(NotifyFragment notifyFragment) {
        // Duplicates are not checked; a fragment added twice would receive every broadcast twice,
        // and remove only drops one occurrence.
        mNotifyFragments.add(notifyFragment);
    }

    @Override
    public void addGraphNotifyFragment(GraphNotifyFragment graphNotifyFragment){
        // Showing the graph hides the save button; removeGraphNotifyFragment shows it again.
        mGraphNotifyFragment = graphNotifyFragment;
        showSaveButton(false);
    }

    @Override
    public void removeNotifyFragment(NotifyFragment notifyFragment) {
        mNotifyFragments.remove(notifyFragment);
    }

    @Override
    public void removeGraphNotifyFragment(GraphNotifyFragment graphNotifyFragment) {
        // The argument is not compared: whatever graph fragment is registered is cleared.
        showSaveButton(true);
        mGraphNotifyFragment = null;
    }

    @Override
    public Presenter create() {
        // Called through PresenterManager during onCreate, using the driver and screen mode read
        // from the intent.
        return new HostEditReviewPresenter(this, mIsPrimaryDriver, mScreenMode, mCurrentDateUtc);
    }

    @Override
    public void showSaveButton(boolean show){
        // Guards against calls that arrive before onCreate has looked up the button.
        if (mSaveButton != null){
            if (show){
                mSaveButton.setVisibility(View.VISIBLE);
            } else{
                mSaveButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setConfirmSaveTextButton() {
        // Relabels the button as continue and enables it in the same step, so the driver can
        // confirm at once.
        mSaveButton.setText(R.string.btn_continue);
        enableSave(true);
    }
}

/*
 * Hosts the driver log editor screen, which forwards user actions to a presenter and sends the
 * presenter's results out to the registered child fragments. onCreate reads the driver role, start
 * date and co-driver reassignment flag from the launching intent before the presenter is created,
 * because create() passes these values to the new presenter. The buttons, menu and child-screen
 * results all call into the presenter. The presenter calls back through the View methods, which
 * broadcast to every registered NotifyFragment or to the single GraphNotifyFragment. Child screens
 * are opened through the IHosUi service with a request code, and their results return through
 * onActivityResult to presenter.result.
 */
package com.dorderix.hos.ui.logeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.loader.app.LoaderManager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logeditor.model.LogEditorData;
import com.dorderix.hos.ui.logeditor.presenter.LogEditorPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays three roles at once: the view the presenter drives, the registry that child fragments join
 * and leave, and the factory that builds the presenter.
 */
public class LogEditorActivity extends BaseHOSTitleBarActivity implements ILogEditorContract.View, 
        ILogEditorContract.FragmentContainer<ILogEditorContract.Presenter>,
        IPresenterFactory<ILogEditorContract.Presenter> {
	/**
	 * Tag used when logging the exception caught in onActivityResult.
	 */
	private static final String LOG_TAG = LogEditorActivity.class.getSimpleName();

    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
    public static final String KEY_OLDEST_DATE = "KEY_OLDEST_DATE";
    public static final String KEY_HAS_REASSIGNMENT_ENTRIES = "KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES";
    /**
     * Boolean extra read from child-screen results and passed with KEY_UNDO_UVA to the graph
     * fragment's button state; it is false when absent.
     */
    private static final String KEY_REASSIGN_DRIVE_TIME = "KEY_REASSIGN_DRIVE_TIME";
    private static final String KEY_UNDO_UVA = "KEY_UNDO_UVA";
    private ILogEditorContract.GraphNotifyFragment mGraphNotifyFragment;
    /**
     * Fragments that receive each broadcast, in registration order; null entries are tolerated and
     * skipped by every loop.
     */
    private List<ILogEditorContract.NotifyFragment> mNotifyFragments = new ArrayList<ILogEditorContract.NotifyFragment>();
    private Button mSaveButton;
    private Button mCancelButton;
	private boolean mLoading;
	private LogEditorData mLogEditorData;
    private ILogEditorContract.Presenter mPresenter;
    private boolean mIsPrimaryDriver;
    private DTDateTime mCurrentDateUtc;
    private boolean mCoDriverHasReassignedProcess;
    /**
     * Starts true, and onResume sets it back to true, so the editor always resumes showing only
     * editable events.
     */
    private boolean mHideNotEditableEvents = true;

    // --------------------------------------------------------------------------------------------------------------
    // Activity lifecycle
    // --------------------------------------------------------------------------------------------------------------

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.log_editor_activity);
    	initTitleBar(false, getString(R.string.hos_log_editor_title), R.string.help_map_uc03604);
        setNeedOptionMenu(true, 65552);
        initialize();

        Intent intent = getIntent();
        // The primary-driver flag defaults to true when the extra is absent.
        mIsPrimaryDriver = intent.getBooleanExtra(LogEditorActivity.KEY_IS_PRIMARY_DRIVER, true);
        long oldestDate = intent.getLongExtra(LogEditorActivity.KEY_OLDEST_DATE, -1L);
        // -1 marks a missing oldest-date extra, and in that case editing starts from the current
        // time.
        mCurrentDateUtc = oldestDate == -1L ? DTDateTime.now() : new DTDateTime(oldestDate);
        mCoDriverHasReassignedProcess = intent.getBooleanExtra(LogEditorActivity.KEY_HAS_REASSIGNMENT_ENTRIES, false);
        // In the co-driver reassignment flow, cancelling is hidden and editing is disabled,
        // leaving review and Save. The dialog and disable calls reach only the fragments
        // registered at this moment.
        if(mCoDriverHasReassignedProcess) {
            mCancelButton.setVisibility(View.GONE);
            showReviewCoDriverLogsDialog();
            disableLogEditorEditActions();
        }

        // create() reads mIsPrimaryDriver and mCurrentDateUtc, so the intent must be parsed before
        // this line. The next line calls mPresenter directly, so building the manager must have
        // assigned it through setPresenter, or it throws NullPointerException.
        mPresenterManager = new PresenterManager<>(this, this, this);
        mPresenter.getNonCertifiedDatesBeforeEdits();
    
        // Get modified data
		mIsPrimaryDriver = mPresenter.isPrimaryDriver();
        mCurrentDateUtc = mPresenter.getCurrentDateUtc();
    }

    @Override
    public void onLanguageChanged() {
        super.onLanguageChanged();
        // Has the presenter rebuild the view data so the displayed text follows the new language.
        mPresenter.updateLogViewData();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
	 * Sets the result and finishes the activity.
	 * 
	 * @param resultCode The activity result code.
	 */
	@Override
    public void finishDisplay(int resultCode)
	{
		setResult(resultCode);
		finish();
	}

    /**
	 * Sets the result with data and finishes the activity.
	 * 
	 * @param resultCode The activity result code.
	 */
	@Override
    public void finishDisplayWithData(int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}
	
	/**
	 * Back is swallowed, so the editor can only be left through Save or Cancel, which both go
	 * through the presenter.
	 */
	@Override
    public void onBackPressed() {
        // Disable back button - use "Save" or "Cancel" button
    }
	
	private void initialize() {
	    mLoading = false;
	    mLogEditorData = null;
        mSaveButton = (Button)findViewById(R.id.log_editor_save_button);
        // Save does not write directly: it asks the presenter to validate the edited entries
        // first.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.validateEditedEntries();
            }

        });
        // Save starts disabled, and only enableSave turns it on.
        mSaveButton.setEnabled(false);
        mCancelButton = (Button)findViewById(R.id.log_editor_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPresenter.cancel();
            }
        });
	}

	// --------------------------------------------------------------------------------------------------------------
    // Log editor
    // --------------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adding new entries is not offered while reviewing reassigned co-driver entries.
        if (!mCoDriverHasReassignedProcess){
            menu.add(Menu.FIRST, R.id.menu_new_entry, 1, R.string.menu_new_entry).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        MenuItem menuItem = menu.add(Menu.FIRST, R.id.menu_event_list, 1, "");
        // The pressed icon means non-editable events are hidden, which matches the initial value
        // true of mHideNotEditableEvents.
        menuItem.setIcon(R.drawable.ic_event_list_pressed);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        // Applies the current filter as soon as the menu exists.
        displayOnlyEditableOrAllEvents();
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == R.id.menu_new_entry ) {
            mPresenter.showNewDriverLogEntrySelection();
        }
        else if (item.getItemId() == R.id.menu_event_list) {
            // Each tap flips the filter, applies it, then swaps the icon so pressed always means
            // hidden.
            mHideNotEditableEvents = !mHideNotEditableEvents;
            displayOnlyEditableOrAllEvents();
            if (mHideNotEditableEvents) {
                item.setIcon(R.drawable.ic_event_list_pressed);
            } else {
                item.setIcon(R.drawable.ic_event_list);
            }
        }

        return super.onOptionsItemSelected( item );
    }
    
    /**
     * Asks the presenter for editor data filtered by mHideNotEditableEvents, using the main
     * fragment's LoaderManager, and broadcasts the result. The fragment in R.id.container must be
     * a LogEditorMainFragment or the cast throws. When none is attached yet, nothing happens.
     */
    public void displayOnlyEditableOrAllEvents() {
        LogEditorMainFragment fragment = (LogEditorMainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            showLogEditorData(mPresenter.hideNotEditableEvents(mHideNotEditableEvents, LoaderManager.getInstance(fragment)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When data is null, or no graph fragment is registered, this throws NullPointerException.
        // The exception is only logged, so presenter.result below still always runs.
        try {
            getLogButtonState(data.getBooleanExtra(KEY_REASSIGN_DRIVE_TIME, false), data.getBooleanExtra(KEY_UNDO_UVA, false));
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, e.toString());
        }

        mPresenter.result(requestCode, resultCode, data);
    }
	
    @Override
    protected void titleClickHandle() {
        // The explanatory dialog opens only while the session is in paper log mode; otherwise
        // tapping the title does nothing.
        if(LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            startDialogBox(getString(R.string.paper_log_dialog_title), getString(R.string.hos_log_paper_log_content), 285216768);
        }
    }
    
    @Override
    protected void setTitleIndicator() {
        if(LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode()) {
            super.setTitleIndicator(R.drawable.hos_log_paper_log_mode_indicator);        
        } else {
            // Outside paper log mode, 0 is passed in place of the paper log drawable.
            super.setTitleIndicator(0);
        }
    }
    
    @Override
    public void refreshCurrentScreen() {
        setTitleIndicator();    
    }
    
    @Override
    public void setLoading(boolean value) {
        // Stores the flag and pushes it to every registered fragment.
        mLoading = value;
        
        for(int i = 0; i < mNotifyFragments.size(); ++i) {
            ILogEditorContract.NotifyFragment fragment = mNotifyFragments.get(i);
            if(fragment != null) {
                fragment.setLoading(mLoading);
            }
        }
    }
    @Override
    public void disableLogEditorEditActions() {
        for(ILogEditorContract.NotifyFragment fragment : mNotifyFragments) {
            if(fragment != null) {
                fragment.disableLogEditorEditActions();
            }
        }
    }
    @Override
    public void showLogEditorData(LogEditorData value) {
        // Keeps the latest data before broadcasting it.
        mLogEditorData = value;
        
        for(int i = 0; i < mNotifyFragments.size(); ++i) {
            ILogEditorContract.NotifyFragment fragment = mNotifyFragments.get(i);
            if(fragment != null) {
                fragment.showLogEditorData(mLogEditorData);
            }
        }
    }
    @Override
    public void showSaveCoDriverLogEditorAfterSavingDialog(DialogInterface.OnClickListener listener) {
        for(int i = 0; i < mNotifyFragments.size(); ++i) {
            ILogEditorContract.NotifyFragment fragment = mNotifyFragments.get(i);
            if(fragment != null) {
                fragment.showSaveCoDriverLogEditorAfterSavingDialog(listener);
            }
        }
    }
    @Override
    public void showReassignedDriveEventAcceptedDialog() {
        for(int i = 0; i < mNotifyFragments.size(); ++i) {
            ILogEditorContract.NotifyFragment fragment = mNotifyFragments.get(i);
            if(fragment != null) {
                fragment.showReassignedDriveEventAcceptedDialog();
            }
        }

    }
    @Override
    public void showReviewCoDriverLogsDialog() {
        for(ILogEditorContract.NotifyFragment fragment : mNotifyFragments) {
            if(fragment != null) {
                fragment.showReviewCoDriverLogsDialog();
            }
        }
    }
    @Override
    public void showFullDayGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showFullDayGraph();
        }
    }
    @Override
    public void showSixHoursGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showSixHoursGraph();
        }
    }
    @Override
    public void showEightHoursGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showEightHoursGraph();
        }
    }
    @Override
    public void showTwelveHoursGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showTwelveHoursGraph();
        }
    }
    @Override
    public void showPreviousHourGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showPreviousHourGraph();
        }
    }
    @Override
    public void showNextHourGraph() {
        if(mGraphNotifyFragment != null) {
            mGraphNotifyFragment.showNextHourGraph();
        }
    }
	@Override
	public void getLogButtonState(boolean isSelectedReassignDrive, boolean isSelectedUndoUVA) {
		// Unlike the graph show methods, this does not check mGraphNotifyFragment for null, so a
		// graph fragment must be registered first.
		mGraphNotifyFragment.getLogButtonState(isSelectedReassignDrive, isSelectedUndoUVA);
	}
	
    @Override
    public void setPresenter(IBasePresenter presenter) {
        // Unchecked cast: the presenter supplied is assumed to be an ILogEditorContract.Presenter.
        mPresenter = Objects.uncheckedCast(presenter);
    }
    
    @Override
    public ILogEditorContract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void addNotifyFragment(ILogEditorContract.NotifyFragment notifyFragment) {
        // Adding the same fragment twice makes it receive each broadcast twice.
        mNotifyFragments.add(notifyFragment);
    }
    
    @Override
    public void addGraphNotifyFragment(ILogEditorContract.GraphNotifyFragment graphNotifyFragment) {
        // Only one graph fragment is held, and registering another replaces it.
        mGraphNotifyFragment = graphNotifyFragment;
    }

    @Override
    public void removeNotifyFragment(ILogEditorContract.NotifyFragment notifyFragment) {
        // Removes only the first matching entry.
        mNotifyFragments.remove(notifyFragment);
    }
    
    @Override
    public void removeGraphNotifyFragment(ILogEditorContract.GraphNotifyFragment graphNotifyFragment) {
        // Clears the slot whatever fragment is passed, even one other than the registered
        // fragment.
        mGraphNotifyFragment = null;
    }
	
	// --------------------------------------------------------------------------------------------------------------
    // Dialogs
    // --------------------------------------------------------------------------------------------------------------

    @Override
    public void showDriverLogEntryEditor(int requestCode, IDriverLogEntry logEntry, int action) {
        // IHosUi is resolved from the container on every call. The child screen's result comes
        // back with requestCode through onActivityResult to the presenter.
        Container.getInstance().resolve(IHosUi.class).showDriverLogEntryEditor(this, requestCode, logEntry, action, mIsPrimaryDriver);
    }

    @Override
    public void showNewDriverLogEntrySelection(int requestCode) {
        Container.getInstance().resolve(IHosUi.class).showNewDriverLogEntrySelection(this, requestCode);
    }

    @Override
    public void showHosLogViewMenu(int requestCode, List<Integer> options) {
        Container.getInstance().resolve(IHosUi.class).showHosLogViewMenu(this, requestCode, options);
    }

    @Override
    public void showCancelConfirm(int requestCode){
        Container.getInstance().resolve(IHosUi.class).showCancelConfirm(this, getString(R.string.log_editor_cancel_confirmation_title),
                getString(R.string.log_editor_cancel_confirmation_message), requestCode);
    }
    
    @Override
    public void showDualDriverApprovalAlert() {
        // Opens a confirm screen that cannot be left with back, passing -1 where the other screens
        // pass a request code.
        startConfirmActivityCannotGoBack(false,
                getString(R.string.dual_driver_approval_alert_title),
                null,
                true,
                getString(R.string.dual_driver_approval_alert_message),
                null,
                null,
                -1);
    }

    @Override
    public void showViolationChangeList(int requestCode, List<ViolationChangeInfo> violationChanges) {
        Container.getInstance().resolve(IHosUi.class).showViolationChangeList(this, requestCode, violationChanges);
    }

    @Override
    public void showMobileEditorValidationCheck(int requestCode, List<ValidationCheckInfo> checkList,
            boolean isInViolation) {
        Container.getInstance().resolve(IHosUi.class).showValidationCheckList(this, requestCode, checkList, isInViolation);
    }

    @Override
    public void showVehicleTrailerDistanceSelect(int requestCode, List<VehicleTrailerDistance> data, boolean isPrimaryDriver) {
        Container.getInstance().resolve(IHosUi.class).showVehicleTrailerDistanceSelect(this, requestCode, data, isPrimaryDriver);
    }

    @Override
    public void enableSave(boolean enabled) {
        // Called by the presenter, which decides when the edits may be saved.
        mSaveButton.setEnabled(enabled);
    }

    @Override
    public void enableCancel(boolean enabled) {
        mCancelButton.setEnabled(enabled);
    }

    @Override
    public ILogEditorContract.Presenter create() {
        // Invoked by the presenter manager, and reads the fields already set from the intent in
        // onCreate.
        return new LogEditorPresenter(this, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter goes back to hiding non-editable events on every resume and is applied at
        // once.
        mHideNotEditableEvents = true;
        displayOnlyEditableOrAllEvents();
    }
}

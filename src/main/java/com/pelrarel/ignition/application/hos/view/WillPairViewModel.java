/*
 * Drives a change of the will-pair setting by rerunning the hours-of-service calculation for the
 * log period with the new value and showing the driver which violations would be added or removed.
 * Only after the driver confirms does it write the violation and remark changes into the driver
 * log and save the setting. Calculation and log writes run as tasks posted to mBackgroundHandler,
 * while view updates are queued through addViewAction. The change lists from the last calculation
 * are kept in fields so result() can apply them when the confirmation screen returns. The use case
 * reports back through the OnUpdate callbacks, which close the waiting screen and forward success,
 * error or clock changes to the view.
 */
package com.pelrarel.ignition.application.hos.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.application.hos.view.usecase.WillPairUseCase;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class WillPairViewModel extends BaseViewModel<IWillPairContract.View> implements WillPairUseCase.OnUpdate {
    private static final String LOG_TAG = WillPairActivity.class.getSimpleName();
    private static final int REQUEST_VALIDATION_CHECK = 1;
    /**
     * Request code sent with the violation change list; result() acts only when this code comes
     * back with RESULT_OK.
     */
    private static final int REQUEST_CHANGE_VIOLATIONS = REQUEST_VALIDATION_CHECK + 1;

    /**
     * Started in the constructor and stopped in onCleared; every calculation and log write in this
     * class is posted here.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("WillPairViewModel");
    private IDriverLog mDriverLog;
    /**
     * Holds the value last passed to processWillPairChange; result() saves this value, so calling
     * processWillPairChange again before confirming changes what gets saved.
     */
    private boolean mWillPair;
    private final MutableLiveData<Boolean> mWillPairStatusLiveData;

    private WillPairUseCase willPairUseCase;

    /**
     * These lists start empty and are replaced wholesale by doHosViolationUpdate, so a
     * confirmation applies whichever calculation ran last.
     */
    private List<IViolationDriverLogEntry> mViolationsToAdd;
    private List<IViolationEndDriverLogEntry> mViolationEndsToAdd;
    private List<IViolationDriverLogEntry> mViolationsToDelete;
    private List<IRemarkDriverLogEntry> mRemarksToAdd;
    private List<IRemarkDriverLogEntry> mRemarksToDelete;

    public WillPairViewModel(Application application){
        super(application);
        mBackgroundHandler.start();
        mWillPairStatusLiveData = new MutableLiveData<>();

        mViolationsToAdd = new ArrayList<>();
        mViolationEndsToAdd = new ArrayList<>();
        mViolationsToDelete = new ArrayList<>();
        mRemarksToAdd = new ArrayList<>();
        mRemarksToDelete = new ArrayList<>();

        willPairUseCase = new WillPairUseCase(this);
    }

    public MutableLiveData<Boolean> getCurrentWillPair(){
        return mWillPairStatusLiveData;
    }

    /**
     * Reads the stored setting through a separate use case instance created for this call.
     */
    public boolean getWillPairSetting(){
        return new WillPairUseCase(this).getWillPairSetting();
    }

    /**
     * The value is recorded on the calling thread before the background task is posted, so it is
     * set by the time result() can read it.
     */
    public void processWillPairChange(final boolean willPair){
        mWillPair = willPair;
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                willPairUseCase.calculateViolations(willPair);
            }
        });
    }

    @Override
    public void onUpdateClocks(final boolean willPairSetting) {
        addViewAction(new IViewAction<IWillPairContract.View>() {
            @Override
            public void execute(IWillPairContract.View view) {
                view.updateClocks(willPairSetting);
            }
        });
    }

    @Override
    public void onUpdateSuccess() {
        AppViewHandler.getInstance().finishView(IWillPairContract.WAITING_SCREEN_VIEW_ID);
        addViewAction(new IViewAction<IWillPairContract.View>() {
            @Override
            public void execute(IWillPairContract.View view) {
                view.onUpdateSuccess();
            }
        });
    }

    @Override
    public void onUpdateError() {
        AppViewHandler.getInstance().finishView(IWillPairContract.WAITING_SCREEN_VIEW_ID);
        addViewAction(new IViewAction<IWillPairContract.View>() {
            @Override
            public void execute(IWillPairContract.View view) {
                view.onUpdateError();
            }
        });
    }

    /**
     * Keeps driverLog in mDriverLog for the later writes in result() and resolves IHos on the
     * calling thread. The calculation itself runs on the background handler, using the current
     * time as the change time.
     */
    public void calculateViolations(IDriverLog driverLog, final boolean willPair){
        AppViewHandler.getInstance().finishView(IWillPairContract.WAITING_SCREEN_VIEW_ID);
        mDriverLog = driverLog;
        final IHos mHos = mContainer.resolve(IHos.class);
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final DTDateTime dtWillPairChangeTime = DTDateTime.now();
                IHosCalculationChangeResult result = mHos.hosCalculateForLogPeriod(dtWillPairChangeTime, mDriverLog, 0, willPair);
                doHosViolationUpdate(result);
            }
        });
    }

    /**
     * Stores every change list from the result, then turns only the violation additions and
     * deletions into ViolationChangeInfo rows (true for added, false for deleted). Remarks and
     * violation ends are kept for writing but are not listed. Each violation entry is cast to
     * IDisplayInfo for its title, so every one must implement it.
     */
    private void doHosViolationUpdate(final IHosCalculationChangeResult result) {

        mViolationsToAdd = result.getViolationsToAdd();
        mViolationEndsToAdd = result.getViolationEndsToAdd();
        mViolationsToDelete = result.getViolationsToDelete();
        mRemarksToAdd = result.getRemarksToAdd();
        mRemarksToDelete = result.getRemarksToDelete();

        final List<ViolationChangeInfo> violationChangeInfoList = new ArrayList<ViolationChangeInfo>();

        // Additions come first in the list, followed by deletions, each in the order the result
        // gives them.
        for (IViolationDriverLogEntry entry : mViolationsToAdd)
            violationChangeInfoList.add(new ViolationChangeInfo(entry.getTimestamp(), ((IDisplayInfo)entry).getTitleLabel(), true));

        for (IViolationDriverLogEntry entry : mViolationsToDelete)
            violationChangeInfoList.add(new ViolationChangeInfo(entry.getTimestamp(), ((IDisplayInfo)entry).getTitleLabel(), false));

        addViewAction(new IViewAction<IWillPairContract.View>() {
            @Override
            public void execute(IWillPairContract.View view) {
                view.showViolationChangeList(REQUEST_CHANGE_VIOLATIONS, violationChangeInfoList);
            }
        });
    }

    public void result(int requestCode, int resultCode, Intent data){
        // Any other request code, or a cancelled screen, leaves the stored lists unapplied until
        // another calculation replaces them.
        if (requestCode==REQUEST_CHANGE_VIOLATIONS && resultCode== Activity.RESULT_OK) {

            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Added and deleted violations and remarks are all written as new entries;
                    // only the edit action differs (1 for additions, 2 for deletions).
                    addMobileEdits(mViolationsToAdd, 1);
                    addMobileEdits(mViolationsToDelete, 2);
                    addMobileEdits(mRemarksToAdd, 1);
                    addMobileEdits(mRemarksToDelete, 2);

                    // Runs after the edits above so every entry marked there is included in one
                    // update.
                    mDriverLog.updateMobileEditedDriverLogEntries();

                    // Violation end entries are added directly with the flag true, without the
                    // mobile-edit fields set by addMobileEdits, after the mobile-edit update.
                    for (IViolationEndDriverLogEntry entry : mViolationEndsToAdd)
                        mDriverLog.addDriverLogEntry(entry, true);

                    // The event is fired once the wait screen is shown; saving waits for it (up
                    // to 5 s), so the screen is open before onUpdateSuccess or onUpdateError close it.
                    final WaitEvent displayWait = new WaitEvent();
                    addViewAction(new IViewAction<IWillPairContract.View>() {
                        @Override
                        public void execute(IWillPairContract.View view) {
                            view.showWaitScreen(mApplicationContext.getString(R.string.hos_saving_will_pair_wait_message), IWillPairContract.WAITING_SCREEN_VIEW_ID);
                            displayWait.fireEvent();
                        }
                    });
                    displayWait.waitForEvent(5000);
                    // Saves the value recorded by processWillPairChange, not the one passed to
                    // calculateViolations.
                    willPairUseCase.saveWillPairSetting(mWillPair);
                }
            });
        }
    }

    /**
     * Writes each entry to the driver log as a mobile edit with the given edit action. Entries
     * that do not implement IDriverLogEntryEdit are skipped without being written.
     */
    private void addMobileEdits(List<? extends IDriverLogEntry> entries, int editAction) {
        // For each IDriverLogEntryEdit this stamps record status 3, the current time, the edit
        // action and the log's driver SID, then adds the entry with 4. The entry objects from the
        // calculation result are changed through their setters, not copied.
        for (IDriverLogEntry entry : entries) {
            if (entry instanceof IDriverLogEntryEdit) {
                ((IDriverLogEntryEdit) entry).setRecordStatus(3);
                ((IDriverLogEntryEdit) entry).setEditedTime(DTDateTime.now());
                ((IDriverLogEntryEdit) entry).setEditAction(editAction);
                ((IDriverLogEntryEdit) entry).setEditedBySid(mDriverLog.getDriverSid());

                mDriverLog.addDriverLogEntry(entry, 4);
            }
        }
    }

    @Override
    public void onCleared() {
        // Stops the handler started in the constructor before the base cleanup runs.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}

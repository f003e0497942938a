/*
 * Drives a review screen for host edits to a driver's log, where the driver accepts or rejects
 * each edit, copies reject reasons across related entries, and saves. A Loader supplies
 * HostEditReviewData to onLoadFinished, which fills mHostEditReviews and the per-day graph map
 * that every later action reads. Accept and reject decisions are written on mBackgroundHandler as
 * they are made, while view updates are queued through mViewManager. Saving is a chain:
 * validateAndSave, then save runs an HOS calculation and shows the violation changes, then
 * result() reacts to that screen, then doSave persists everything. The pending violation and
 * remark lists and mCommandProcessing carry state between those steps.
 */
package com.dorderix.hos.ui.hosteditreview.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.busevents.contract.application.HostLogEditsRetrieved;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.ui.HosViewItemActivity;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosteditreview.IHostEditReviewContract;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewAdd;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewData;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewDelete;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewGraphData;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewUpdate;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as both the MVP presenter and the loader callback, so the loader result arrives straight
 * in this object and needs no separate listener.
 */
public class HostEditReviewPresenter extends BasePresenter<IHostEditReviewContract.View>
        implements IHostEditReviewContract.Presenter, LoaderManager.LoaderCallbacks<HostEditReviewData>{
    /**
     * Uses the simple name of IDriverLog rather than this class, so log lines from here carry the
     * driver log interface's tag.
     */
    public static final String LOG_TAG = IDriverLog.class.getSimpleName();
    /**
     * Loader id passed to initLoader in start; onCreateLoader ignores the id because this is the
     * only loader created here.
     */
    private static final int CALCULATE_HOST_EDIT_REVIEW_DATA = 1;
    /**
     * Activity request codes are dispatched in result(); they are a separate number space from the
     * loader id, so sharing the value 1 with the loader id does not clash.
     */
    private static final int REQUEST_VIEW_ITEM_CODE = 1;
    private static final int REQUEST_CHANGE_VIOLATIONS = 2;
    private static final int REQUEST_SHOW_CERTIFICATION = 3;
    /**
     * Despite sitting beside the request codes, this is used as the minimum reject-reason length:
     * validate fails a reason shorter than 4 characters, and the same value is passed into the
     * error string.
     */
    private static final int REJECT_COMMENT_ERROR = 4;

    private final Context mApplicationContext;
    private final LoginApplication mLoginApplication;
    /**
     * Values 2 and 3 make isLogEditScreenMode true, and that flag is copied onto each graph data
     * before it is shown.
     */
    private final int mScreenMode;
    private final boolean mIsPrimaryDriver;
    private DTDateTime mCurrentDateUtc;
    /**
     * Local-time millis of the selected day, used as the key into mHostEditReviewGraphMap; 0 means
     * no day has been selected yet.
     */
    private long mSelectedDate;
    private final BackgroundHandler mBackgroundHandler;
    /**
     * The five pending lists start empty, are replaced by the HOS calculation results in save, and
     * are consumed by doSave.
     */
    private List<IViolationDriverLogEntry> mViolationsToAdd;
    private List<IViolationEndDriverLogEntry> mViolationEndsToAdd;
    private List<IViolationDriverLogEntry> mViolationsToDelete;
    private List<IRemarkDriverLogEntry> mRemarksToAdd;
    private List<IRemarkDriverLogEntry> mRemarksToDelete;
    /**
     * Set in save and cleared when doSave finishes or when the violation change screen is
     * cancelled; while set, onLoadFinished keeps the spinner on and skips checkForSave.
     */
    private boolean mCommandProcessing;

    /**
     * Null until the first onLoadFinished; processEdit, validate, checkForSave and the
     * reject-reason methods all index into it and assume it is loaded.
     */
    private List<HostEditReview> mHostEditReviews;
    private HostEditReviewData mHostEditReviewData;
    /**
     * Keyed by local day millis, the same form that selectHostReviewGraphDate builds from a UTC
     * date.
     */
    private Map<Long, HostEditReviewGraphData> mHostEditReviewGraphMap;
    private final IPortableIoC mContainerInstance;
    /**
     * Set by the view; confirmOrReject only toggles the reject-comment area when the decided row
     * is this one.
     */
    private int mRealPositionClickedInList;
    private HostEditReviewGraphData mSelectedHostEditReviewGraphData;
    /**
     * Read once in the constructor and pruned by getAllVehicleAssociationEventsFromList; doSave
     * and processRejectOrConfirm update the vehicle association entries kept in it.
     */
    private final List<IDriverLogEntry> mHostEditedEvents;
    private final IDriverLog mDriverLog;
    private final int mDayStartHour;
    /**
     * Cycles through 3, 2 and 1 in switchHostEditView and is reported through getLogEditMode.
     */
    private int mHostEditMode;
    private final IPubSub mPubSub;

    public HostEditReviewPresenter(final Context applicationContext, final boolean isPrimaryDriver, final int screenMode,
                                   final DTDateTime dateUtc) {
        // Keeps the application context, so the presenter can outlive the activity that created it
        // without holding that activity.
        mApplicationContext = applicationContext.getApplicationContext();
        mLoginApplication = LoginApplication.getInstance();
        mScreenMode = screenMode;
        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = dateUtc;
        mSelectedDate = 0;
        mBackgroundHandler = new BackgroundHandler("HostEditReviewPresenter");
        mViolationsToAdd = new ArrayList<>();
        mViolationEndsToAdd = new ArrayList<>();
        mViolationsToDelete = new ArrayList<>();
        mRemarksToAdd = new ArrayList<>();
        mRemarksToDelete = new ArrayList<>();
        mCommandProcessing = false;

        mContainerInstance = Container.getInstance();
        final IDriverLogManager driverLogManager = mContainerInstance.resolve(IDriverLogManager.class);
        final IDriverLogDatabaseManager databaseManager = mContainerInstance.resolve(IDriverLogDatabaseManager.class);

        final Driver driver = mLoginApplication.getDriver(mIsPrimaryDriver);
        // Edited entries are read once, synchronously, in the constructor; when getDriver returns
        // null, an empty id string is passed instead of a driver id.
        mHostEditedEvents = databaseManager.getEditedOnlyDriverLogEntries(driver != null ? driver.getId() : "",
                5, true, -1);

        // Must run before any DDA processing, because processRejectOrConfirm and doSave walk
        // mHostEditedEvents expecting only vehicle association entries among those with a DDA
        // transaction.
        getAllVehicleAssociationEventsFromList(mHostEditedEvents);
        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);
        // Without a driver log the day start hour falls back to 0, and every same-day comparison
        // in this class uses this value.
        mDayStartHour = (mDriverLog != null) ? mDriverLog.getDayStartHour() : 0;

        mHostEditMode = 3;
        mPubSub = mContainerInstance.resolve(IPubSub.class);
        // The background thread is started here and stopped in onDestroyed, so every post in
        // between runs on it in order.
        mBackgroundHandler.start();
    }

    @Override
    public boolean isLogEditScreenMode() {
        // Only screen modes 2 and 3 count as log-edit mode; every other value returns false.
        return ((mScreenMode == 2) ||
                (mScreenMode == 3));
    }

    @Override
    public void start(final LoaderManager loaderManager) {
        // The spinner is queued before the loader starts, so it shows even if the view attaches
        // later; onLoadFinished turns it off.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
            }
        });

        // initLoader reuses an existing loader with this id, so a recreated screen receives the
        // already loaded data instead of computing it again.
        loaderManager.initLoader(CALCULATE_HOST_EDIT_REVIEW_DATA, null, this);
    }

    @Override
    public boolean isPrimaryDriver() {
        return mIsPrimaryDriver;
    }

    @Override
    public int getLogEditMode() {
        return mHostEditMode;
    }

    @Override
    public void switchHostEditView() {
        // Steps the mode 3 to 2, 2 to 1, 1 to 3; any other value stays as it is, but the graph is
        // still pushed again.
        switch (mHostEditMode) {
            case 1:
                mHostEditMode = 3;
                break;
            case 3:
                mHostEditMode = 2;
                break;
            case 2:
                mHostEditMode = 1;
                break;
            default:
                break;
        }
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Re-pushes the selected day's graph so the view redraws after the mode change;
                // when no day is selected, nothing is redrawn.
                if (mSelectedHostEditReviewGraphData != null) {
                    mSelectedHostEditReviewGraphData.setLogEditScreenMode(isLogEditScreenMode());
                    mView.updateHostEditReviewGraphData(mSelectedHostEditReviewGraphData);
                }
            }
        });
    }

    /**
     * This and the other zoom and hour-step methods only queue a view call; result() also reaches
     * them when the item viewer returns one of its options.
     */
    @Override
    public void zoomFullDay() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showFullDayGraph();
            }
        });
    }

    @Override
    public void zoomSixHours() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showSixHoursGraph();
            }
        });
    }

    @Override
    public void zoomEightHours() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showEightHoursGraph();
            }
        });
    }

    @Override
    public void zoomTwelveHours() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showTwelveHoursGraph();
            }
        });
    }

    @Override
    public void previousHour() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showPreviousHourGraph();
            }
        });
    }

    @Override
    public void nextHour() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showNextHourGraph();
            }
        });
    }

    @Override
    public DTDateTime getCurrentDateUtc() {
        return mCurrentDateUtc;
    }


    @Override
    public void result(final int requestCode, final int resultCode, final Intent data) {
        // Routes results of screens launched from here: item viewer options, the violation change
        // list, the certification screen, and the dual-driver pending notice raised with code
        // 32782.
        switch (requestCode) {
            case REQUEST_VIEW_ITEM_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A missing extra yields 0, which falls through to the default case and
                        // does nothing.
                        int resultType = data.getIntExtra("com.pelrarel.ignition.HOS.View.HosViewItemActivity.VIEW_ITEM_CODE", 0);
                        switch (resultType) {
                            case HosViewItemActivity.OPTION_ZOOM_ALL:
                                zoomFullDay();
                                break;
                            case HosViewItemActivity.OPTION_ZOOM_6H:
                                zoomSixHours();
                                break;
                            case HosViewItemActivity.OPTION_ZOOM_8H:
                                zoomEightHours();
                                break;
                            case HosViewItemActivity.OPTION_ZOOM_12H:
                                zoomTwelveHours();
                                break;
                            case HosViewItemActivity.OPTION_PREVIOUS_HOUR:
                                previousHour();
                                break;
                            case HosViewItemActivity.OPTION_NEXT_HOUR:
                                nextHour();
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case REQUEST_CHANGE_VIOLATIONS:
                if (resultCode == Activity.RESULT_OK) {
                    // When the violation change list is accepted, older log days holding
                    // non-rejected edits must be certified before saving; doSave runs straight
                    // away only when there are none.
                    final List<DTDateTime> olderHostEditDatesToCertify = getOlderHostEditDatesToCertify();
                    if (!olderHostEditDatesToCertify.isEmpty()) {
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.showCertification(olderHostEditDatesToCertify, REQUEST_SHOW_CERTIFICATION);
                            }
                        });
                    } else {
                        doSave();
                    }
                } else {
                    // Cancelling the violation list ends the save attempt by clearing the spinner
                    // and the processing flag; the pending lists keep whatever save put in them,
                    // and a later save overwrites them.
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                        }
                    });
                    mCommandProcessing = false;
                }
                break;
            case REQUEST_SHOW_CERTIFICATION:
                if (resultCode == Activity.RESULT_OK) {
                    // doSave runs only when certification is confirmed; any other result code
                    // leaves the state exactly as it was.
                    doSave();
                }
                break;
            // Code passed to startConfirmActivityCannotGoBack in showDualDriverApprovalMessage;
            // whatever the result code, save runs without violation changes, so only remarks and
            // violation ends are written.
            case 32782:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        save(false);
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Collects the older log dates that contain host edits which were not rejected and must be certified.
     * @return a List of log dates that must be certified.
     */
    private List<DTDateTime> getOlderHostEditDatesToCertify() {
        // For each older log date, the date is kept when at least one review on that log day has a
        // final edit action other than 5 (reject). Example: dates D1 and D2, where D1 has an edit
        // with action 4 and D2 has only edits with action 5; the result is [D1]. A date with no
        // reviews is never returned.
        final List<DTDateTime> olderHostEditDatesToCertify = new ArrayList<>();

        // Reads the loaded data, so this must only run after onLoadFinished.
        final List<DTDateTime> olderHostEditDates = mHostEditReviewData.getOlderHostEditDriverLogDates();

        boolean certifyDriver;

        for (DTDateTime olderHostEditDate : olderHostEditDates) {
            certifyDriver = false;

            for (HostEditReview hostEditReview : mHostEditReviews) {
                final IDriverLogEntry hostDriverLogEntryChanged = hostEditReview.getHostDriverLogEntryChanged();

                if (hostDriverLogEntryChanged != null) {
                    // The entry's timestamp is converted to local time and compared with
                    // isSameDate using mDayStartHour, the same day boundary the rest of this class
                    // uses.
                    final DTDateTime eventDateTimeLocal = DTUtils.toLocal(hostDriverLogEntryChanged.getTimestamp());
                    if (eventDateTimeLocal.isSameDate(olderHostEditDate, mDayStartHour)) {
                        // Assumes every changed entry also implements IDriverLogEntryEdit.
                        final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) hostDriverLogEntryChanged;
                        if (driverLogEntryEdit.getFinalEditAction() != 5) {
                            certifyDriver = true;

                            // One non-rejected edit is enough to require certification, so the
                            // remaining reviews for this date are skipped.
                            break;
                        }
                    }
                }
            }

            if (certifyDriver) {
                olderHostEditDatesToCertify.add(olderHostEditDate);
            }
        }

        return olderHostEditDatesToCertify;
    }

    private void doSave() {
        // Without a driver log nothing is written and the method returns at once.
        if (mDriverLog == null) {
            return;
        }
        // All persistence runs on the background thread, in this order: violations, remarks,
        // review decisions, host-edit refresh, violation ends, then session and flags.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each violation to add is stamped with record status 3, the current time, edit
                // action 1 and the driver sid before being added; entries that do not implement
                // IDriverLogEntryEdit are skipped silently.
                for (IViolationDriverLogEntry violationDriverLogEntry : mViolationsToAdd) {
                    if (violationDriverLogEntry instanceof IDriverLogEntryEdit) {
                        final IDriverLogEntryEdit viol = (IDriverLogEntryEdit) violationDriverLogEntry;
                        viol.setRecordStatus(3);
                        viol.setEditedTime(DTDateTime.now());
                        viol.setEditAction(1);
                        viol.setEditedBySid(mDriverLog.getDriverSid());

                        mDriverLog.addDriverLogEntry(violationDriverLogEntry, 5);
                    }
                }

                // A violation deletion is written as edit action 2 on an entry passed to
                // addDriverLogEntry, not through deleteDriverLogEntry.
                for (IViolationDriverLogEntry violationDriverLogEntry : mViolationsToDelete) {
                    if (violationDriverLogEntry instanceof IDriverLogEntryEdit) {
                        final IDriverLogEntryEdit viol = (IDriverLogEntryEdit) violationDriverLogEntry;
                        viol.setRecordStatus(3);
                        viol.setEditedTime(DTDateTime.now());
                        viol.setEditAction(2);
                        viol.setEditedBySid(mDriverLog.getDriverSid());

                        mDriverLog.addDriverLogEntry(violationDriverLogEntry, 5);
                    }
                }

                // Remarks follow the same stamping rules as violations: edit action 1 for
                // additions, and edit action 2 for deletions in the next loop.
                for (IRemarkDriverLogEntry remarkDriverLogEntry : mRemarksToAdd) {
                    if (remarkDriverLogEntry instanceof IDriverLogEntryEdit) {
                        final IDriverLogEntryEdit remark = (IDriverLogEntryEdit) remarkDriverLogEntry;
                        remark.setRecordStatus(3);
                        remark.setEditedTime(DTDateTime.now());
                        remark.setEditAction(1);
                        remark.setEditedBySid(mDriverLog.getDriverSid());

                        mDriverLog.addDriverLogEntry(remarkDriverLogEntry, 5);
                    }
                }

                for (IRemarkDriverLogEntry remarkDriverLogEntry : mRemarksToDelete) {
                    if (remarkDriverLogEntry instanceof IDriverLogEntryEdit) {
                        final IDriverLogEntryEdit remark = (IDriverLogEntryEdit) remarkDriverLogEntry;
                        remark.setRecordStatus(3);
                        remark.setEditedTime(DTDateTime.now());
                        remark.setEditAction(2);
                        remark.setEditedBySid(mDriverLog.getDriverSid());

                        mDriverLog.addDriverLogEntry(remarkDriverLogEntry, 5);
                    }
                }

                // processReviewType picks the added, updated or deleted entry that matches the
                // review type; a review with an unknown type yields null and is skipped.
                for (HostEditReview hostEditReview : mHostEditReviews) {
                    final IDriverLogEntry hostDriverLogEntry = processReviewType(hostEditReview);

                    if (hostDriverLogEntry != null) {
                        // Stores the decision already set by confirmOrReject (4 accept, 5 reject)
                        // or leaves 0 when no decision was made.
                        mDriverLog.updateDriverLogEntryFinalEditAction(hostDriverLogEntry);

                        // Once a dual driver transaction is saved, update the vehicle association events as well.
                        if (hostDriverLogEntry.getEventType() == 41) {

                            // The casts here and below assume event type 41 entries are duty
                            // status entries that carry DDA fields.
                            String transactionId = ((IDualDriverApproval) hostDriverLogEntry).getDdaTransactionId();

                            if (StringUtils.hasContent(transactionId)) {
                                // Every vehicle association entry in mHostEditedEvents has its
                                // final action stored, but the reject reason is copied only onto
                                // entries of this transaction, and only when the entry was
                                // rejected.
                                for (final IDriverLogEntry hostEditedEvent : mHostEditedEvents) {
                                    if (hostEditedEvent instanceof IVehicleAssociationDriverLogEntry) {
                                        // A rejected dual driver entry passes its reject reason to the associated vehicle events
                                        if (((IDualDriverApproval) hostEditedEvent).isPartOfThisDualDriverApproval(transactionId)
                                                && hostDriverLogEntry.getDriverLogEntryEdit().getFinalEditAction() == 5) {
                                            hostEditedEvent.getDriverLogEntryEdit().setRejectReason(hostDriverLogEntry.getDriverLogEntryEdit().getRejectReason());
                                        }
                                        mDriverLog.updateDriverLogEntryFinalEditAction(hostEditedEvent);
                                    }
                                }
                            }

                            // An accepted entry (4) runs the passenger-seat remark check with its
                            // own edit action; a final action of 0, which checkForSave treats as
                            // still pending, goes to the driver log's deleted-status check.
                            if (hostDriverLogEntry.getDriverLogEntryEdit().getFinalEditAction() == 4) {
                                IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) hostDriverLogEntry;

                                checkDutyStatusAffectOnPassengerSeatRemarks(dutyStatusDriverLogEntry, hostDriverLogEntry.getDriverLogEntryEdit().getEditAction());
                            } else if (hostDriverLogEntry.getDriverLogEntryEdit().getFinalEditAction() == 0) {
                                IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) hostDriverLogEntry;

                                mDriverLog.checkDeletedDutyStatusAffectOnPassengerSeatRemarks(dutyStatusDriverLogEntry);
                            }
                        }

                        // Accepted co-driver entries (type 43) can remove passenger-seat remarks
                        // that no longer have a co-driver behind them.
                        if (hostDriverLogEntry.getEventType() == 43 &&
                                (hostDriverLogEntry.getDriverLogEntryEdit().getFinalEditAction() == 4)) {
                            final ICoDriverDriverLogEntry coDriver = (ICoDriverDriverLogEntry) hostDriverLogEntry;

                            checkCoDriverChangesAffectOnPassengerSeatRemarks(coDriver);
                        }
                    }
                }

                // Runs only after every review decision above has been stored.
                mDriverLog.updateHostEditedDriverLogEntries();

                // Violation ends are added last, with the flag true, and without the stamping used
                // for the other pending lists.
                for (final IViolationEndDriverLogEntry viol : mViolationEndsToAdd) {
                    mDriverLog.addDriverLogEntry(viol, true);
                }

                // Re-syncs the session's selected duty status with the log's current one after the
                // edits; with no current duty status, it falls back to status 0 at now, not
                // auto-changed.
                final DriverSession driverSession = mLoginApplication.getDriverSessionById(mDriverLog.getDriverId());
                final IDutyStatusDriverLogEntry previousDutyStatus = mDriverLog.getCurrentDutyStatusDriverLogEntry();
                if (driverSession != null) {
                    if (previousDutyStatus != null) {
                        driverSession.setSelectedDutyStatus(previousDutyStatus.getDutyStatus(), previousDutyStatus.getTimestamp(), previousDutyStatus.isAutoChanged());
                    } else {
                        driverSession.setSelectedDutyStatus(0, DTDateTime.now(), false);
                    }

                    // The session flag, the driver log flag and the published
                    // HostLogEditsRetrieved event all report that no host edits remain pending.
                    driverSession.setHostDriverLogEdits(false);
                }

                mDriverLog.getLogEditedInfo().setEdited(false);

                mPubSub.post(new HostLogEditsRetrieved(mDriverLog.getDriverId(), false));
                mLoginApplication.persistentEventsLogEditInfo(mDriverLog);

                // The HOS totals are recalculated only after all edits are persisted, so the
                // recalculation sees the final log.
                HOSProcessor.getInstance().recalculateHosAsap();

                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setLoading(false);
                        mView.enableSave(false);
                        mView.finishDisplay(Activity.RESULT_OK);
                        // DriverLogDataChanged is posted inside the queued view runnable, so it
                        // fires only once the view is available to run it.
                        mPubSub.post(new DriverLogDataChanged(mIsPrimaryDriver));
                    }
                });

                // The processing flag is cleared on the background thread right after the close is
                // queued, not when the view actually finishes.
                mCommandProcessing = false;
            }
        });
    }

    /**
     * For an add (edit action 1), remarks are deleted only when the duty status before the entry
     * is 0 or missing. Example: an added entry whose previous duty status is 3 returns with no
     * change. For a delete (2), the deleted-status check runs first. Any other edit action goes
     * straight to deletePassengerSeatRemarks.
     */
    private void checkDutyStatusAffectOnPassengerSeatRemarks(final IDutyStatusDriverLogEntry dutyStatusInQuestion, final int editAction) {
        if (mDriverLog == null) {
            return;
        }
        if (editAction == 1) {
            final IDutyStatusDriverLogEntry dutyStatusBefore = mDriverLog.getPreviousDutyStatus(dutyStatusInQuestion.getTimestamp());
            final int newDutyStatus = (dutyStatusBefore != null) ? dutyStatusBefore.getDutyStatus() : 0;
            if (newDutyStatus != 0) {
                return;
            }
        } else if (editAction == 2) {
            mDriverLog.checkDeletedDutyStatusAffectOnPassengerSeatRemarks(dutyStatusInQuestion);
        }

        mDriverLog.deletePassengerSeatRemarks(dutyStatusInQuestion);
    }

    /**
     * Acts only when the duty status before the co-driver entry is 0 or missing, and the co-driver
     * was removed. The search window runs from the co-driver timestamp to the next duty status, or
     * to now when there is none.
     */
    private void checkCoDriverChangesAffectOnPassengerSeatRemarks(final ICoDriverDriverLogEntry coDriverInQuestion) {
        if (mDriverLog == null) {
            return;
        }
        final IDutyStatusDriverLogEntry dutyStatusBefore = mDriverLog.getPreviousDutyStatus(coDriverInQuestion.getTimestamp());
        final int newDutyStatus = (dutyStatusBefore != null) ? dutyStatusBefore.getDutyStatus() : 0;

        if (newDutyStatus != 0) {
            return;
        }

        final IDutyStatusDriverLogEntry dutyStatusAfter = mDriverLog.getNextDutyStatus(coDriverInQuestion.getTimestamp());
        final DTDateTime endTime = (dutyStatusAfter != null) ? dutyStatusAfter.getTimestamp() :  DTDateTime.now();

            // The remark list is fetched with kind 5, and every remark returned inside the window
            // is deleted one by one; the count and window are logged first.
            List<IRemarkDriverLogEntry> remarksToDelete = mDriverLog.getRemarkListInBetweenTimes(5, coDriverInQuestion.getTimestamp(), endTime);

            if (!remarksToDelete.isEmpty() && coDriverInQuestion.coDriverRemoved()) {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "checkCoDriverChangesAffectOnPassengerSeatRemarks(): %1$d passenger seats remarks found from %2$s to %3$s to delete", remarksToDelete.size(), coDriverInQuestion.getTimestamp(), endTime));
                for (IRemarkDriverLogEntry remarkDriverLogEntry : remarksToDelete) {
                    mDriverLog.deleteDriverLogEntry(remarkDriverLogEntry);
                }
            }
    }

    @Override
    public void processEdit(final int position, final boolean accept) {
        // Routes one decision. A row with DDA transaction id T decides every review in T. A row
        // without one, but with a UVA pair guid and mode 4, decides every review of that pair. Any
        // other row decides only itself.
        IDriverLogEntry driverLogEntry = mHostEditReviews.get(position).getHostDriverLogEntryChanged();

        String ddaTransactionId = "";
        if (driverLogEntry instanceof IDualDriverApproval) {
            ddaTransactionId = ((IDualDriverApproval) driverLogEntry).getDdaTransactionId();
        }

        String uvaPairGuid = "";
        int dutyStatus = 0;

        if (driverLogEntry instanceof IDutyStatusDriverLogEntryEdit) {
            uvaPairGuid = ((IDutyStatusDriverLogEntryEdit) driverLogEntry).getUvaPairGuid();
            // The mode is read with getMode, not getDutyStatus, and it is only checked against 4
            // when a UVA pair guid is present.
            dutyStatus = ((IDutyStatusDriverLogEntry) driverLogEntry).getMode();
        }

        // Without a DDA transaction, driving entries of a UVA pair are still processed together
        if (StringUtils.hasContent(ddaTransactionId)) {
            processDualDriverApprovalEntries(accept, ddaTransactionId, uvaPairGuid);
        } else if (StringUtils.hasContent(uvaPairGuid) &&
                    dutyStatus == 4) {
            // ddaTransactionId is empty on this branch, so processDualDriverApprovalEntries falls
            // through to the UVA pair handling.
            processDualDriverApprovalEntries(accept, ddaTransactionId, uvaPairGuid);
        } else {
            confirmOrReject(position, accept);
        }
    }

    /**
     * Processing for dual driver approval entries
     * @param accept Whether to accept or reject.
     * @param ddaTransactionId The DDA transaction ID if not empty.
     * @param uvaPairId The UVA Pair ID if not empty.
     */
    private void processDualDriverApprovalEntries(final boolean accept, final String ddaTransactionId, final String uvaPairId) {
        // A DDA transaction id takes priority over a UVA pair id; when both are empty, nothing
        // happens.
        if (StringUtils.hasContent(ddaTransactionId)) {
            processRejectOrConfirm(accept, ddaTransactionId);
        } else if (StringUtils.hasContent(uvaPairId)){
            processRejectOrConfirmDualUva(accept, uvaPairId);
        }
    }

    private boolean awaitingSecondDriverApproval() {
        // Returns true on the first review whose DDA entry has driver approval ACTIVE while
        // co-driver approval is still INACTIVE_REQUESTED; reviews without a transaction id are
        // ignored.
        for (HostEditReview hostEditReview : mHostEditReviews) {
            final IDriverLogEntry driverLogEntry = hostEditReview.getHostDriverLogEntryChanged();
            if (driverLogEntry instanceof IDualDriverApproval) {
                final IDualDriverApproval ddaFields = (IDualDriverApproval) driverLogEntry;
                String ddaTransactionId = ddaFields.getDdaTransactionId();

                if (StringUtils.hasContent(ddaTransactionId)) {
                    // Have to be accepted by Driver 1 to show message.
                    if (ddaFields.getDdaDriverApproval(IDualDriverApproval.DRIVER_APPROVAL) == IDualDriverApproval.ACTIVE &&
                            ddaFields.getDdaDriverApproval(IDualDriverApproval.CO_DRIVER_APPROVAL) == IDualDriverApproval.INACTIVE_REQUESTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showDualDriverApprovalMessage() {
        // Runs validate again, and shows the notice only when every rejected row has an adequate
        // reason.
        if (validate()) {
            // The notice goes through the current view model from AppViewHandler instead of mView,
            // and it uses request code 32782, which result() turns into save(false).
            BaseViewModel viewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());
            viewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(final IBaseContract.View view) {
                    BaseActivity.mHasHomeMenu = false;
                    view.startConfirmActivityCannotGoBack(false, mApplicationContext.getApplicationContext().getString(R.string.host_editor_title), null, true,
                            mApplicationContext.getApplicationContext().getString(R.string.dual_driver_pending_state),
                            null, null, 32782);
                }
            });
        }
    }

    private void processRejectOrConfirm(final boolean accept, final String ddaTransactionId) {
        // Each review in the transaction gets its driver approval set and its final action decided
        // through confirmOrReject, using the index that indexOf finds for that review.
        for (final HostEditReview hostEditReview : mHostEditReviews) {

            final IDriverLogEntry hostedDriverLogEntry = hostEditReview.getHostDriverLogEntryChanged();
            if (hostedDriverLogEntry instanceof IDualDriverApproval) {
                final IDualDriverApproval hostedDualDriverApprovalEvent = (IDualDriverApproval) hostedDriverLogEntry;
                if (hostedDualDriverApprovalEvent.getDdaTransactionId().equals(ddaTransactionId)) {
                    final int position = mHostEditReviews.indexOf(hostEditReview);

                    // Set the DDA rejected/accepted
                    if (accept) {
                        hostedDualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.ACTIVE, IDualDriverApproval.DRIVER_APPROVAL);
                    } else {
                        hostedDualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.INACTIVE_REJECTED, IDualDriverApproval.DRIVER_APPROVAL);
                    }
                    confirmOrReject(position, accept);
                }
            }
        }

        // Vehicle association entries of the same transaction are updated here only in memory;
        // doSave later stores their final edit action.
        for (final IDriverLogEntry hostEditedEvent : mHostEditedEvents) {
            if (hostEditedEvent instanceof IDualDriverApproval) {
                // Update DDA fields
                final IDualDriverApproval dualDriverApprovalEvent = (IDualDriverApproval) hostEditedEvent;

                if (hostEditedEvent instanceof IVehicleAssociationDriverLogEntry) {
                    if (dualDriverApprovalEvent.isPartOfThisDualDriverApproval(ddaTransactionId)) {
                        // Update final edit action
                        if (accept) {
                            hostEditedEvent.getDriverLogEntryEdit().setFinalEditAction(4);
                            dualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.ACTIVE, IDualDriverApproval.DRIVER_APPROVAL);
                        } else {
                            hostEditedEvent.getDriverLogEntryEdit().setFinalEditAction(5);
                            dualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.INACTIVE_REJECTED, IDualDriverApproval.DRIVER_APPROVAL);
                        }
                    }
                }
            }
        }
    }

    private void processRejectOrConfirmDualUva(final boolean accept, final String uvaPairId) {
        for (final HostEditReview hostEditReview : mHostEditReviews) {
            final IDriverLogEntry hostedDriverLogEntry = hostEditReview.getHostDriverLogEntryChanged();

            if (hostedDriverLogEntry instanceof IDualDriverApproval) {
                final IDualDriverApproval hostedDualDriverApprovalEvent = (IDualDriverApproval) hostedDriverLogEntry;
                // Assumes every review entry that carries DDA fields is also a duty status edit;
                // entries with a null pair guid are skipped.
                final IDutyStatusDriverLogEntryEdit driverLogEntryEditDutyStatus = (IDutyStatusDriverLogEntryEdit) hostedDriverLogEntry;

                if (driverLogEntryEditDutyStatus.getUvaPairGuid() != null) {
                    if (driverLogEntryEditDutyStatus.getUvaPairGuid().equals(uvaPairId)) {
                        final int position = mHostEditReviews.indexOf(hostEditReview);
                        // Set the DDA rejected/accepted
                        if (accept) {
                            hostedDualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.ACTIVE, IDualDriverApproval.DRIVER_APPROVAL);
                        } else {
                            hostedDualDriverApprovalEvent.setDdaDriverApproval(IDualDriverApproval.INACTIVE_REJECTED, IDualDriverApproval.DRIVER_APPROVAL);
                        }

                        confirmOrReject(position, accept);
                    }
                }
            }
        }
    }

    private void confirmOrReject(final int position, final boolean accept) {
        if (mDriverLog == null) {
            return;
        }
        // Runs on the background thread and looks up the review at position when it runs, so it
        // depends on mHostEditReviews not being replaced in between.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final IDriverLogEntry hostedDriverLogEntry = mHostEditReviews.get(position).getHostDriverLogEntryChanged();

                if (hostedDriverLogEntry != null) {
                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) hostedDriverLogEntry;

                    // Accept stores 4 and reject stores 5; accepting also clears any earlier
                    // reject reason, while rejecting keeps the existing reason.
                    driverLogEntryEdit.setFinalEditAction(accept ? 4 : 5);

                    if (accept) {
                        driverLogEntryEdit.setRejectReason("");
                    }

                    // The decision is stored immediately, before the save flow; doSave stores the
                    // final action again later.
                    mDriverLog.updateDriverLogEntryFinalEditAction(hostedDriverLogEntry);

                    if (mRealPositionClickedInList == position) {
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.showHideRejectCommentInfo(position, !accept);
                            }
                        });
                    }

                    // Re-evaluates the save button after every single decision, so a group
                    // decision triggers one check per row.
                    checkForSave();
                }
            }
        });
    }

    @Override
    public void onRejectReasonChanged(final int position, final String reason) {
        // Positions outside the list are ignored; the reason goes onto the entry chosen by
        // processReviewType, not onto getHostDriverLogEntryChanged.
        if (position >= 0 && position < mHostEditReviews.size()) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    final IDriverLogEntryEdit driverLogEntry = (IDriverLogEntryEdit) processReviewType(mHostEditReviews.get(position));
                    if (driverLogEntry != null) {
                        driverLogEntry.setRejectReason(reason);
                    }
                }
            });
        }
    }

    // Copies the reject reason to the related entries: those of the same DDA transaction,
    // the matching special condition and the other half of a UVA pair
    @Override
    public void onRejectReasonEntered(int position, final String rejectReason) {
        // An empty reason copies nothing, so clearing a field never wipes the related rows.
        if (StringUtils.isEmpty(rejectReason)) {
            return;
        }
        final HostEditReview hostEditReview = mHostEditReviews.get(position);
        final IDriverLogEntry hostEditedDriverLogEntry = hostEditReview.getHostDriverLogEntryChanged();

        String ddaTransactionId = "";
        if (hostEditedDriverLogEntry instanceof IDualDriverApproval) {
            ddaTransactionId = ((IDualDriverApproval) hostEditedDriverLogEntry).getDdaTransactionId();
        }

        if (StringUtils.hasContent(ddaTransactionId)) {
            copyRejectComments(ddaTransactionId, rejectReason);
        }

        // The matching duty status, when present, receives the same reason; isRejectCommentNeeded
        // relies on this when it exempts such rows.
        IDriverLogEntry matchingDutyStatus = hostEditReview.getMatchingDutyStatus();
        if (matchingDutyStatus != null) {
            setRejectReasonToMatchingSpecialCondition(matchingDutyStatus, rejectReason);
        }

        // Update reject reasons of the UVA pair
        if (hostEditedDriverLogEntry instanceof IDutyStatusDriverLogEntry) {
            IDutyStatusDriverLogEntry dutyStatusEvent = (IDutyStatusDriverLogEntry) hostEditedDriverLogEntry;
            setRejectReasonToPairUva(dutyStatusEvent, rejectReason);
        }
    }

    private void setRejectReasonToPairUva(final IDutyStatusDriverLogEntry dutyStatusEvent, final String rejectReason) {
        // Entries without a UVA pair guid have no partner, so nothing is copied.
        if (StringUtils.isEmpty(dutyStatusEvent.getUvaPairGuid())) {
            return;
        }

        // Every duty status review with the same pair guid matches, the source row included; the
        // entry's reason is set inside the queued view runnable, so it changes only once the view
        // runs it.
        for (int i = 0; i < mHostEditReviews.size(); i++) {
            final IDriverLogEntry hostEditedDriverLogEntry = mHostEditReviews.get(i).getHostDriverLogEntryChanged();
            if (hostEditedDriverLogEntry instanceof IDutyStatusDriverLogEntry) {
                IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) hostEditedDriverLogEntry;
                final IDriverLogEntryEdit hostEditedDriverLogEntryEdit = (IDriverLogEntryEdit) hostEditedDriverLogEntry;

                if (dutyStatusEvent.getUvaPairGuid().equals(dutyStatus.getUvaPairGuid())) {
                    final int position = i;
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.copyRejectReason(position, rejectReason);
                            hostEditedDriverLogEntryEdit.setRejectReason(rejectReason);
                        }
                    });
                }
            }
        }
    }

    private void setRejectReasonToMatchingSpecialCondition(final IDriverLogEntry driverAfter, final String rejectReason) {
        for (int i = 0; i < mHostEditReviews.size(); i++) {
            final IDriverLogEntry hostEditedDriverLogEntry = mHostEditReviews.get(i).getHostDriverLogEntryChanged();
            if (hostEditedDriverLogEntry != null) {
                final IDriverLogEntryEdit hostEditedDriverLogEntryEdit = (IDriverLogEntryEdit) hostEditedDriverLogEntry;

                // Matches rows by equals on the changed entry, so only the row holding that exact
                // matching duty status receives the reason.
                if (driverAfter.equals(hostEditedDriverLogEntry)) {
                    final int position = i;
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.copyRejectReason(position, rejectReason);
                            hostEditedDriverLogEntryEdit.setRejectReason(rejectReason);
                        }
                    });
                }
            }
        }
    }

    private void copyRejectComments(final String ddaTransactionId, final String rejectReason) {
        // Every row in the same DDA transaction gets the reason, the source row included; rows
        // with an empty transaction id are skipped.
        for (int i = 0; i < mHostEditReviews.size(); i++) {
            final IDriverLogEntry hostEditedDriverLogEntry = mHostEditReviews.get(i).getHostDriverLogEntryChanged();

            String savedDdaTransactionId;
            if (hostEditedDriverLogEntry != null) {
                final IDriverLogEntryEdit hostEditedDriverLogEntryEdit = (IDriverLogEntryEdit) hostEditedDriverLogEntry;

                if (hostEditedDriverLogEntryEdit instanceof IDualDriverApproval) {
                    savedDdaTransactionId = ((IDualDriverApproval) hostEditedDriverLogEntryEdit).getDdaTransactionId();
                    if (StringUtils.hasContent(savedDdaTransactionId)) {
                        if (savedDdaTransactionId.equals(ddaTransactionId)) {
                            final int position = i;
                            mViewManager.withViewQueued(new Runnable() {
                                @Override
                                public void run() {
                                    mView.copyRejectReason(position, rejectReason);
                                    hostEditedDriverLogEntryEdit.setRejectReason(rejectReason);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void checkForSave() {
        // When any row shows edit buttons, save is enabled only if no row with buttons has final
        // action 0 and lacks a matching duty status. Example: row A has buttons and action 4, row
        // B has buttons, action 0 and no match, so save is disabled; once B is rejected (5), save
        // is enabled.
        boolean inEditMode = false;
        boolean enableSave = true;
        for (final HostEditReview hostEditReview : mHostEditReviews) {

            if (hostEditReview.isEditButtonsShowing()) {
                inEditMode = true;
                for (HostEditReview hostEditReviewNested : mHostEditReviews) {
                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) hostEditReviewNested.getHostDriverLogEntryChanged();
                    if (driverLogEntryEdit != null) {
                        if ((driverLogEntryEdit.getFinalEditAction() == 0) && hostEditReviewNested.isEditButtonsShowing()) {
                            if (hostEditReviewNested.getMatchingDutyStatus() == null) {
                                enableSave = false;
                                break;
                            }
                        }
                    }
                }
                final boolean finalEnableSave = enableSave;
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.enableSave(finalEnableSave);
                    }
                });
                // The nested loop already scanned every row, so the outer loop stops at the first
                // row with buttons.
                break;
            }
        }

        // With no row showing edit buttons, the save button is switched to its confirm label
        // instead of being enabled or disabled.
        if (!inEditMode) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setConfirmSaveTextButton();
                }
            });
        }
    }

    private boolean validate() {
        // Stops at the first rejected row whose reason is under 4 characters and needs a comment,
        // shows the error on that row, and returns false. Example: a reason of "ok" (2 characters)
        // fails when a comment is needed.
        for (int position = 0; position < mHostEditReviews.size(); position++) {
            HostEditReview hostEditReview = mHostEditReviews.get(position);
            final IDriverLogEntryEdit hostDriverLogEntryEdit = (IDriverLogEntryEdit) hostEditReview.getHostDriverLogEntryChanged();
            if (hostDriverLogEntryEdit != null) {
                if (hostDriverLogEntryEdit.getFinalEditAction() == 5 &&
                        hostDriverLogEntryEdit.getRejectReason().length() < REJECT_COMMENT_ERROR) {
                    if (isRejectCommentNeeded(hostEditReview)) {
                        final int finalPosition = position;
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                String strError = mApplicationContext.getString(R.string.host_editor_reject_error_message, REJECT_COMMENT_ERROR);
                                mView.showRejectReasonErrorMessage(finalPosition, strError);
                            }
                        });
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A row with a matching duty status needs no comment of its own, and any row that is not a
     * duty status edit always needs one. A duty status without a UVA guid needs one. A duty status
     * with a UVA guid needs one only when it was updated, or when it is the UVA start and was
     * added or deleted; this is the same rule checkEditStatus uses to show the buttons.
     */
    public boolean isRejectCommentNeeded(final HostEditReview hostEditReview) {
        IDriverLogEntry matchingDutyStatus = hostEditReview.getMatchingDutyStatus();
        if (matchingDutyStatus != null) {
            return false; // comment will be added to definition event
        }
        IDriverLogEntry driverLogEntryChanged = hostEditReview.getHostDriverLogEntryChanged();
        if (!(driverLogEntryChanged instanceof IDutyStatusDriverLogEntry) || !(driverLogEntryChanged instanceof IDriverLogEntryEdit)) {
            return true;
        }
        IDriverLogEntryEdit hostedDutyStatusEvent = (IDriverLogEntryEdit) driverLogEntryChanged;
        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) driverLogEntryChanged;

        boolean isUvaPartofEdits = false;
        String uvaPairGuid = dutyStatus.getUvaPairGuid();
        if (StringUtils.hasContent(uvaPairGuid)) {
            boolean isUvaStart = dutyStatus.isUvaStart();
            isUvaPartofEdits = hostedDutyStatusEvent.isUpdated() || (isUvaStart && (hostedDutyStatusEvent.isAdded() || hostedDutyStatusEvent.isDeleted()));
        }
        return !(StringUtils.hasContent(uvaPairGuid)) || isUvaPartofEdits;
    }

    @Override
    public void setRealPositionClickedInList(final int position) {
        mRealPositionClickedInList = position;
    }

    /**
     * Reached only from background runnables; it sets the processing flag and shows the spinner
     * before the HOS calculation, which may take time.
     */
    private void save(final boolean changeViolationsNeeded) {
        mCommandProcessing = true;

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
                mView.enableSave(false);
            }
        });

        final IHos hos = mContainerInstance.resolve(IHos.class);

        // Calculates over the log period ending now with mode 1; the five result lists replace the
        // pending lists that doSave will write.
        final IHosCalculationChangeResult calculationChangeResults = hos.hosCalculateForLogPeriod(DTDateTime.now(), mDriverLog, 1);

        mViolationsToAdd = calculationChangeResults.getViolationsToAdd();
        mViolationEndsToAdd = calculationChangeResults.getViolationEndsToAdd();
        mViolationsToDelete = calculationChangeResults.getViolationsToDelete();
        mRemarksToAdd = calculationChangeResults.getRemarksToAdd();
        mRemarksToDelete = calculationChangeResults.getRemarksToDelete();
        final List<ViolationChangeInfo> violationChangeInfoList = new ArrayList<>();

        // The change list shown to the driver is built before any clearing, so it lists both added
        // and removed violations even in the save(false) case.
        for (final IViolationDriverLogEntry violationToAdd : mViolationsToAdd) {
            violationChangeInfoList.add(new ViolationChangeInfo(violationToAdd.getTimestamp(),
                    ((IDisplayInfo) violationToAdd).getTitleLabel(), true));
        }

        for (final IViolationDriverLogEntry violationToDelete : mViolationsToDelete) {
            violationChangeInfoList.add(new ViolationChangeInfo(violationToDelete.getTimestamp(),
                    ((IDisplayInfo) violationToDelete).getTitleLabel(), false));
        }

        // With changeViolationsNeeded false, violation additions and deletions are dropped, while
        // remarks and violation ends remain for doSave.
        if (!changeViolationsNeeded) {
            mViolationsToAdd.clear();
            mViolationsToDelete.clear();
        }

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // The answer to this screen returns through result() with
                // REQUEST_CHANGE_VIOLATIONS, which either continues to certification or doSave, or
                // cancels.
                mView.showViolationChangeList(REQUEST_CHANGE_VIOLATIONS, violationChangeInfoList);
            }
        });
    }

    @Override
    public void validateAndSave() {
        // Validation and the DDA check read review state on the background thread, in the same
        // queue as confirmOrReject, so earlier decisions are applied first.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (validate()) {
                    if (awaitingSecondDriverApproval()) {
                        // Show alert to indicate that the log is awaiting Driver 2 approval.
                        showDualDriverApprovalMessage();
                    } else {
                        save(true);
                    }
                }
            }
        });
    }

    private IDriverLogEntry processReviewType(final HostEditReview hostEditReview) {
        IDriverLogEntry hostDriverLogEntry;

        // Type 1 is an add, 3 an update and 2 a delete; each cast assumes the review's subclass
        // matches its type, and any other type returns null.
        switch (hostEditReview.getType()) {
            case 1:
                HostEditReviewAdd hostEditReviewAdd = (HostEditReviewAdd) hostEditReview;
                hostDriverLogEntry = hostEditReviewAdd.getHostDriverLogEntryAdded();
                break;
            case 3:
                HostEditReviewUpdate hostEditReviewUpdate = (HostEditReviewUpdate) hostEditReview;
                hostDriverLogEntry = hostEditReviewUpdate.getHostDriverLogEntryUpdated();
                break;
            case 2:
                HostEditReviewDelete hostEditReviewDelete = (HostEditReviewDelete) hostEditReview;
                hostDriverLogEntry = hostEditReviewDelete.getHostDriverLogEntryDeleted();
                break;
            default:
                hostDriverLogEntry = null;
                break;
        }
        return hostDriverLogEntry;
    }

    @Override
    public void selectHostReviewGraphDate(final DTDateTime selectedDateUtc) {
        // Builds the local-day millis key; a day without graph data leaves the selection null, and
        // then nothing is pushed to the view.
        mSelectedDate = DTUtils.toLocal(selectedDateUtc).getTime();
        mSelectedHostEditReviewGraphData = mHostEditReviewGraphMap.get(mSelectedDate);
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                if (mSelectedHostEditReviewGraphData != null) {
                    mSelectedHostEditReviewGraphData.setLogEditScreenMode(isLogEditScreenMode());
                    mView.updateHostEditReviewGraphData(mSelectedHostEditReviewGraphData);
                    // The save button is hidden whenever a day's graph is shown.
                    mView.showSaveButton(false);
                }
            }
        });
    }

    @Override
    public void showDateTitle() {
        // Does nothing until a graph day is selected; the date label is formatted yyyy-MM-dd in
        // local time.
        if (mSelectedHostEditReviewGraphData != null) {
            final DTDateTime dateUtc = mSelectedHostEditReviewGraphData.getDateUtc();
            final DTDateTime dateLocal = DTUtils.toLocal(dateUtc);

            final DTDateTime localDateTimeNow = DTUtils.toLocal(DTDateTime.now());

                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setDriverInfo(mSelectedHostEditReviewGraphData.getDriverInfo());
                    }
                });

            // The today suffix is appended only when the selected date falls on the current log
            // day, using mDayStartHour as the day boundary.
            if (dateLocal.isSameDate(localDateTimeNow, mDayStartHour)) {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setDateInfo(String.format("%1$s%2$s", dateLocal.toString("yyyy-MM-dd"), mApplicationContext.getString(R.string.hos_log_date_today)));
                    }
                });
            } else {
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setDateInfo(dateLocal.toString("yyyy-MM-dd"));
                    }
                });
            }

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setHosRule(mSelectedHostEditReviewGraphData.getCurrentDaily().getRuleAbbreviation());
                }
            });
        }
    }

    @Override
    public int getScreenMode() {
        return mScreenMode;
    }

    private void getAllVehicleAssociationEventsFromList(final List<IDriverLogEntry> driverLogList) {
        // Removes in place every entry that has a DDA transaction id but is not a vehicle
        // association; entries without DDA fields, or with an empty id, are kept. Example: [duty
        // status in T, vehicle association in T, entry without DDA fields] becomes [vehicle
        // association, entry without DDA fields]. Iterator.remove is used because removing through
        // the list during the loop would throw.
        final Iterator<IDriverLogEntry> driverLogEntryIterator = driverLogList.iterator();
        while (driverLogEntryIterator.hasNext()) {
            final IDriverLogEntry driverLogEntry = driverLogEntryIterator.next();
            if (driverLogEntry instanceof IDualDriverApproval) {
                final IDualDriverApproval ddaEvent = (IDualDriverApproval) driverLogEntry;
                if (StringUtils.hasContent(ddaEvent.getDdaTransactionId())) {
                    if (!(driverLogEntry instanceof IVehicleAssociationDriverLogEntry)) {
                        driverLogEntryIterator.remove();
                    }
                }
            }
        }
    }

    @Override
    public void displayHostEditReviewGraph(final DTDateTime dateUtc) {
        final DTDateTime localDateTimeNow = DTDateTime.now();
        // The window starts at the day start getLogDisplayDays days back and ends at
        // DTDateTime.now(). Example: with 7 display days, dates from the day start 7 days ago up
        // to now show a graph; earlier dates show the not-available message with 7.
        final DTDateTime dateTimeUtcStartOfDay = DTUtils.getDayStartInUtc(localDateTimeNow, -mHostEditReviewData.getLogDisplayDays(), mDayStartHour);

        if (dateUtc.isBetweenPeriodInclusive(dateTimeUtcStartOfDay, localDateTimeNow)) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showHostEditReviewGraphData(dateUtc);
                }
            });
        } else {
            final String title = mApplicationContext.getString(R.string.host_edit_review_graph_not_available_title);
            final String message = mApplicationContext.getString(R.string.host_edit_review_graph_not_available_message,
                    mHostEditReviewData.getLogDisplayDays());
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showGraphNotAvailable(title, message);
                }
            });
        }
    }

    @Override
    public void onDestroyed() {
        // Stops the background thread started in the constructor.
        mBackgroundHandler.stop();
    }

    @Override
    public Loader<HostEditReviewData> onCreateLoader(final int id, final Bundle args) {
        // Always builds the same loader, with the current seat and date, whatever id is passed.
        return new HostEditReviewDataLoader(mApplicationContext, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void onLoadFinished(final Loader<HostEditReviewData> loader, final HostEditReviewData data) {
        // A null result is ignored and keeps the previous state; otherwise every field derived
        // from the data is replaced.
        if (data != null) {
            mHostEditReviewData = data;
            mHostEditReviewGraphMap = data.getHostEditReviewGraphMap();
            mHostEditReviews = data.getHostEditReviews();
            // The loader's date replaces the constructor date, so getCurrentDateUtc reports the
            // loaded date.
            mCurrentDateUtc = data.getDateUtc();

            // All multi-day drive events will need to be rejected or confirmed
            // together. Determine which events show the edit buttons.
            checkEditStatus(mHostEditReviews);

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    // A reload during a save keeps the spinner on and save disabled, so the driver
                    // cannot start a second save.
                    if (mCommandProcessing) {
                        mView.enableSave(false);
                        mView.setLoading(true);
                    } else {
                        mView.setLoading(false);
                    }
                }
            });

            // The previously selected day is looked up again in the new map, so the selection
            // survives a reload when that day still has data.
            if (mSelectedDate == 0) {
                mSelectedHostEditReviewGraphData = null;
            } else {
                mSelectedHostEditReviewGraphData = mHostEditReviewGraphMap.get(mSelectedDate);
            }

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.updateHostEditReviews(mHostEditReviews);

                    if (mSelectedHostEditReviewGraphData != null) {
                        mSelectedHostEditReviewGraphData.setLogEditScreenMode(isLogEditScreenMode());
                        mView.updateHostEditReviewGraphData(mSelectedHostEditReviewGraphData);
                    }
                }
            });

            // checkForSave is skipped during a save, because it would enable the save button
            // again.
            if (!mCommandProcessing) {
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkForSave();
                    }
                });
            }
        }
    }

    /**
     * Determines if a multi-day drive event is being edited and sets the edit buttons to show.
     * @param hostEditReviewList The current reviews.
     */
    private void checkEditStatus(List<HostEditReview> hostEditReviewList) {
        // uvaStart is declared outside the loop, so it keeps its value from the last type 41 row
        // that had a UVA guid. As a result, a deleted type 41 row without a guid that follows a
        // UVA start row gets no buttons.
        boolean updated;   // Updated flag.
        boolean uvaStart = false;  //Start of multi-day drive event.

        // Null reviews and reviews without a changed entry keep whatever button state they already
        // had.
        for (HostEditReview eventReviewed : hostEditReviewList) {
            if (eventReviewed == null) {
                continue;
            }

            final IDriverLogEntry hostDriverLogEntryChanged = eventReviewed.getHostDriverLogEntryChanged();
            if (hostDriverLogEntryChanged == null) {
                continue;
            }

            final int eventType = hostDriverLogEntryChanged.getEventType();

            // Check the Updated flag of the start of the Multi-Day Drive event.
            if (eventType  == 41) {
                final IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) hostDriverLogEntryChanged;
                final IDriverLogEntryEdit driverLogEntryEditDutyStatus = (IDriverLogEntryEdit) hostDriverLogEntryChanged;

                final String uvaPairGuid = dutyStatus.getUvaPairGuid();

                if (StringUtils.hasContent(uvaPairGuid)) {
                    uvaStart = dutyStatus.isUvaStart();
                    // A row with a UVA guid shows buttons when it was updated, or when it is the
                    // UVA start and was added or deleted; the other half of the pair is decided
                    // together with it through processEdit.
                    updated = driverLogEntryEditDutyStatus.isUpdated() || (uvaStart && (driverLogEntryEditDutyStatus.isAdded() || driverLogEntryEditDutyStatus.isDeleted()));
                    eventReviewed.setEditButtonsShowing(updated);
                } else {
                    updated = driverLogEntryEditDutyStatus.isAdded() || driverLogEntryEditDutyStatus.isUpdated() || (!uvaStart && driverLogEntryEditDutyStatus.isDeleted());
                    eventReviewed.setEditButtonsShowing(updated);
                }
            } else {
                final boolean hasMatchingDutyStatus = (eventReviewed.getMatchingDutyStatus() != null);
                // A row of any other event type shows buttons only when it has no matching duty
                // status, since that row's decision follows the matching duty status.
                eventReviewed.setEditButtonsShowing(!hasMatchingDutyStatus);
            }
        }
    }

    /**
     * Nothing is released here; the presenter keeps its references to the last loaded data.
     */
    @Override
    public void onLoaderReset(final Loader<HostEditReviewData> loader) {
    }

    /**
     * Returns 0 when the constructor found no driver log.
     */
    @Override
    public int getDayStartHour() {
        return mDayStartHour;
    }
}

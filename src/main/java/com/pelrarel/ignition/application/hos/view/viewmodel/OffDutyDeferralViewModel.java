/*
 * Runs the off-duty deferral screen. It reads the Canadian maximum deferral from the session's
 * last HOS results and splits it into hours and minutes for display. It records the chosen
 * deferral as a work time extension entry in the driver log, then queues a confirmation for the
 * view. All view reactions are queued as IViewAction objects through addViewAction. Dialog answers
 * return through result(), which maps each request code to navigation on a background thread. The
 * driver log is fixed at construction, depending on whether the session's driver is the primary
 * driver.
 */
package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Activity;
import android.app.Application;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.IOffDutyDeferralContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class OffDutyDeferralViewModel extends BaseViewModel<IOffDutyDeferralContract.View>
{
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String LOG_TAG = "WorkExtensionViewModel";

    /**
     * This key and the title key below are handed to the view as plain key strings, not as
     * resolved text.
     */
    private static final String HOS_CAN_SPLIT_BERTH_DEFERRAL_WARNING_MESSAGE = "hos_can_split_berth_deferral_warning_message";
    private static final String HOS_CAN_SPLIT_BERTH_DEFERRAL_WARNING_TITLE = "hos_can_offduty_deferral_day_1_title";

    /**
     * Request codes tie each dialog this class opens to its branch in result(): 1 for the deferral
     * confirmation and 2 for the split berth warning.
     */
    private static final int REQUEST_CODE_ACK_OFF_DUTY_DEFERRAL1 = 1;
    private static final int REQUEST_CODE_ACK_OFF_SPLIT_BERTH = 2;
    /**
     * Public so the view can match it. result() has no branch for this code, so answering the ELD
     * dialog queues nothing here.
     */
    public static final int REQUEST_CODE_ELD_NOT_CONNECTED = 3;


    /**
     * Single worker that runs result() posts in order. It is started in the constructor and
     * stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("OffDutyDeferralViewModel");
    private final IDriverLogUtils mDriverLogUtils;
    private final IDriverLog mDriverLog;
    private final DriverSession mDriverSession;

    public OffDutyDeferralViewModel(Application application)
    {
        // The handler must be started before result() can post to it.
        super(application);
        mBackgroundHandler.start();

        IPortableIoC portableIoC = Container.getInstance();
        mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
        IDriverLogManager driverLogManager = portableIoC.resolve(IDriverLogManager.class);
        // The constructor needs an active driver session with a driver. The session is then kept
        // for every later read of the last HOS results.
        mDriverSession = LoginApplication.getInstance().getActiveDriverSession();
        // Chooses the primary or co-driver log, so every entry created or deleted below goes to
        // this driver's own log.
        mDriverLog = driverLogManager.getDriverLog(mDriverSession.getDriver().isPrimaryDriver());
    }

    public void result(int requestCode, int resultCode)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "result(): requestCode=%1$d, resultCode=%2$d", requestCode, resultCode));
        // The branching runs on the background handler, so answers are handled in the order they
        // arrive.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Acknowledging the deferral confirmation returns to the dashboard whatever the
                // resultCode is.
                if (requestCode == REQUEST_CODE_ACK_OFF_DUTY_DEFERRAL1) {
                    addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                        @Override
                        public void execute(IOffDutyDeferralContract.View view) {
                            view.goBackToDashBoard();
                        }
                    });
                } else if(requestCode == REQUEST_CODE_ACK_OFF_SPLIT_BERTH) {
                    // On the split berth warning, OK backs out of the deferral. Any other result,
                    // such as a cancel, carries on to the deferral step.
                    if (resultCode == Activity.RESULT_OK) {
                        addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                            @Override
                            public void execute(IOffDutyDeferralContract.View view) {
                                view.goBack();
                            }
                        });
                    } else {
                        addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                            @Override
                            public void execute(IOffDutyDeferralContract.View view) {
                                view.continueDeferral();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike result(). deferral is in minutes and is compared against
     * the maximum as minutes.
     */
    public void createOffDutyDeferral(String comment, boolean isCorrectLast, short deferral) {
        final String title;
        final String message;

        // Example: 9000 s gives 150 minutes. A deferral of 150 is then full, and any other value
        // makes partial true.
        short maxDeferralMinutes = (short) getDeferralMinutesFromSeconds(getMaxDeferralSeconds());
        boolean partial = (deferral != maxDeferralMinutes);

        // When correcting, today's latest deferral entry is deleted first, so the new entry
        // replaces it rather than adding a second one.
        if (isCorrectLast)
        {
            IWorkTimeExtDriverLogEntry entry = mDriverLog.getLastOffDutyDeferralEntryToday(1);
            if (entry != null)
            {
                mDriverLog.deleteDriverLogEntry(entry);
            }
        }

        // The entry is stamped with the current local time and carries the deferred minutes and
        // the comment.
        mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLog, null /*eventRecordStatus*/, 4 /*eventCode*/,
                0 /*eventRecordOrigin*/, (short) 2 /*eventType*/, comment,
                (byte)1 /*accumulationType*/, deferral,
                DTUtils.toLocal(DTDateTime.now()));

        title = mApplicationContext.getString(R.string.hos_confirm_dialog_title_can_offduty_deferral);
        // Partial message example: max 150 and deferral 105 leave 45 minutes, shown as hours 0 and
        // minutes 45, each formatted by StringUtils.twoDigit.
        if (partial) {
            message = mApplicationContext.getString(R.string.hos_confirm_dialog_can_offduty_deferral_success_time, StringUtils.twoDigit(getDeferralHoursFromMinutes(maxDeferralMinutes - deferral)), StringUtils.twoDigit(getRemainingDeferralMinutes(maxDeferralMinutes - deferral)));
        } else {
            message = mApplicationContext.getString(R.string.hos_confirm_dialog_content_active_can_offduty_deferral_success);
        }

        // Runs after the entry is written, so the last violation is removed only once the deferral
        // has been recorded.
        mDriverLogUtils.deleteLastViolation(mDriverLog);

        addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
            @Override
            public void execute(IOffDutyDeferralContract.View view) {
                // Uses code 1, so the acknowledgement in result() leads back to the dashboard.
                view.showConfirmScreen(title, message, REQUEST_CODE_ACK_OFF_DUTY_DEFERRAL1);
            }
        });
    }

    /**
     * Minutes part of the maximum. Example: 9000 s gives 150 min, and 150 % 60 = 30.
     */
    public int getMaxDeferralMinutesComponent(){
        int maxDeferralMinutes = getDeferralMinutesFromSeconds(getMaxDeferralSeconds());
        return getRemainingDeferralMinutes(maxDeferralMinutes);
    }

    /**
     * Hours part of the maximum. Example: 9000 s gives 150 min, and 150 / 60 = 2.
     */
    public int getMaxDeferralHoursComponent(){
        int maxDeferralMinutes = getDeferralMinutesFromSeconds(getMaxDeferralSeconds());
        return getDeferralHoursFromMinutes(maxDeferralMinutes);
    }

    /**
     * Returns 0 when no HOS results exist yet. Both components then read 0, and a chosen deferral
     * of 0 counts as full.
     */
    public int getMaxDeferralSeconds()
    {
        if (mDriverSession.getLastHOSResults() == null) {
            return 0;
        } else {
            return mDriverSession.getLastHOSResults().getCanadianMaxDeferralSeconds();
        }
    }

    public int getDeferralMinutesFromSeconds(int seconds){
        // Integer division truncates, so 119 s gives 1 minute.
        return seconds / 60;
    }

    public int getDeferralMinutesFromHours(int hours, int minutes){
        // Inverse of the two splitters below. Example: 2 h and 30 min give 150.
        return hours * 60 + minutes;
    }

    public int getRemainingDeferralMinutes(int deferralMinutes){
        return deferralMinutes % 60;
    }

    public int getDeferralHoursFromMinutes(int deferralMinutes){
        return deferralMinutes / 60;
    }

    /**
     * Compares against today's latest deferral entry. Returns false when today has no such entry.
     */
    public boolean selectedTimeEqualsPreviousDeferredTime(int deferralMinutes) {
        boolean equals = false;
        IWorkTimeExtDriverLogEntry entry = mDriverLog.getLastOffDutyDeferralEntryToday(1);
        if (entry != null) {
            if (entry.getDeferredTime() == deferralMinutes) {
                equals = true;
            }
        }
        return equals;
    }

    public boolean isDeferralActive() {
        HOSRulesResults lastHOSResults = mDriverSession.getLastHOSResults();
        // True only when the Canadian deferral day value is exactly 2. It is false when there are
        // no HOS results.
        return lastHOSResults != null && lastHOSResults.getCanadianDeferralDay() == 2;
    }

    @Override
    public void onCleared() {
        // Stops the worker before the base class clears, so no posted work outlives the view
        // model.
        mBackgroundHandler.stop();
        super.onCleared();
    }

    public void checkForSplitBerthConfirmation() {
        HOSRulesResults hosRuleResults = mDriverSession.getLastHOSResults();

        // The warning appears only when the driver is in split berth and not in a pairing cycle.
        // Every other case, including missing HOS results, goes straight on to the deferral.
        if (hosRuleResults != null &&
                hosRuleResults.isInSplitBerth() &&
                !hosRuleResults.isInSplitBerthPairingCycle()) {
            Logger.get().v(LOG_TAG, "splitBerthMessageShouldDisplayed(): isInSplitBerth: " + hosRuleResults.isInSplitBerth());
            addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                @Override
                public void execute(IOffDutyDeferralContract.View view) {
                    // Uses request code 2, so the view's answer is routed back to the split berth
                    // branch of result().
                    view.showSplitBerth(HOS_CAN_SPLIT_BERTH_DEFERRAL_WARNING_TITLE,
                            HOS_CAN_SPLIT_BERTH_DEFERRAL_WARNING_MESSAGE,
                            REQUEST_CODE_ACK_OFF_SPLIT_BERTH);
                }
            });
        } else {
            Logger.get().v(LOG_TAG, "splitBerthMessageShouldDisplayed(): isNotInSplitBerth");
            addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                @Override
                public void execute(IOffDutyDeferralContract.View view) {
                    view.continueDeferral();
                }
            });
        }
    }

    public void showWarningMessageELDNotConnected(){
        VehicleApplication.getInstance();

        // Queues the dialog only when the linked OBC reports it is not connected. Otherwise
        // nothing is queued.
        if (!VehicleApplication.getLinkedObc().isConnected()) {
            addViewAction(new IViewAction<IOffDutyDeferralContract.View>() {
                @Override
                public void execute(IOffDutyDeferralContract.View view) {
                    String title =mApplicationContext.getString(R.string.xata_ignition);
                    // Uses request code 3, which the view can recognize through the public
                    // constant.
                    view.startConfirmActivityCanGoBack(
                            false,
                            title,
                            null,
                            true,
                            mApplicationContext.getString(R.string.notification_eld_lost_connection),
                            mApplicationContext.getString(R.string.btn_ok),
                            null,
                            true, REQUEST_CODE_ELD_NOT_CONNECTED);
                }
            });
        }
    }
}

/*
 * Runs the work time extension menu. It lists options from HOSApplication and, on a tap, checks
 * whether the extension is available. If it is not, it shows the names of the conflicting
 * extensions. If it is, it opens the confirmation flow chosen by the extension id. result() then
 * acts on the driver's answers: it creates or deletes the big day log entry, turns off deferral
 * day one, or refreshes violations and returns to the dashboard. start, onItemClick and result all
 * post to one background handler, so mOptionList and mIsCancelBigDay change in posted order. Each
 * view reaction is queued as an IViewAction through addViewAction.
 */
package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Activity;
import android.app.Application;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.HOSViolationUtils;
import com.pelrarel.ignition.application.hos.view.IWorkExtensionContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

public class WorkExtensionViewModel extends BaseViewModel<IWorkExtensionContract.View>
{
    private static final String LOG_TAG = WorkExtensionViewModel.class.getSimpleName();

    /**
     * Request codes pair each dialog with a case in result(). Codes 3 and 5 are public so the view
     * can send them back.
     */
    private static final int REQUEST_CODE_CONFIRM_BIG_DAY = 1;
    private static final int REQUEST_CODE_CANCEL_BIG_DAY = 2;
    public static final int REQUEST_CODE_CONFIRM_CANADIAN_DEFERRAL_DAY_1 = 3;
    private static final int REQUEST_CODE_CONFIRM_OK = 4;
    /**
     * A result code, not a request code. When the view returns it for the day 1 deferral dialog,
     * result() turns deferral day one off.
     */
    public static final int RESULT_CODE_DISABLE_CAN_DEFERRAL = 5;

    /**
     * Single worker for start, onItemClick and result. It is started in the constructor and
     * stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("WorkExtensionViewModel");
    private final IDriverLogUtils mDriverLogUtils;
    private final IDriverLog mDriverLog;
    private final HOSApplication mHosApplication;
    private final IHos mHos;

    /**
     * The list whose positions onItemClick indexes. It is refreshed in the constructor and in
     * every getOptionList call.
     */
    private List<OptionListItem> mOptionList;
    /**
     * Set by start(). When true, the cancel and OK branches of result() close the display instead
     * of staying on the list.
     */
    private boolean mIsCancelBigDay;

    public WorkExtensionViewModel(Application application)
    {
        super(application);
        mBackgroundHandler.start();

        IPortableIoC portableIoC = Container.getInstance();
        mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
        IDriverLogManager driverLogManager = portableIoC.resolve(IDriverLogManager.class);
        // Unlike the off-duty deferral screen, this takes the driver log manager's default log.
        mDriverLog =  driverLogManager.getDriverLog();
        mHosApplication = HOSApplication.getInstance();
        // Deferral day one is switched on again each time this view model is built. Only result()
        // code 3 with result 5 switches it off.
        mHosApplication.setDeferralDayOneEnabled(true);
        mOptionList = mHosApplication.getNormalWorkExtensionList();
        mHos = portableIoC.resolve(IHos.class);
    }

    /**
     * In cancel mode the cancel big day prompt opens straight away with code 2. Otherwise nothing
     * is queued until an item is clicked.
     */
    public void start(final boolean isCancelBigDay)
    {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Set inside the posted task, so any result() posted later sees the new value.
                mIsCancelBigDay = isCancelBigDay;
                if (mIsCancelBigDay) {
                    addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                        @Override
                        public void execute(IWorkExtensionContract.View view) {
                            view.showCancelBigDayConfirmScreen(mApplicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_prompt), REQUEST_CODE_CANCEL_BIG_DAY);
                        }
                    });
                }
            }
        });
    }

    public List<OptionListItem> getOptionList()
    {
        // Re-reading here keeps onItemClick positions matched to the list the view was last given.
        mOptionList = mHosApplication.getNormalWorkExtensionList();
        return mOptionList;
    }

    public void onItemClick(final int position)
    {
        // Positions past the end are ignored on the caller's thread, before anything is posted.
        if (position >= mOptionList.size()) {
            return;
        }

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                int extensionId = mOptionList.get(position).getItemId();
                if (mHosApplication.workTimeExtensionsAvailable(extensionId) != 0) { // If not available
                    // Builds one label per line from the extensions tied to this id. For example,
                    // labels A and B become "A\nB\n".
                    StringBuilder extensionNames = new StringBuilder();
                    List<OptionListItem> itemList = mHosApplication.getWorkExtensionList(extensionId);
                    for(OptionListItem item : itemList) {
                        extensionNames.append(item.getLabel()).append("\n");
                    }
                    final StringBuilder names = extensionNames;
                    addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                        @Override
                        public void execute(IWorkExtensionContract.View view) {
                            // Request code -1 matches no case in result(), so closing this notice
                            // triggers nothing here.
                            view.startConfirmActivityCannotGoBack(
                                    true,
                                    mApplicationContext.getString(R.string.hos_work_extension_name),
                                    null,
                                    true,
                                    names.toString(),
                                    null,
                                    null,
                                    -1);
                        }
                    });
                } else {
                    switch (extensionId) {
                        // Id 10 opens the big day confirmation with code 1. Its message explains a
                        // validation failure when the driver's duty tours cannot be validated.
                        // Otherwise it states the rule's total big day hours.
                        case 10: {
                            final String message;
                            Driver driver = LoginApplication.getInstance().getDriverById(mDriverLog.getDriverId());
                            if (driver != null && driver.unableToValidateDutyToursForBigDay()) {
                                message = mApplicationContext.getString(R.string.hos_list_option_big_day_unable_to_validate_message);
                            } else {
                                IHosRule hosRule = mHosApplication.getDriverHosRule();
                                // Falls back to 16 hours when the driver has no HOS rule.
                                int totalBigDayHours = hosRule != null ? hosRule.getTotalBigDayHours() : 16;
                                message = mApplicationContext.getString(R.string.hos_list_option_big_day_message, totalBigDayHours);
                            }
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showDeclareBigDayConfirmScreen(message, REQUEST_CODE_CONFIRM_BIG_DAY);
                                }
                            });
                            break;
                        }
                        // Id 11 opens the cancel confirmation with the confirm wording, unlike the
                        // prompt wording that start() uses.
                        case 11:
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showCancelBigDayConfirmScreen(mApplicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_confirm), REQUEST_CODE_CANCEL_BIG_DAY);
                                }
                            });
                            break;
                        // Id 13 opens the adverse weather screen. Nothing in result() follows from
                        // it.
                        case 13:
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showAdverseWeatherScreen();
                                }
                            });
                            break;
                        // Id 14 opens the day 1 deferral confirmation only while deferral day one
                        // is enabled. Otherwise it shows an unavailable notice with code -1.
                        case 14:
                            if(mHosApplication.getDeferralDayOneEnabled()){
                                addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                    @Override
                                    public void execute(IWorkExtensionContract.View view) {
                                        view.showOffDutyDeferralDay1ConfirmScreen(REQUEST_CODE_CONFIRM_CANADIAN_DEFERRAL_DAY_1);
                                    }
                                });
                            } else {
                                addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                    @Override
                                    public void execute(IWorkExtensionContract.View view) {
                                        view.startConfirmActivityCannotGoBack(
                                                true,
                                                mApplicationContext.getString(R.string.hos_work_extension_name),
                                                null,
                                                true,
                                                mApplicationContext.getString(R.string.hos_can_split_berth_deferral_unavailable_message),
                                                null,
                                                null,
                                                -1);
                                    }
                                });
                            }
                            break;
                        // Unlisted ids do nothing.
                        default:
                            break;
                    }
                }
            }
        });
    }

    public void result(int requestCode, final int resultCode)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "result(): requestCode=%1$d, resultCode=%2$d", requestCode, resultCode));
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the background handler, so it sees mIsCancelBigDay as start() left it.
                switch (requestCode) {
                    case REQUEST_CODE_CONFIRM_BIG_DAY:
                        if (resultCode == Activity.RESULT_OK) {
                            final String bigDayConfirmTitle = mApplicationContext.getString(R.string.hos_confirm_dialog_title_big_day);
                            final String bigDayConfirmMessage;
                            // When on-duty time already exceeds the big day limit, no entry is
                            // written and the message explains why. Both outcomes still end in a
                            // confirmation with code 4.
                            if (mHosApplication.hasExceededBigDayOnDutyTime()) {
                                IHosRule hosRule = mHosApplication.getDriverHosRule();
                                int totalBigDayHours = hosRule != null ? hosRule.getTotalBigDayHours() : 16;
                                bigDayConfirmMessage = mApplicationContext.getString(R.string.hos_confirm_dialog_content_not_activate_big_day_due_to_exceed_big_day_on_duty_time, totalBigDayHours);
                            } else {
                                DTDateTime localizedCurrentTime = DTUtils.toLocal(DTDateTime.now());
                                // Writes the big day extension entry stamped with local time now.
                                mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLog, null /*eventRecordStatus*/, 1 /*eventCode*/,
                                        0 /*eventRecordOrigin*/, (short) 2 /*eventType*/, "",
                                        (byte) 0 /*accumulationType*/, (short) 0,
                                        localizedCurrentTime);
                                // Sends pending data and recalculates HOS at once, so the new
                                // entry takes effect without waiting.
                                NetDispatchThread.getInstance().sendPendingDataASAP();
                                HOSProcessor.getInstance().recalculateHosAsap();
                                bigDayConfirmMessage = mApplicationContext.getString(R.string.hos_confirm_dialog_content_active_big_day_success);
                            }

                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showConfirmScreen(bigDayConfirmTitle, bigDayConfirmMessage, REQUEST_CODE_CONFIRM_OK);
                                }
                            });
                        } else {
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showBigDayCanceledScreen();
                                }
                            });
                        }
                        break;
                    // OK cancels the big day and confirms with code 4. A refusal in cancel mode
                    // closes the display. A refusal from the list does nothing, so the list stays
                    // open.
                    case REQUEST_CODE_CANCEL_BIG_DAY:
                        if (resultCode == Activity.RESULT_OK) {
                            cancelBigDay();
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.showConfirmScreen(
                                            mApplicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_title),
                                            mApplicationContext.getString(R.string.hos_list_text_big_day_selection_canceled),
                                            REQUEST_CODE_CONFIRM_OK);
                                }
                            });
                        } else if (mIsCancelBigDay) {
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.finishDisplay();
                                }
                            });
                        }
                        break;
                    // Code 4 and code 3 share one path. Only code 3 paired with result code 5
                    // takes the disable branch.
                    case REQUEST_CODE_CONFIRM_OK:
                    case REQUEST_CODE_CONFIRM_CANADIAN_DEFERRAL_DAY_1:
                        if (requestCode == REQUEST_CODE_CONFIRM_CANADIAN_DEFERRAL_DAY_1
                                && resultCode == RESULT_CODE_DISABLE_CAN_DEFERRAL) {
                            // The flag turns off and the screen refreshes, so a later tap on id 14
                            // shows the unavailable notice instead.
                            mHosApplication.setDeferralDayOneEnabled(false);
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.refreshCurrentScreen();
                                }
                            });
                        } else if (mIsCancelBigDay) {
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.finishDisplay();
                                }
                            });
                        } else {
                            // Updates violations before returning to the dashboard, so the
                            // dashboard reflects the extension change.
                            HOSViolationUtils.updateHosViolations(mHos, mDriverLog);
                            addViewAction(new IViewAction<IWorkExtensionContract.View>() {
                                @Override
                                public void execute(IWorkExtensionContract.View view) {
                                    view.goBackToDashBoard();
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    /**
     * Deletes the big day entry only when it matches the session's last big day time exactly.
     * Without HOS results, or without a last big day time, nothing is deleted.
     */
    private void cancelBigDay() {
        HOSRulesResults results = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
        if (results != null) {
            DTDateTime lastBigDayDT = results.getLastBigDayDateTime();
            if (lastBigDayDT != null) {
                // Finds the latest entry of type 47 at or before the big day time. When there is
                // none, the method returns without logging.
                IDriverLogEntry lastEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTimeInclusive(47, lastBigDayDT);
                if (lastEntry != null) {
                    // The cast expects every entry of type 47 to be a work time extension entry.
                    IWorkTimeExtDriverLogEntry wte = (IWorkTimeExtDriverLogEntry) lastEntry;
                    DTDateTime lastTime = wte.getTimestamp();
                    int accumulationType = wte.getType();

                    // The entry must sit exactly at the big day time and have a getType() value of
                    // 1. Otherwise it is left in place and only logged.
                    if ((lastTime != null) && lastTime.isEq(lastBigDayDT) &&
                            (accumulationType == 1)
                            ) {

                        // Delete this entry
                        boolean bDeleted = mDriverLog.deleteDriverLogEntry(wte);
                        if (bDeleted) {
                            Logger.get().d(LOG_TAG, "cancelBigDay(): successfully deleted the Big Day work time extension");
                            // After a successful delete, data is sent and HOS is recalculated at
                            // once, as when the entry is created.
                            NetDispatchThread.getInstance().sendPendingDataASAP();
                            HOSProcessor.getInstance().recalculateHosAsap();
                        } else {
                            Logger.get().d(LOG_TAG, "cancelBigDay(): failed to delete the Big Day work time extension");
                        }
                    } else {
                        // So, we failed to find a Big Day work time extension.
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "cancelBigDay(): found work time extension type %1$d at time %2$s, but did not find Big Day at time %3$s", accumulationType, lastTime, lastBigDayDT));
                    }
                }

            } else {
                Logger.get().d(LOG_TAG, "cancelBigDay(): lastBigDay is null, Big Day should not be active");
            }
        }
    }

    @Override
    public void onCleared() {
        // Stops the worker before the base class clears, so posted tasks do not run after the view
        // model is gone.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}

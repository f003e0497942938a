/*
 * Drives the adverse-weather screen: the driver picks a condition from a list, confirms it, and
 * then acknowledges the extra time granted. onItemClick stores the chosen item id and asks the
 * view for confirmation. result handles the confirm and ack screens' answers: it creates a
 * work-time-extension log entry, triggers an HOS recalculation, builds the acknowledgement text,
 * and finally updates violations and returns to the dashboard. All of this work is posted to one
 * background handler, which is started in the constructor and stopped in onCleared. The handler
 * also sequences the shared mItemId between the two steps. View changes go through addViewAction
 * rather than calling the view directly.
 */
package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Activity;
import android.app.Application;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.HOSViolationUtils;
import com.pelrarel.ignition.application.hos.view.IAdverseWeatherContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

public class AdverseWeatherViewModel extends BaseViewModel<IAdverseWeatherContract.View> {
    private static final String LOG_TAG = AdverseWeatherViewModel.class.getSimpleName();
    /**
     * Request codes passed to the view with each screen and matched in result to tell the confirm
     * answer from the ack answer.
     */
    private static final int REQUEST_CODE_CONFIRM_ADVERSE_WEATHER = 1;
    private static final int REQUEST_CODE_ACK_ADVERSE_WEATHER = 2;
    private final IHos mHos;
    private final IDriverLog mDriverLog;
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("WorkExtensionViewModel");
    private final List<OptionListItem> mOptionList;
    /**
     * Set by onItemClick and read when the confirmation comes back, so a confirm result is only
     * meaningful after an item was clicked.
     */
    private int mItemId;
    private final IDriverLogUtils mDriverLogUtils;

    public AdverseWeatherViewModel(Application application) {
        super(application);
        mBackgroundHandler.start();
        IPortableIoC container =  Container.getInstance();
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mDriverLog = container.resolve(IDriverLogManager.class).getDriverLog();
        // The list is fetched once; onItemClick indexes into this same instance.
        mOptionList = HOSApplication.getInstance().getAdverseWeatherList();
        mHos = container.resolve(IHos.class);
    }

    public List<OptionListItem> getOptionList(){
        return mOptionList;
    }

    public void onItemClick(int position) {
        // A position past the end of the list is dropped without any screen change.
        if (position >= mOptionList.size()) {
            return;
        }

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read on the handler thread, the same thread result runs on, so the later
                // confirmation sees this id.
                mItemId = mOptionList.get(position).getItemId();
                String dialog = "";
                // Item ids 1 to 5 pick the rain, snow, ice, fog or other label for the
                // confirmation text. Any other id leaves dialog empty, and the check below then
                // shows nothing.
                switch (mItemId){
                    case 1:
                        dialog = mApplicationContext.getString(R.string.hos_confirm_work_extension_msg,
                            mApplicationContext.getString(R.string.hos_adverse_rain));
                        break;
                    case 2:
                        dialog = mApplicationContext.getString(R.string.hos_confirm_work_extension_msg,
                            mApplicationContext.getString(R.string.hos_adverse_snow));
                        break;
                    case 3:
                        dialog = mApplicationContext.getString(R.string.hos_confirm_work_extension_msg,
                            mApplicationContext.getString(R.string.hos_adverse_ice));
                        break;
                    case 4:
                        dialog = mApplicationContext.getString(R.string.hos_confirm_work_extension_msg,
                            mApplicationContext.getString(R.string.hos_adverse_fog));
                        break;
                    case 5:
                        dialog = mApplicationContext.getString(R.string.hos_confirm_work_extension_msg,
                            mApplicationContext.getString(R.string.hos_adverse_other));
                        break;
                }
                if(StringUtils.hasContent(dialog)) {
                    String message = dialog;
                    addViewAction(new IViewAction<IAdverseWeatherContract.View>() {
                        @Override
                        public void execute(IAdverseWeatherContract.View view) {
                            view.showDeclareAdverseWeatherConfirmScreen(message,
                                REQUEST_CODE_CONFIRM_ADVERSE_WEATHER);
                        }
                    });
                }
            }
        });
    }

    public void result(final int requestCode, final int resultCode) {
        // Logged before posting, so the log shows every answer, including ones the switch ignores.
        Logger.get().d(LOG_TAG, String.format(Locale.US, "result(): requestCode=%1$d, resultCode=%2$d", requestCode, resultCode));
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (requestCode){
                    default:
                        break;
                    case REQUEST_CODE_CONFIRM_ADVERSE_WEATHER:
                        // Only an OK answer creates the log entry; any other answer on the confirm
                        // screen shows nothing further and stays on the screen.
                        if(resultCode == Activity.RESULT_OK) {
                            DTDateTime now = DTUtils.toLocal(DTDateTime.now());
                            // The entry is stamped with the current time converted to local time
                            // and carries the clicked condition's id from mItemId.
                            mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLog, null,
                                0, mItemId, (short) 2, "",
                                (byte)0, (short)0, now);

                            // The last HOS results are read right after asking for a
                            // recalculation. The code does not wait for it to finish, so the
                            // values may come from the previous calculation.
                            HOSProcessor.getInstance().recalculateHosAsap();
                            HOSRulesResults results = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
                            // Defaults used when no HOS results exist: a 2-hour extension and no
                            // on-duty extension text.
                            int hour = 2;
                            boolean extendedDuty = false;
                            if(results != null) {
                                IHosRule hosRule = results.getHosRules();
                                // The rule's adverse-conditions value is cast to int, so a
                                // fractional value such as 2.5 is shown as 2 hours.
                                hour = (int) hosRule.getAdverseConditions();
                                extendedDuty = hosRule.isAdverseConditionExtendsOnDuty();
                            }
                            String message = mApplicationContext.getString(
                                R.string.hos_confirm_extension_msg_drive_time, hour);
                            // When the rule extends on-duty time as well, the on-duty sentence,
                            // using the same hour count, is appended to the drive-time sentence.
                            if(extendedDuty) {
                                message += mApplicationContext.getString(R.string.hos_confirm_extension_msg_on_duty_time, hour);
                            }
                            String finalMessage = message;
                            addViewAction(new IViewAction<IAdverseWeatherContract.View>() {
                                @Override
                                public void execute(IAdverseWeatherContract.View view) {
                                    view.showAdverseWeatherAckScreen(finalMessage,
                                        REQUEST_CODE_ACK_ADVERSE_WEATHER);
                                }
                            });
                        }
                        break;
                    case REQUEST_CODE_ACK_ADVERSE_WEATHER:
                        // Violations are only updated on OK, but the dashboard is shown after any
                        // answer on the ack screen.
                        if(resultCode == Activity.RESULT_OK) {
                            HOSViolationUtils.updateHosViolations(mHos, mDriverLog);
                        }
                        //Go back to dashBoard
                        addViewAction(new IViewAction<IAdverseWeatherContract.View>() {
                            @Override
                            public void execute(IAdverseWeatherContract.View view) {
                                view.goBackToDashBoard();
                            }
                        });
                }
            }
        });
    }

    @Override
    public void onCleared() {
        // Stops the handler started in the constructor before the base class clears.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}

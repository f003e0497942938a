/*
 * Implements the HOS screen-navigation contract by turning each request into an Intent for a
 * specific activity and launching it. Each public method picks the target activity and packs the
 * screen's inputs as extras, such as the driver flag, the oldest log date in milliseconds, screen
 * modes and parcelable lists. Every launch except the PendingIntent factory goes through the
 * private startActivity helper, which starts the screen for a result unless the request code is
 * -1. Some methods also change shared state on the LoginApplication or the container's entry
 * holder before launching, so the new screen sees it.
 */
package com.dorderix.hos.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.carrier.DriverCarrierChangeActivity;
import com.dorderix.hos.ui.driverprompt.DriverPromptForDutyStatusActivity;
import com.dorderix.hos.ui.emaillogrequest.EmailLogRequestActivity;
import com.dorderix.hos.ui.erods.ErodsFileTransferActivity;
import com.dorderix.hos.ui.erods.ErodsFileTransferHistoryActivity;
import com.dorderix.hos.ui.hosteditreview.HostEditReviewActivity;
import com.dorderix.hos.ui.logcertify.LogCertifyActivity;
import com.dorderix.hos.ui.logdayscalc.HosCalculationChangeResultActivity;
import com.dorderix.hos.ui.logdayscalc.HosMobileEditorValidationCheckActivity;
import com.dorderix.hos.ui.logeditconfirm.LogEditConfirmActivity;
import com.dorderix.hos.ui.logeditor.AddDriverLogEntrySelectionActivity;
import com.dorderix.hos.ui.logeditor.DriverLogEntryEditorActivity;
import com.dorderix.hos.ui.logeditor.LogEditorActivity;
import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.hos.ui.uvareview.UvaReviewActivity;
import com.dorderix.hos.ui.uvareviewconfirm.UvaReviewConfirmActivity;
import com.dorderix.hos.ui.vehicletrailerdistance.VehicleTrailerDistanceSelectActivity;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.OffDutyDeferralActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stateless apart from what it writes into LoginApplication and the container, so one instance can
 * serve any caller; each method builds a fresh Intent per call.
 */
public class HosUi implements IHosUi
{
    @Override
    public void showHosLogView(Context context, int requestCode, int screenMode, DTDateTime utcOldestLogDate)
    {
        // The primary-driver flag here is not a parameter: it is taken from the application's
        // checkCoDriverActive() result at the moment of the call.
        LoginApplication systemBusApplication = LoginApplication.getInstance();

        Intent intent = new Intent(context, LogViewActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", systemBusApplication.checkCoDriverActive());
        intent.putExtra("KEY_SCREEN_MODE", screenMode);
        // A null oldest date is sent as the -1L sentinel, and any other date as its getTime()
        // value, so the extra is always present as a long; for example null gives -1 and a date
        // gives its millisecond count.
        if (utcOldestLogDate == null)
        {
            intent.putExtra("KEY_OLDEST_DATE", -1L);
        }
        else
        {
            intent.putExtra("KEY_OLDEST_DATE", utcOldestLogDate.getTime());
        }

        startActivity(context, intent, requestCode);

    }

    /**
     * Opens the same LogViewActivity as showHosLogView, but the caller chooses the driver, and the
     * application's active session is switched to match.
     */
    @Override
    public void showHostEditAOBRDReview(Context context, int requestCode, boolean isPrimaryDriver, int screenMode, DTDateTime utcOldestLogDate)
    {
        Intent intent = new Intent(context, LogViewActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("KEY_SCREEN_MODE", screenMode);
        LoginApplication loginApplication = LoginApplication.getInstance();
        // The active driver session is switched before the launch, so the opened log view and
        // anything else reading the active session work on the chosen driver. This also changes
        // the session seen by code that runs after this method returns.
        loginApplication.setActiveDriverSession(loginApplication.getDriverSession(isPrimaryDriver));

        if (utcOldestLogDate == null)
        {
            intent.putExtra("KEY_OLDEST_DATE", -1L);
        }
        else
        {
            intent.putExtra("KEY_OLDEST_DATE", utcOldestLogDate.getTime());
        }

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showHostEditEldReview(Context context, int requestCode, boolean isPrimaryDriver, int entryIndexNumber)
    {
        Intent intent = new Intent(context, HostEditReviewActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // The entry index travels under the KEY_SCREEN_MODE extra key, not under a key of its own.
        intent.putExtra("KEY_SCREEN_MODE", entryIndexNumber);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showHosLogEditor(Context context, int requestCode, boolean isPrimaryDriver, DTDateTime utcOldestLogDate)
    {
        Intent intent = new Intent(context, LogEditorActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        // Same null-to-minus-one handling of the oldest date as in the other log screens.
        if (utcOldestLogDate == null)
        {
            intent.putExtra("KEY_OLDEST_DATE", -1L);
        }
        else
        {
            intent.putExtra("KEY_OLDEST_DATE", utcOldestLogDate.getTime());
        }

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showCoDriverHosLogEditor(Context context, int requestCode, boolean isPrimaryDriver, DTDateTime utcOldestLogDate)
    {
        Intent intent = new Intent(context, LogEditorActivity.class);
        // The driver flag is inverted, so the editor opens for the other driver: passing true
        // sends false, and passing false sends true.
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", !isPrimaryDriver);
        // Always marks the co-driver as having reassignment entries; the plain editor launch above
        // never sets this extra.
        intent.putExtra("KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES", true);

        if (utcOldestLogDate == null)
        {
            intent.putExtra("KEY_OLDEST_DATE", -1L);
        }
        else
        {
            intent.putExtra("KEY_OLDEST_DATE", utcOldestLogDate.getTime());
        }

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showErodsFileTransfer(Context context, int requestCode, boolean isPrimaryDriver, boolean isManualTest)
    {
        Intent intent = new Intent(context, ErodsFileTransferActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // The manual-test flag is passed through unchanged; the launch itself is the same in both
        // cases.
        intent.putExtra("KEY_IS_MANUAL_TEST", isManualTest);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showErodsFileTransferHistory(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, ErodsFileTransferHistoryActivity.class);
        // This screen's driver key carries the activity-name prefix, unlike the plain
        // KEY_IS_PRIMARY_DRIVER used by most other screens here, so it must be kept exactly as
        // written.
        intent.putExtra("ErodsFileTransferHistoryActivity.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDriverLogEmail(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, EmailLogRequestActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // The request code does double duty: it is also sent as the email action type, so the
        // screen's action is chosen by the same number the caller later gets back in its result.
        intent.putExtra("KEY_EMAIL_ACTION_TYPE", requestCode);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showHosLogViewMenu(Context context, int requestCode, List<Integer> disabledItemIds)
    {
        Intent intent = new Intent(context, HosViewItemActivity.class);
        // The list is copied into a new ArrayList because the Intent API takes ArrayList only. A
        // null list throws in the ArrayList constructor, while an empty list sends an empty array.
        intent.putIntegerArrayListExtra("com.pelrarel.ignition.HOS.View.HosViewItemActivity.DISABLED_ITEM_IDS", new ArrayList<>(disabledItemIds));

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showLogEditConfirm(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, LogEditConfirmActivity.class);
        // Uses a prefixed driver key, LogEditConfirmActivity.KEY_IS_PRIMARY_DRIVER, rather than
        // the shared plain key.
        intent.putExtra("LogEditConfirmActivity.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDriverLogEntryEditor(Context context, int requestCode, IDriverLogEntry entry, int action, boolean isPrimaryDriver)
    {
        // The entry is not put in the Intent. It is stored in the holder resolved from the
        // container and read from there, so it must be set before the launch. A second call before
        // the editor reads it overwrites the first entry.
        IDriverLogEntryHolder entryHolder = Container.getInstance().resolve(IDriverLogEntryHolder.class);
        entryHolder.setEntry(entry);

        Intent intent = new Intent(context, DriverLogEntryEditorActivity.class);
        // The action code and driver flag use editor-specific keys with the DRIVER_LOG_ENTRY
        // prefix.
        intent.putExtra("KEY_DRIVER_LOG_ENTRY_ACTION", action);
        intent.putExtra("KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showNewDriverLogEntrySelection(Context context, int requestCode)
    {
        // No extras are sent; the selection screen gets only the request code through
        // startActivity.
        Intent intent = new Intent(context, AddDriverLogEntrySelectionActivity.class);
        startActivity(context, intent, requestCode);
    }

    @Override
    public void showCancelConfirm(Context context, String title, String message, int requestCode)
    {
        // Builds a generic two-button confirm screen with Yes on the left and No on the right, no
        // home button, centred text and no alert styling. The request code is sent both as an
        // extra and as the result code.
        Intent intent = new Intent(context, ConfirmActivity.class);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", title);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_yes));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_no));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.requestCode", requestCode);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showViolationChangeList(Context context, int requestCode, List<ViolationChangeInfo> violationChangeInfos)
    {
        Intent intent = new Intent(context, HosCalculationChangeResultActivity.class);
        // The violation changes are copied into an ArrayList of parcelables, so each
        // ViolationChangeInfo is parcelled into the Intent rather than shared by reference.
        intent.putParcelableArrayListExtra("HosCalculationChangeResultActivity.EXTRA_VIOLATION_CHANGES", new ArrayList<>(violationChangeInfos));

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showValidationCheckList(Context context, int requestCode, List<ValidationCheckInfo> validationCheckInfos, boolean isInViolation)
    {
        Intent intent = new Intent(context, HosMobileEditorValidationCheckActivity.class);
        // The validation checks and the in-violation flag travel together, so the screen receives
        // both in the same launch.
        intent.putParcelableArrayListExtra("HosMobileEditorValidationCheckActivity.EXTRA_VALIDATION_CHECK", new ArrayList<>(validationCheckInfos));
        intent.putExtra("HosMobileEditorValidationCheckActivity.IS_IN_VIOLATION", isInViolation);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDriverPromptForDutyStatus(Context context, int requestCode)
    {
        ((LoginApplication) ApplicationManager.getInstance().getApplicationById(65792)).resetActiveDriver();
        // The active driver on the LoginApplication, looked up by id on the line above, is reset
        // before this prompt opens, so the prompt starts with no driver preselected from an
        // earlier session.
        Intent intent = new Intent(context, DriverPromptForDutyStatusActivity.class);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDriverPromptForDeferralAfterOffDutyTime(Context context, int requestCode)
    {
        // Launched with no extras; the deferral screen gets only the request code.
        Intent intent = new Intent(context, OffDutyDeferralActivity.class);

        startActivity(context, intent, requestCode);
    }

    @Override
    public PendingIntent getDriverPromptForDutyStatusIntent(Context context, int requestCode)
    {
        // Unlike the other methods, this one builds but does not launch the activity: the
        // PendingIntent lets another component start the duty-status prompt later.
        Intent intent = new Intent(context, DriverPromptForDutyStatusActivity.class);
        // NEW_TASK lets the activity start outside an existing activity task, and SINGLE_TOP
        // together with CLEAR_TOP reuse an instance already in the task instead of stacking a
        // second prompt.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps PendingIntents for different callers apart, and FLAG_IMMUTABLE
        // stops the holder from changing the extras or flags set here.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void showCertifyPreviousLogDays(Context context, int requestCode)
    {
        Intent intent = new Intent(context, CertifyPreviousDayLogsActivity.class);
        // Always opens certification for the primary driver, whatever driver is active.
        intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", true);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showCertifyPreviousDayLogsAfterAnEdit(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, CertifyPreviousDayLogsActivity.class);
        intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // This variant sets an extra so that today is included among the days offered for
        // certification, and the caller picks the driver.
        intent.putExtra("IBaseContract.KEY_INCLUDE_TODAY_FOR_LOGS_CERTIFICATION", true);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showHosActivity(Context context)
    {
        ((LoginApplication) ApplicationManager.getInstance().getApplicationById(65792)).resetActiveDriver();
        // After resetting the active driver on the line above, this brings the main HOS screen
        // forward. CLEAR_TOP finishes any activities above an existing HOSActivity instance in the
        // task.
        Intent intent = new Intent(context, HOSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is -1, so the helper uses a plain startActivity and no result comes
        // back.
        startActivity(context, intent, -1);
    }

    @Override
    public void showUvaReviewConfirm(Context context, int requestCode)
    {
        // No extras are sent; the review-confirm screen gets only the request code.
        Intent intent = new Intent(context, UvaReviewConfirmActivity.class);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDriverCarrierChangeScreen(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, DriverCarrierChangeActivity.class);
        // Uses the prefixed DriverCarrierChangeActivity.KEY_IS_PRIMARY_DRIVER key.
        intent.putExtra("DriverCarrierChangeActivity.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showDeferredTimeConfirmScreen(Context context, int driver1DeferredDay1, int driver1DeferredDay2, int requestCode)
    {
        // Both deferral amounts are given in seconds and are turned into display strings by the
        // same StringUtils helper before they go into the message.
        String day1Amt = StringUtils.secondsToNegativeMinutesPretty(driver1DeferredDay1);
        String day2Amt = StringUtils.secondsToNegativeMinutesPretty(driver1DeferredDay2);
        // Locale.US fixes how the format call renders its arguments whatever the device locale is;
        // the two strings fill the resource's placeholders in order, day 1 first.
        String message = String.format(Locale.US, context.getString(R.string.hos_deferred_time_from_previous_day), day1Amt, day2Amt);

        Intent intent = new Intent(context, ConfirmActivity.class);
        // Same confirm screen as showCancelConfirm, but with Confirm and No buttons and with the
        // trigger-event and manual-button extras turned on.
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.hos_can_offduty_deferral_day_2_title));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_confirm));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_no));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isTriggerEvent", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.showManualButton", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.requestCode", requestCode);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showUvaReview(Context context, int requestCode, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, UvaReviewActivity.class);
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showVehicleTrailerDistanceSelect(Context context, int requestCode, List<VehicleTrailerDistance> vehicleTrailerDistances, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, VehicleTrailerDistanceSelectActivity.class);
        intent.putParcelableArrayListExtra("KEY_VEHICLE_TRAILER_DISTANCES", new ArrayList<>(vehicleTrailerDistances));
        intent.putExtra("KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showLogViewCertify(Context context, int requestCode, boolean isPrimaryDriver, DTDateTime currentDateUtc, boolean isForceAccept)
    {
        Intent intent = new Intent(context, LogCertifyActivity.class);
        intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // A null date is sent as -1L inline, the same sentinel the log-view methods use for a
        // missing oldest date.
        intent.putExtra("KEY_CURRENT_DATE_UTC", currentDateUtc == null ? -1L : currentDateUtc.getTime());
        intent.putExtra("KEY_FORCE_ACCEPT", isForceAccept);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showLogViewDaysOutOfCycleCertify(Context context, int requestCode, boolean isPrimaryDriver, boolean isForceAccept)
    {
        // Opens the same certify activity as showLogViewCertify, but it sends the
        // days-out-of-cycle flag instead of a specific date.
        Intent intent = new Intent(context, LogCertifyActivity.class);
        intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("KEY_DAYS_OUT_OF_CYCLE", true);
        intent.putExtra("KEY_FORCE_ACCEPT", isForceAccept);

        startActivity(context, intent, requestCode);
    }

    /**
     * Utility method to start activities, passing on the calling
     * package name. Also takes requestCode -1 into account (for
     * screens that should not be activated with startActivityForResult).
     */
    private void startActivity(Context context, Intent intent, int requestCode)
    {
        // A request code of -1 means a plain launch: the context need not be an Activity and no
        // result is returned. Any other code needs an Activity context, because of the cast in the
        // else branch.
        if (requestCode == -1)
        {
            // Not OK to use startActivityForResult for this activity
            context.startActivity(intent);
        }
        else
        {
            // Casting fails with ClassCastException if a non-Activity context arrives with a
            // request code other than -1.
            Activity sourceActivity = (Activity) context;
            String callingPackageName = sourceActivity.getCallingPackage();
            // A BaseActivity supplies its own stored calling package name, which is passed on to
            // the new screen; any other activity passes the value of its getCallingPackage() call.
            intent.putExtra("CALLING_PACKAGE_NAME", sourceActivity instanceof BaseActivity ? ((BaseActivity) sourceActivity).getCallingPackageName() : callingPackageName);

            sourceActivity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public boolean isViewClassDriverPromptForDutyStatus(Class viewClass)
    {
        // Exact class equality: a subclass of the prompt activity does not match, and a null
        // argument throws a NullPointerException.
        return viewClass.equals(DriverPromptForDutyStatusActivity.class);
    }

    @Override
    public void showForceLogoutView(Context context, int requestCode, int screenMode, boolean isPrimary)
    {
        // Forced-logout flags go into a Bundle that is merged into the Intent by putExtras; the
        // screen mode is added afterwards as an ordinary extra.
        Bundle bundle = new Bundle();
        // Opens the dashboard in forced-logout mode, with the driver flag and screen mode as given
        // by the caller.
        bundle.putBoolean("IDashboardContract.KEY_IS_FORCED_LOGOUT", true);
        bundle.putBoolean("IDashboardContract. KEY_IS_PRIMARY_DRIVER", isPrimary);
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("KEY_SCREEN_MODE", screenMode);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showAllowWiFiSuggestedNetworksWarning(Context context, int requestCode)
    {
        // Shows a one-button alert with an image, back navigation turned off and the home button
        // available; the right button's text is set to an empty string.
        Intent intent = new Intent(context, ConfirmActivity.class);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.notification_wifi_hotspot_warning_title));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_ok));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", "");
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", context.getString(R.string.notification_wifi_hotspot_warning_body));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.hasImage", true);
        // The image is passed as a drawable resource id, not as bitmap data, so the confirm screen
        // loads the image itself.
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.image", R.drawable.wifi_hotspot_warning);

        startActivity(context, intent, requestCode);
    }

    @Override
    public void showYardMoveStartPrompt(Context context)
    {
    	// The start prompt passes no request code: it always uses its own fixed code, so the
    	// context must be an Activity, and back navigation stays enabled.
    	Intent intent = new Intent(context, ConfirmActivity.class);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.hos_yard_move_name));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", true);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_confirm));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_cancel));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", context.getString(R.string.body_yard_move_start_by_geofence_prompt));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", false);

    	// The fixed result code differs from the stop prompt's, so the caller can tell which
    	// yard-move prompt returned a result.
    	startActivity(context, intent, 2053);
    }

    @Override
    public void showYardMoveStopPrompt(Context context)
    {
    	// Same layout as the start prompt, with only the message and the fixed result code
    	// changed; the title resource is shared.
    	Intent intent = new Intent(context, ConfirmActivity.class);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.hos_yard_move_name));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", true);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_confirm));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_cancel));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", context.getString(R.string.body_yard_move_stop_by_geofence_prompt));
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
    	intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", false);

    	// Fixed result code for the stop prompt, kept different from the start prompt's code
    	// above.
    	startActivity(context, intent, 2054);
    }
}

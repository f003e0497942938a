package com.dorderix.hos.ui.logeditor;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.IntDef;
import androidx.loader.app.LoaderManager;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.logeditor.model.LogEditorData;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.session.Driver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * This represents the contract between the LogEditor View and Presenter.
 */
public interface ILogEditorContract
{

    //----------------
    // Used to notify fragment.
    //----------------
    interface NotifyFragment
    {
        /**
         * Disable log editor edit actions.
         */
        void disableLogEditorEditActions();

        /**
         * Show the given LogEditorData on the log view. User can use it to update the view.
         *
         * @param logEditorData - the log editor data to show
         */
        void showLogEditorData(LogEditorData logEditorData);

        /**
         * Shows review co-driver logs dialog.
         */
        void showReviewCoDriverLogsDialog();

        /**
         * Show the alert for dual driver request saving co-driver log
         *
         * @param listener - the click listener use to track user confirm selection
         */
        void showSaveCoDriverLogEditorAfterSavingDialog(DialogInterface.OnClickListener listener);

        /**
         * As a result of reassigning drives, if the reassigned event is removed from this driver, it
         * means that this driver accepted the drive. So, show a dialog to notify the user with
         * additional instructions.
         */
        void showReassignedDriveEventAcceptedDialog();

        /**
         * Set the notify fragment in centerFragmentContainer whether loading or not. Show loading if
         * isLoading = true or hide loading if isLoading = false
         *
         * @param loading - the loading state of this fragment
         */
        void setLoading(boolean loading);
    }

    //----------------
    // Used to notify fragment for graph actions.
    //----------------
    interface GraphNotifyFragment
    {
        /**
         * Shows 6 hours graph view
         */
        void showSixHoursGraph();

        /**
         * Shows full day graph view.
         */
        void showFullDayGraph();

        /**
         * Shows the previous hour graph view.
         */
        void showPreviousHourGraph();

        /**
         * Shows the next hour graph view.
         */
        void showNextHourGraph();

        /**
         * Passes on whether reassign drive time and undo UVA were selected.
         *
         * @param isSelectedReassignDrive - flag if reassign drive time was selected.
         * @param isSelectedUndoUVA - flag if undo UVA was selected.
         */
        void getLogButtonState(boolean isSelectedReassignDrive, boolean isSelectedUndoUVA);

        /**
         * Shows 12 hours graph view.
         */
        void showTwelveHoursGraph();

        /**
         * Shows 8 hours graph view.
         */
        void showEightHoursGraph();
    }

    //----------------
    // Represents a view fragment container.
    //----------------
    interface FragmentContainer<T>
    {
        /**
         * Gets the presenter linked to the active navigation fragment
         *
         * @return - the active navigation fragment presenter
         */
        T getPresenter();

        /**
         * Returns support Loader Manager.
         *
         * @return - the support loader manager
         */
        LoaderManager getSupportLoaderManager();

        /**
         * Adds the given NotifyFragment to list of notify fragments
         *
         * @param fragment - the NotifyFragment to add
         */
        void addNotifyFragment(NotifyFragment fragment);

        /**
         * Removes the given NotifyFragment to list of notify fragments.
         *
         * @param fragment - the NotifyFragment to remove
         */
        void removeNotifyFragment(NotifyFragment fragment);

        /**
         * Adds graph notify fragment to list of graph notify fragments.
         *
         * @param graphNotifyFragment - the GraphNotifyFragment to add.
         */
        void addGraphNotifyFragment(GraphNotifyFragment graphNotifyFragment);

        /**
         * Removes the graph notify fragment from the list of graph fragments.
         *
         * @param graphNotifyFragment - the GraphNotifyFragment to remove.
         */
        void removeGraphNotifyFragment(GraphNotifyFragment graphNotifyFragment);
    }

    //----------------
    // View represents the log editor view.
    //----------------
    interface View extends IBaseView, NotifyFragment, GraphNotifyFragment
    {
        /**
         * Editor actions passed to DriverLogEntryEditorActivity in KEY_DRIVER_LOG_ENTRY_ACTION.
         * The values must stay distinct, and they must match the LogEntryEditorAction IntDef
         * below.
         */
        int ACTION_ADD = 1;
        int ACTION_UPDATE = 2;
        int ACTION_REMOVE = 3;

        /**
         * Finishes the current view and sets the result code.
         * @param resultCode the result code to set.
         */
        void finishDisplay(int resultCode);

        /**
         * Finishes the current view and sets the result code and data.
         * @param resultCode the result code to set.
         * @param resultIntent the intent data to set.
         */
        void finishDisplayWithData(int resultCode, Intent resultIntent);

        /**
         * Show cancel log editor confirmation alert.
         *
         * @param requestCode - the request code the confirmation result comes back with
         */
        void showCancelConfirm(int requestCode);

        /**
         * Enable/Disable the cancel button
         *
         * @param enable - whether should enable or disable
         */
        void enableCancel(boolean enable);

        /**
         * Enable/Disable the save button
         * @param enable
         */
        void enableSave(boolean enable);

        /**
         * Shows the new driver log entry selection view.
         *
         * @param requestCode - the request code use to track data faired between presenter and view
         */
        void showNewDriverLogEntrySelection(int requestCode);

        /**
         * Shows the duty status editor edit view.
         *
         * @param requestCode - the request code use to track data fair between presenter and view
         * @param driverLogEntry - the displayed log entry
         * @param action - the log entry editor action
         */
        void showDriverLogEntryEditor(int requestCode, IDriverLogEntry driverLogEntry, @LogEntryEditorAction int action);

        /**
         * Shows calculated hos data. The user can select to apply changes or not apply.
         *
         * @param requestCode - the request code user ot track result between view and presenter
         * @param violationChangeInfos - the violation change info to show
         */
        void showViolationChangeList(int requestCode, List<ViolationChangeInfo> violationChangeInfos);

        /**
         * Shows show mobile validation check error.
         *
         * @param requestCode - the request code use to track data faired between view and presenter
         * @param validationCheckInfos - the list of validation check info to show
         * @param isInViolation - flag if the edited log is in violation
         */
        void showMobileEditorValidationCheck(int requestCode, List<ValidationCheckInfo> validationCheckInfos,
                                             boolean isInViolation);

        /**
         * Shows the hos log view menu.
         *
         * @param requestCode - the request code use to track result between view and presenter
         */
        void showHosLogViewMenu(int requestCode, List<Integer> menuTitles);

        /**
         * Shows the vehicle trailer distance select dialog.
         *
         * @param requestCode - the request code use ot track data between view and presenter
         * @param vehicleTrailerDistanceList - the vehicle trailer distances to choose from
         * @param isPrimaryDriver - flag if this is for primary or co-driver
         */
        void showVehicleTrailerDistanceSelect(int requestCode, List<VehicleTrailerDistance> vehicleTrailerDistanceList,
                                              boolean isPrimaryDriver);

        /**
         * Shows dual driver approval alert message.
         */
        void showDualDriverApprovalAlert();

        /**
         * The annotation is kept at source level only. It is used for lint checks of the action
         * arguments and has no effect at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ACTION_ADD, ACTION_UPDATE, ACTION_REMOVE})
        @interface LogEntryEditorAction
        {
        }
    }

    //----------------
    // Presenter represents the log editor presenter.
    //----------------
    interface Presenter extends IBasePresenter
    {
        /**
         * Starts the presenter, using the given loader manager for loading its data.
         */
        void start(LoaderManager loaderManager);

        /**
         * Hide not editable events.
         */
        LogEditorData hideNotEditableEvents(boolean isHideNotEditableEvents, LoaderManager loaderManager);

        /**
         * Handles a request from the view with the given requestCode and the given resultCode.
         *
         * @param requestCode - a code passed to the view use as a source request
         * @param resultCode  - the result code from the view on how to proceed
         * @param data        - the data passed from the view.
         */
        void result(int requestCode, int resultCode, Intent data);

        /**
         * User click cancel button, presenter should check if flag dirty is set or not. If it is set
         * then show alert otherwise finish.
         */
        void cancel();

        /**
         * Show a new driver log entry selection view.
         */
        void showNewDriverLogEntrySelection();

        /**
         * User click save button, presenter should check if log entry can be save or not, if it can then
         * it should save and recalculate otherwise no
         */
        void save();

        /**
         * Show duty status editor for the given driverLogEntry.
         *
         * @param driverLogEntry - the log entry to show
         */
        void showDriverLogEntryEditor(IDriverLogEntry driverLogEntry);

        /**
         * Show the alert that the entry waits for the dual driver approval.
         */
        void showDualDriverApprovalAlertMessage();

        /**
         * Gets current date UTC.
         *
         * @return - the current date UTC
         */
        DTDateTime getCurrentDateUtc();

        /**
         * Select next date from the spinner.
         */
        void selectNextDate();

        /**
         * Selects the previous date from the spinner.
         */
        void selectPreviousDate();

        /**
         * Gets the day start hour.
         *
         * @return - the day start hour.
         */
        int getDayStartHour();

        /**
         * Shows the hos log view menu.
         *
         * @param startDaySeconds the start of the shown range, in seconds of the day.
         * @param endDaySeconds   the end of the shown range, in seconds of the day.
         * @param fullDaySeconds  the length of the whole day, in seconds.
         */
        void showHosLogViewMenu(int startDaySeconds, int endDaySeconds, int fullDaySeconds);

        /**
         * Update the log view data
         */
        void updateLogViewData();

        /**
         * Show the previous hour graph view.
         */
        void previousHour();

        /**
         * Show the next hour graph view.
         */
        void nextHour();

        /**
         * Show the zoomed full day graph view.
         */
        void zoomFullDay();

        /**
         * Show the zoomed 6 hours graph view.
         */
        void zoomSixHours();

        /**
         * Show the zoomed 12 hours graph view.
         */
        void zoomTwelveHours();

        /**
         * Show the zoomed 8 hours graph view.
         */
        void zoomEightHours();

        /**
         * Get the non certified dates before edits.
         */
        void getNonCertifiedDatesBeforeEdits();

        /**
         * Used in LogView, switches the active LogView and updates fragment container elements.
         * This way menu, etc. do not have to be recreated on view changes.
         */
        void switchLogEditView();

        /**
         * Shows the log editor in remove UVA mode for the given entry.
         */
        void showLogEditorInRemoveUvaMode(IDriverLogEntry unidentifiedDriverLogEntry);

        /**
         * Returns whether the current LogEditor mode is LOG_EDIT_MODE_LOG_EDIT_SCREEN or not.
         * @return true = LOG_EDIT_MODE_LOG_EDIT_SCREEN, false = otherwise.
         */
        boolean isLogEditScreenMode();

        /**
         * Returns the current log edit mode.
         * @return int.
         */
        int getLogEditMode();

        /**
         * Deletes the duty status type log entries on co-driver reassigned events.
         * Creates a tag for these out going co-driver deletions.
         * @param listDriverLogEntriesToDelete the list of co-driver log entries to delete.
         */
        void deleteDutyStatusEntriesFromCoDriverLog(List<IDriverLogEntry> listDriverLogEntriesToDelete);

        /**
         * Disassociates vehicle from driver for all vehicle/trailer association events that are
         * currently associated with the driver.
         */
        void createDisassociationAssociationVehicleEventsForReassignedEvents();

        /**
         * Associates vehicle to driver for all vehicle/trailer disassociation events that are
         * currently disassociated with the driver.
         */
        void createAssociationDisassociationVehicleEventsForAssignedEvents();

        /**
         * Verifies the passed-in string as the co-driver password.
         * @param codriverPassword The string to match
         * @return true if the string is verified as the Codriver password; otherwise false.
         */
        boolean isCoDriverPasswordValid(String codriverPassword);

        /**
         * Give the reassigned driver segment to co driver. If no driver is currently on duty, set
         * the status to ON-DUTY. Otherwise do nothing.
         * @param existingCoDriverSegmentStartingEntry the driver log entry event.
         */
        void reassignDriverSegmentToCoDriver(IDriverLogEntry existingCoDriverSegmentStartingEntry);

        /**
         * Returns whether this is the primary driver.
         *
         * @return - true for the primary driver, false for the co-driver
         */
        boolean isPrimaryDriver();

        /**
         * Check and add home terminating DS to co driver.
         *
         * @param homeTerminalTime - the home terminal time
         */
        void checkAddTerminatingOnDutyEventForDriveReassignment(DTDateTime homeTerminalTime);

        /**
         * Sets the reassigned driver log entries.
         */
        void setReassignedDriverLogEntries(List<IDriverLogEntry> driverLogEntries);

        /**
         * Gets the co-driver.
         *
         * @return a Driver, representing the co-driver.
         */
        Driver getCoDriver();

        /**
         * Validate the edited data.
         */
        void validateEditedEntries();
    }
}

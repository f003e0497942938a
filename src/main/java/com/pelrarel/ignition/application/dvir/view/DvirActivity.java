/*
 * Builds the DVIR main menu as an option list and sends taps to inspection, repair certification,
 * summary, vehicle association or trailer hook screens. onCreate only looks up the DVIR
 * application. The list is rebuilt in onResume through initialize, so each item's availability
 * follows the current inspection settings, duty status and vehicle link every time the screen
 * comes back. Trailer hook stores a new inspection item in mSelectedInspectItem and in the DVIR
 * application, and that field later decides whether onResume shows the shipping-info prompt. That
 * prompt may first open a route-ID screen, whose result in onActivityResult leads to shipping
 * entry, which checks its own conditions again.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.util.ShippingUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.view.EnterRouteIdActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity will be the main entry activity for DVIR module, it will show
 * all the main features that can be done in the DVIR module
 */
public class DvirActivity extends BaseDvirTitleBarActivity {

    private static final String LOG_TAG = DvirActivity.class.getSimpleName();

    /**
     * Rebuilt on every initialize call; the click handler reads items from it by list position, so
     * its order must match what the adapter shows.
     */
    private List<OptionListItem> mOptionList;
    private OptionListAdapter mOptionListAdapter;
    private ListView mListView;
    private DvirApplication mDvirApplication;
    /**
     * Set in this class only by prepareShowTrailerSelector and kept across onResume calls; while
     * it is null the shipping-info prompt in onResume is skipped.
     */
    private InspectionItem mSelectedInspectItem;

    /**
     * Item ids stored in each OptionListItem; the click handler switches on these rather than on
     * position, because items are added or left out depending on settings.
     */
    private static final int OPTION_MAIN_INSPECT = 1;
    private static final int OPTION_CERTIFY_REPAIRS = 2;
    private static final int OPTION_INSPECTION_SUMMARY = 3;
    private static final int OPTION_VEHICLE_ASSOCIATION = 4;
    private static final int OPTION_TRAILER_HOOK = 5;

    public static final String KEY_TYPE = "com.XATA.Ignition.App.Driver.View.requestType";
    public static final String LAST_DEFECTS = "com.XATA.Ignition.App.Driver.View.lastDefects";

    /**
     * Request codes for screens started for result here; each must differ so onActivityResult can
     * tell the replies apart. This REQUEST_INSPECTION_TRAILER_CONFIRM is separate from the
     * constant of the same name in IInspectionContract, which has value 14.
     */
    private static final int REQUEST_CERTIFY_REPAIR = 1;
    private static final int REQUEST_INSPECTION_TRAILER_CONFIRM = 5;
    private static final int REQUEST_RETRIEVE_TRIP_BY_ROUTEID = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        // 65537 is the DVIR application id
        mDvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        // onResume and the click handlers use mDvirApplication without a null check, so the
        // activity is closed here when the DVIR application cannot be found.
        if(mDvirApplication == null){
            Logger.get().w(LOG_TAG, "onCreate() - Invalid state. DVIR application is not available.");
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initialize runs before the checks below so the option list reflects state as it is on
        // return, for example after an inspection or a duty status change.
        initialize();
        // If trailer is allowed to pretrip after tractor is done, will reset inspectTrailerAfterTractor to false.
        if (Config.getInstance().getDvirModule().isAllowPreTripTrailerAfterPreTripTractor()) {
        	if (mDvirApplication.inspectTrailerAfterTractor()) {
        		mDvirApplication.setInspectTrailerAfterTractor(false);
        	}
        }
        
        // special logic to prompt for shipping info
        if (mDvirApplication.isNeedPromptShippingInfo()
                && mSelectedInspectItem != null && !mSelectedInspectItem.isTractor()) {
            // The flag is cleared before any screen opens, so the prompt is shown at most once per
            // request even when onResume runs again after the child screen closes.
            mDvirApplication.setNeedPromptShippingInfo(false);
            // 69649 is the trip application id
            TripApplication tripApp = (TripApplication)ApplicationManager.getInstance()
                                                                         .getApplicationById(ApplicationID.APP_ID_TRIP);
            boolean isTripAppEnabled = Config.getInstance().getSettingModule().isTripAppEnabled();
            // Entered when the trip app is off, or when it is on, loaded and has no accepted or
            // active route. Inside, trip on already implies tripApp is non-null, so the inner call
            // is reached only with a loaded trip app; trip on opens the route-ID screen first,
            // trip off opens shipping entry directly.
            if (!isTripAppEnabled
                || isTripAppEnabled && tripApp != null
                                    && !tripApp.hasAcceptedOrActiveRoute()) {
                if (isTripAppEnabled && !tripApp.hasAcceptedOrActiveRoute())
                    startEnterRouteIdDialog();
                else
                    showShippingInfoEntryScreen();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from certify repairs closes the menu; a cancel leaves it open.
        if (requestCode == REQUEST_CERTIFY_REPAIR
            && resultCode == RESULT_OK) {
            // finish DVIR when certified repair quit from DVIR
            finish();
        }
        else if (requestCode == REQUEST_INSPECTION_TRAILER_CONFIRM
                && resultCode == RESULT_OK) {
            // An OK on the trailer confirm request restarts the trailer hook flow with a fresh
            // inspection item.
            prepareShowTrailerSelector();
        }
        else if (requestCode == REQUEST_RETRIEVE_TRIP_BY_ROUTEID) {
            // Any result from the route-ID screen, cancel included, leads here;
            // showShippingInfoEntryScreen rechecks records and routes, so if a route was accepted
            // meanwhile nothing opens.
            showShippingInfoEntryScreen();
        }
    }

    private void initialize() {
        String title = getString(R.string.dvir_title_name);
        
        DvirModule dvirModule = Config.getInstance().getDvirModule();
        // isTractor stays true only when all four inspection programs are off. Example: vehicle
        // pre-trip 0, vehicle post-trip 0 and both trailer flags false give true, the vehicle
        // title, and a list without Main Inspect and Inspection Summary.
        boolean isTractor = true;
        if (dvirModule.getVehiclePreTripInspection() != 0
            || dvirModule.getVehiclePostTripInspection() != 0
            || dvirModule.isTrailerPreTripInspectionOn()
            || dvirModule.isTrailerPostTripInspectionOn()) {
            isTractor = false;
        }
        else {
            title = getString(R.string.vehicle_dvirtitle_name);
        }
        initTitleBar(true, title, null);
        // A new list is made on each call, so options from an earlier resume never pile up.
        mOptionList = new ArrayList<OptionListItem>();
        // Main Inspect
        OptionListItem itemMainInspect = new OptionListItem(OPTION_MAIN_INSPECT, getString(R.string.dvir_main_menu_inspection));
        //enable/disable options based on current DLD status
        if (!isOnDuty()) {
            // Only the text colour changes here; unlike the other items, no not-available reason
            // text is attached.
            itemMainInspect.setForeColor(ContextCompat.getColor(this, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
        }
        //only when an inspection program is enabled
        if (!isTractor) {
            mOptionList.add(itemMainInspect);
        }
        // Certify Repairs is added in every configuration.
        mOptionList.add(new OptionListItem(OPTION_CERTIFY_REPAIRS, getString(R.string.dvir_main_menu_certify_repairs)));
        // Inspection Summary
        OptionListItem itemInspectionSummary = new OptionListItem(OPTION_INSPECTION_SUMMARY, getString(R.string.dvir_main_menu_summary));
        //only when an inspection program is enabled
        if (!isTractor) {
            mOptionList.add(itemInspectionSummary);
        }
        boolean isNeedTractorPost = dvirModule.getVehiclePostTripInspection() != 0;
        // Vehicle Association
        OptionListItem itemVehicleAssign = new OptionListItem(OPTION_VEHICLE_ASSOCIATION, getString(R.string.vehicle_title_name));
        // The order of checks matters. Pending inspections without a vehicle pre-trip program only
        // grey the item. Otherwise, being between pre and post trip with a post-trip program
        // blocks it. Drive and sleeper are checked only when neither of these holds.
        if (InspectionState.getInstance().hasPendingInspections() && dvirModule.getVehiclePreTripInspection() == 0) {
            //only disable when pre inspection is not needed
            itemVehicleAssign.setForeColor(ContextCompat.getColor(this, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
        }
        else if (InspectionState.getInstance().isBetweenPrePost() && isNeedTractorPost) {
            //the following are checks for disabling post tractor inspection when in between states.
            itemVehicleAssign.setNotAvailable(title, String.format("%1$s\n%2$s%3$s\n",
                    getString(R.string.dvir_option_list_not_available),
                    getString(R.string.dvir_option_list_reason),
                    getString(R.string.vehicle_option_list_must_not_be_in_between_pre_post_inspection)));
        }
        else {
            // The reason text is the not-available line, then the reason label followed directly
            // by the reason, then a trailing newline. Drive and sleeper read the same current
            // status, so at most one of the two applies.
            if (isOnDrive()) {
                itemVehicleAssign.setNotAvailable(title, String.format("%1$s\n%2$s%3$s\n",
                        getString(R.string.dvir_option_list_not_available),
                        getString(R.string.dvir_option_list_reason),
                        getString(R.string.dvir_option_list_must_not_be_in_drive)));
            }
            if (isOnSleeper()) {
                itemVehicleAssign.setNotAvailable(title, String.format("%1$s\n%2$s%3$s\n",
                        getString(R.string.dvir_option_list_not_available),
                        getString(R.string.dvir_option_list_reason),
                        getString(R.string.dvir_option_list_must_not_be_in_sleeper_berth)));
            }
        }
        //only when the vehicle is not associated to the device
        if (!VehicleApplication.getLinkedObc().isAssociatedToDevice()) {
            // The item is built and its state set even when it is left out, which happens whenever
            // the linked OBC is already associated to the device.
            mOptionList.add(itemVehicleAssign);
        }
        //only when trailer pre-trip inspection is not enabled
        if (!dvirModule.isTrailerPreTripInspectionOn()) {
            // Trailer Hook Option
            OptionListItem itemTrailerHook = new OptionListItem(OPTION_TRAILER_HOOK, getString(R.string.dvir_hook_trailer));
            // The on-duty reason is set first; the checks below may call setNotAvailable again
            // with empty texts.
            if (!isOnDuty()) {
                itemTrailerHook.setNotAvailable(title, String.format("%1$s\n%2$s%3$s\n",
                        getString(R.string.dvir_option_list_not_available),
                        getString(R.string.dvir_option_list_reason),
                        getString(R.string.dvir_option_list_must_be_on_duty)));
            }
            // Blocks hook when no driver is linked to the vehicle and there is no vehicle pre-trip
            // program, or when such a program exists but its pre inspection is not done. The click
            // handler shows a reason dialog only for a non-empty title or message, so these empty
            // texts produce none.
            if (!VehicleApplication.getLinkedObc().isAssociatedToDriver() && dvirModule.getVehiclePreTripInspection() == 0) {
                //only disable when vehicle inspection is disabled.
                itemTrailerHook.setNotAvailable("", "");
            }
            else {
                if (dvirModule.getVehiclePreTripInspection() != 0 && !InspectionState.getInstance().isPreInspectionDone()) {
                    //only disable when pre inspection is not done.
                    itemTrailerHook.setNotAvailable("", "");
                }
            }
            mOptionList.add(itemTrailerHook);
        }
        // The adapter is given mOptionList itself, so click positions index the same list that was
        // built above.
        mOptionListAdapter = new OptionListAdapter(this,  R.layout.common_option_list_item, android.R.id.text1, mOptionList);
        mListView = (ListView)this.findViewById(R.id.list);
        mListView.setAdapter(mOptionListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position beyond the list returns without any action.
                if(position >= mOptionList.size()){
                    return;
                }
                int actionId = mOptionList.get(position).getItemId();
                // Available items are dispatched by item id; unavailable ones show their stored
                // reason on a confirm screen.
                if (mOptionList.get(position).isAvailable()) {
                switch (actionId) {
                    case OPTION_MAIN_INSPECT: {
                            showInspectScreen();
                            break;
                        }
                        case OPTION_CERTIFY_REPAIRS: {
                            showCertifyRepairType();
                            break;
                        }
                        case OPTION_INSPECTION_SUMMARY: {
                            showInspectionSummary();
                            break;
                        }
                        case OPTION_VEHICLE_ASSOCIATION: {
                            showVehicleAssociation();
                            break;
                        }
                        case OPTION_TRAILER_HOOK: {
                            prepareShowTrailerSelector();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } 
                else {
                    String reasonTitle = mOptionList.get(position).getNotAvailableReasonTitle();
                    String reasonContent = mOptionList.get(position).getNotAvailableReasonMessage();
                    if (!StringUtils.isEmpty(reasonTitle) || !StringUtils.isEmpty(reasonContent)) {
                        startConfirmActivityCannotGoBack(true, 
                                     		             reasonTitle, 
                	                                     null, 
                        		                         true,
                        		                         reasonContent,
                        		                         null, null, -1);
                    }
                }
            }
        });
    }

    private void showInspectScreen() {
        // Passes the DVIR application's own id as the app id for the inspection screen.
        mDvirApplication.startInspectionScreen(this, mDvirApplication.getAppId());
    }

    private void showInspectionSummary() {
        startActivity(new Intent(this, InspectSummaryActivity.class));
    }

    private void showVehicleAssociation() {
        startActivity(new Intent(this, VehicleActivity.class));
    }

    private void showCertifyRepairType(){
            // Started for result so that an OK reply closes this menu in onActivityResult.
            startActivityForResult(new Intent(this, CertifyRepairActivity.class), REQUEST_CERTIFY_REPAIR);
    }
    
     private void prepareShowTrailerSelector() {
        // in this mode, inspection item is trailer pre
        mSelectedInspectItem = new InspectionItem(1,
                                                  false,
                                                  "",
                                                  "",
                                                  null,
                                                  4);
        // The item is handed to the DVIR application before any location data is set on it below.
        mDvirApplication.setSelectedInspectItem(mSelectedInspectItem);
        // when the ObcGpsLocation is invalid, try to get mobile gps cache for the mSelectedInspectItem.
        if (mDvirApplication.isObcGpsLocationInvalid()) {
            // Runs only when the OBC GPS location is invalid; a cached mobile fix is used only if
            // it is still valid at the current time.
            if (MobileGPSRequestManager.getInstance().isGpsLocationValid(DTDateTime.now())) {
                mSelectedInspectItem.setHasCachedMobileGpsLocation(true);
                mSelectedInspectItem.setGpsLocationForInspection(MobileGPSRequestManager.getInstance().getCachedGpsLocation());
            }
            // if the vehicle report is within valid odometer range, then auto fill mobile gps location with the vehicle one.
            if (mSelectedInspectItem.isPreInspection()) {
               // Runs after the mobile cache step, so when a matching vehicle pre-trip report is
               // found, the auto-fill of the trailer location comes last.
               IFormMessage vehicleReport = mDvirApplication.getPreTripVehicleReportInValidOdometerRange();
               if (vehicleReport != null) {
                   mDvirApplication.autoFillPreTripTrailerLocation(vehicleReport);
               }
            }
        }
        // Opens the hook screen whether or not any location was found.
        startHookTrailerScreen();
    }

    private void startHookTrailerScreen() {
        // The start time is recorded at the moment the hook flow begins, before the screen opens.
        InspectionState.getInstance().setLastInspectionStart(DTDateTime.now());
        Intent confirm = new Intent(this, InspectionActivity.class);
        confirm.putExtra(IInspectionContract.KEY_APP_ID, mDvirApplication.getAppId());
        // The mode extra uses a literal key, so it must match the key the inspection screen reads;
        // INSPECTION_ITEMS_MODE_HOOK_TRAILER is 1.
        confirm.putExtra("com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEMS_MODE",
                IInspectionContract.INSPECTION_ITEMS_MODE_HOOK_TRAILER);
        startActivity(confirm);
    }

    // duty status 3 is on duty
    private boolean isOnDuty() {
        // Both the session's selected duty status and the driver log's current status must be on
        // duty; mDriverLogManager is inherited from the base activity.
        return LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus() == 3
                && mDriverLogManager.getDriverLog().getCurrentDutyStatus() == 3;
    }

    // duty status 2 is driving
    private boolean isOnDrive() {
        return mDriverLogManager.getDriverLog().getCurrentDutyStatus() == 2;
    }

    // duty status 1 is sleeper berth
    private boolean isOnSleeper() {
        return mDriverLogManager.getDriverLog().getCurrentDutyStatus() == 1;
    }

    private void startEnterRouteIdDialog() {
        Intent intent = new Intent(this, EnterRouteIdActivity.class);
        // Both flags are passed as false. The screen is started for result so that its return
        // leads to shipping entry in onActivityResult.
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.IS_START_TRIP_ACTIVITY", false);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.CAN_BACK_INTENT_KEY", false);
        startActivityForResult(intent, REQUEST_RETRIEVE_TRIP_BY_ROUTEID);
    }
    
    private void showShippingInfoEntryScreen() {
        TripApplication tripApp = (TripApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP);
        boolean isTripAppEnabled = Config.getInstance().getSettingModule().isTripAppEnabled();
        // Opens shipping entry only when no shipping records exist and the trip app is either off,
        // or on, loaded and without an accepted or active route. Example: trip on with tripApp
        // null makes both parts false, so nothing opens.
        if (!ShippingList.getInstance().hasShippingInfoRecords()
            && (!isTripAppEnabled || isTripAppEnabled && tripApp != null && !tripApp.hasAcceptedOrActiveRoute())) {
            startActivity(ShippingUtils.getShippingActivityIntent(this, false, false));
        }
    }
}

/*
 * Lets an on-duty driver pick a vehicle or a trailer and fetch its last inspection, then sends any
 * defects found to the repair selection screen. Tapping the vehicle option starts a vehicle scan,
 * which stores a scanned address. Tapping the trailer option starts the trailer selector, which
 * stores the chosen trailer. Either result is kept in the shared DvirApplication, together with
 * the repair vehicle type set at tap time, and then triggers retrieveInspection. A background
 * RetrieveInspectionWorker reports back through processFeedback, which closes the wait screen and
 * hands the result to showDefect. That step either opens SelectRepairActivity, whose OK or
 * first-user result closes this screen with the same code, or shows a notice and keeps the list
 * open.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.http.collector.SyncLastInspectionMessage;
import com.pelrarel.ignition.worker.RetrieveInspectionWorker;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CertifyRepairActivity extends BaseDvirTitleBarActivity implements IFeedbackSink
{
    //-----------------------------------------------------------------------------------------------
    // Private static constants
    //-----------------------------------------------------------------------------------------------
    private static final int NO_INSPECTION = 1;
    private static final int NO_DEFECTS = 2;

    //-----------------------------------------------------------------------------------------------
    // Public static constants
    //-----------------------------------------------------------------------------------------------
    public static final int VEHICLE_TYPE_VEHICLE = 1;
    public static final int VEHICLE_TYPE_GENERAL_TRAILER = 2;
    public static final int VEHICLE_TYPE_CHASSIS = 3;

    /**
     * Request codes for the child screens; onActivityResult tells the flows apart only by these
     * values.
     */
    private static final int REQUEST_MUST_BE_ON_DUTY = 1;
    private static final int REQUEST_SCAN_TRACTOR = 2;
    private static final int REQUEST_SELECT_REPAIR = 3;
    private static final int REQUEST_TRAILER_SELECTOR = 4;

    /**
     * Created once when the class loads, and used both to open the wait screen and, in
     * processFeedback, to close that same screen.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * Both list items carry this same id, so the click handler tells them apart by label text.
     * retrieveInspection also compares the repair vehicle type against this value.
     */
    private static final int OPTION_CERTIFY_REPAIR = 1;

    /**
     * Set only in initialize, which runs only on the on-duty path, so the methods that read it
     * rely on that path having run.
     */
    private DvirApplication mDvirApplication;
    private List<OptionListItem> mOptionList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Certifying repairs is only available while on duty
        if (LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus() == 3)
        {
            setContentView(R.layout.common_option_list);
            initialize();
        }
        else
        {
            // The off-duty branch sets no content view. The screen only shows the confirm dialog,
            // and when the dialog returns, onActivityResult closes this activity.
            String dialogMessage = String.format("%1$s\n%2$s%3$s\n",
                                    getString(R.string.dvir_option_list_not_available),
                                    getString(R.string.dvir_option_list_reason),
                                    getString(R.string.dvir_option_list_must_be_on_duty));

            startConfirmActivityCannotGoBack((true),
                                    getString(R.string.dvir_main_menu_certify_repairs),
                                    null,
                                    (true),
                                    dialogMessage,
                                    null,
                                    null,
                                    REQUEST_MUST_BE_ON_DUTY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MUST_BE_ON_DUTY)
        {
            // Any result from the not-available dialog, including a cancel, closes this screen
            // with RESULT_FIRST_USER.
            close(RESULT_FIRST_USER);
        }
        else if (requestCode == REQUEST_SCAN_TRACTOR)
        {
            if (resultCode == RESULT_OK)
            {
                // The scanned address must be stored before retrieveInspection runs, because that
                // method reads it back from DvirApplication rather than taking it as a parameter.
                mDvirApplication.setRepairVehicleAddr(data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS"));

                retrieveInspection();
            }
        }
        else if (requestCode == REQUEST_TRAILER_SELECTOR)
        {
            if (resultCode == RESULT_OK)
            {
                ITrailer selectedTrailer = (ITrailer)data.getParcelableExtra("InspectionTrailerSelectorActivity.KEY_SELECTED_TRAILER");
                // If the selector returns OK without a trailer, nothing is stored or fetched and
                // the option list stays as it was.
                if (selectedTrailer != null)
                {
                    mDvirApplication.setRepairTrailer(selectedTrailer);
                    retrieveInspection();
                }
            }
        }
        else if (requestCode == REQUEST_SELECT_REPAIR)
        {
            // Any other result from SelectRepairActivity, such as a cancel, leaves this list open
            // so another vehicle or trailer can be chosen.
            if (resultCode == RESULT_OK)
            {
                close(RESULT_OK);
            }
            else if (resultCode == RESULT_FIRST_USER)
            {
                close(RESULT_FIRST_USER);
            }
        }
    }

    @Override
    public int processFeedback(int eventId, String tag, boolean success, Object extendedData)
    {
        // The wait screen is closed for every feedback event, even ones that are not the
        // inspection reply, before the event is filtered.
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);

        // Only event 6 with tag "req_prev_insp" is acted on; all other events are ignored, and the
        // method always returns 0.
        if (eventId == 6)
        {
            if (tag.equals("req_prev_insp"))
            {
                showDefect(success, extendedData);
            }
        }

        return 0;
    }

    //-----------------------------------------------------------------------------------------------
    // Private functions
    //-----------------------------------------------------------------------------------------------
    private void initialize()
    {
        // The DVIR application object holds the repair selection (type, address, trailer) that is
        // shared across the scan, selector and retrieval steps.
        mDvirApplication = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);

        initTitleBar(true, getString(R.string.dvir_certify_repair_title_certify_repairs), null);

        mOptionList = new ArrayList<OptionListItem>();

        OptionListItem item = new OptionListItem(OPTION_CERTIFY_REPAIR, getString(R.string.inspection_upper_case_vehicle));
        mOptionList.add(item);

        OptionListItem item2 = new OptionListItem(OPTION_CERTIFY_REPAIR, getString(R.string.inspection_upper_case_trailer));
        mOptionList.add(item2);

        OptionListAdapter optionListAdapter = new OptionListAdapter(this, R.layout.common_option_list_item, android.R.id.text1, mOptionList);
        ListView optionListView = (ListView)findViewById(R.id.list);
        optionListView.setAdapter(optionListAdapter);
        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int selectedItemIndex, long itemId)
            {
                // Positions past the end of the list, such as any extra rows the ListView may add,
                // are ignored instead of indexing out of range.
                if (selectedItemIndex >= mOptionList.size())
                {
                    return;
                }

                String label = mOptionList.get(selectedItemIndex).getLabel();

                // The label is compared with the same resource strings used to build the items, so
                // renaming either string must keep the two in step.
                if (label.equals(getString(R.string.inspection_upper_case_vehicle)))
                {
                    mDvirApplication.setRepairVehicleType(VEHICLE_TYPE_VEHICLE);
                    VehicleApplication.startVehicleScan(CertifyRepairActivity.this, REQUEST_SCAN_TRACTOR, 1);
                }
                else if (label.equals(getString(R.string.inspection_upper_case_trailer)))
                {
                    mDvirApplication.setRepairVehicleType(VEHICLE_TYPE_GENERAL_TRAILER);
                    //the trailer Addr is blank here and it's ok
                    showTrailerSelector();
                }
            }
        });
    }

    /**
     * Sets the result returned to the caller and finishes this screen in one step.
     */
    private void close(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    private void retrieveInspection()
    {
        // Type 1 (the vehicle choice) sends the scanned address with no trailer. Any other type
        // sends an empty address plus the selected trailer.
        if (mDvirApplication.getRepairVehicleType() == OPTION_CERTIFY_REPAIR)
        {
            retrieveLastInspection(mDvirApplication.getRepairVehicleAddr(), null);
        }
        else
        {
            retrieveLastInspection("", mDvirApplication.getRepairTrailer());
        }
    }

    private void retrieveLastInspection(String vehicleAddress, ITrailer trailer)
    {
        // The wait screen is shown before the worker starts, so a quick reply to processFeedback
        // always finds a screen to close.
        showWaitScreen(getString(R.string.inspection_hos_retrieve_inspection_msg), WAIT_SCREEN_VIEW_ID);

        RetrieveInspectionWorker worker = new RetrieveInspectionWorker(CertifyRepairActivity.this, vehicleAddress, trailer);
        // Runs on the shared thread pool so this fetch can run alongside other AsyncTasks instead
        // of waiting in the serial queue.
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showDefect(boolean success, Object extendedData)
    {
        // On failure the extended data is ignored, and the case is treated as having no
        // inspection, which leads to the no-inspection notice.
        SyncLastInspectionMessage inspection = success ? (SyncLastInspectionMessage)extendedData : null;
        // A defect's id is the place of its checked field in the last inspection's data.
        ArrayList<Integer> defectIdList = new ArrayList<Integer>();
        List<IFormFieldData> fieldDataList = (inspection == null) ? new ArrayList<IFormFieldData>() : inspection.getBody().getFieldDataList();
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        // For example, with five fields where fields 1 and 3 are checked, the list is [1, 3] and
        // SelectRepairActivity is started with it.
        for (int i = 0; i < fieldDataList.size(); i++)
        {
            if (messaging.isFormDefectFieldValueChecked(fieldDataList.get(i)))
            {
                defectIdList.add(i);
            }
        }

        if (!defectIdList.isEmpty())
        {
            Intent selectIntent = new Intent(this, SelectRepairActivity.class);
            selectIntent.putIntegerArrayListExtra(SelectRepairActivity.KEY_DEFECT_ID_LIST, defectIdList);
            startActivityForResult(selectIntent, REQUEST_SELECT_REPAIR);
        }
        else
        {
            // Request code 0 is not handled, so after the notice the list stays open for another
            // vehicle or trailer.
            startConfirmActivityCannotGoBack((true),
                                    getString(R.string.dvir_certify_repair_title_certify_repairs),
                                    null,
                                    (true),
                                    getConfirmMessage((inspection == null) ? NO_INSPECTION : NO_DEFECTS),
                                    null,
                                    null,
                                    0);
        }
    }

    private String getConfirmMessage(int type)
    {
        // The message is the resource text followed by the display name. A failed fetch gives the
        // no-inspection text; a fetch with no checked fields gives the no-defects text.
        if (type == NO_INSPECTION)
        {
            return getString(R.string.dvir_certify_repair_no_inspection_msg) + getVehicleDisplayName();
        }
        else
        {
            return getString(R.string.dvir_certify_repair_no_defects_msg) + getVehicleDisplayName();
        }
    }

    private String getVehicleDisplayName()
    {
        // For example, for a trailer named T12 this gives the trailer label followed by " [T12].".
        return getVehicleTypeName() + " [" + getVehicleName() + "].";
    }

    private String getVehicleTypeName()
    {
        // Chassis also uses the trailer label, and any type not listed falls back to the vehicle
        // label.
        switch (mDvirApplication.getRepairVehicleType())
        {
            case VEHICLE_TYPE_VEHICLE:
                return getString(R.string.inspection_upper_case_vehicle);
            case VEHICLE_TYPE_GENERAL_TRAILER:
                return getString(R.string.inspection_upper_case_trailer);
            case VEHICLE_TYPE_CHASSIS:
                return getString(R.string.inspection_upper_case_trailer);
            default:
                return getString(R.string.inspection_upper_case_vehicle);
        }
    }

    private String getVehicleName()
    {
        String vehicleName;

        // Only the vehicle type looks up a tractor name, and it falls back to the vehicle label
        // when the name is empty. Every other type uses the trailer's name, or the trailer label
        // when no trailer is stored.
        if (mDvirApplication.getRepairVehicleType() == VEHICLE_TYPE_VEHICLE)
        {
            vehicleName = Fleet.getInstance().getTractorName(mDvirApplication.getRepairVehicleAddr());
            if (StringUtils.isEmpty(vehicleName))
            {
                vehicleName = getString(R.string.inspection_upper_case_vehicle);
            }
        }
        else
        {
            ITrailer trailer = mDvirApplication.getRepairTrailer();
            if (trailer != null)
            {
                vehicleName = trailer.getName();
            }
            else
            {
                vehicleName = getString(R.string.inspection_upper_case_trailer);
            }
        }

        return vehicleName;
    }

    private void showTrailerSelector()
    {
        Intent selectorIntent = new Intent(this, InspectionTrailerSelectorActivity.class);
        // The selector is opened in mode 2 under the chassis-selected-mode key; its OK result is
        // read back under the selected-trailer key in onActivityResult.
        selectorIntent.putExtra("InspectionTrailerSelectorActivity.KEY_CHASSIS_SELECTED_MODE", 2);
        startActivityForResult(selectorIntent, REQUEST_TRAILER_SELECTOR);
    }
}

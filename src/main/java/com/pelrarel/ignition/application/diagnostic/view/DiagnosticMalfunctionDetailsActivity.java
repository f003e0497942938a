package com.pelrarel.ignition.application.diagnostic.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionState;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the details about all set Diagnostic and Malfunctions.  This includes all component and engine diagnostic 
 * and malfunctions.
 *
 */
public class DiagnosticMalfunctionDetailsActivity extends TitleBarActivity
{   
    /**
     * Access to the list view to display the details of all diagnostic/malfunctions.
     */
    private ListView mListView;

    /**
     * Defaults to true, so the home button and menu stay available unless the starting intent sets
     * HOME_BUTTON_AVAILABLE to false.
     */
    private boolean mAllowExit = true;
    
    /* (non-Javadoc)
     * @see com.pelrarel.ignition.application.view.TitleBarActivity
     *          #onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.diagnostic_malfunction_details_layout);
        
        //Title the activity and supply button access.
        mAllowExit = this.getIntent().getBooleanExtra("HOME_BUTTON_AVAILABLE", mAllowExit);
        
        initTitleBar(mAllowExit, getString(R.string.diagnostic_malfunction_details_title), null);
        
        //Set our display
        mListView = (ListView) findViewById(R.id.diagnostic_malfunction_list_view);
        
        // The list view must be found before this call, since refreshDisplay sets its adapter.
        refreshDisplay();
        
        //Set our button actions
        Button okButton = (Button) findViewById(R.id.diagnostic_malfunction_details_ok_button);
        
        okButton.setOnClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            {
                //Simply close this activity.
                DiagnosticMalfunctionDetailsActivity.this.finish();
            }
        });
    }
    
    /* (non-Javadoc)
     * @see com.pelrarel.ignition.application.view.TitleBarActivity
     *          #onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        // Returning false shows no options menu, so the refresh menu item is only reachable when
        // exit is allowed.
        if (mAllowExit)
        {
            return super.onCreateOptionsMenu(menu);
        }
        else
        {
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelrarel.ignition.application.view.TitleBarActivity
     *          #onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        if (item.getItemId() == R.id.menu_diagnostic_malfunction_indicator) 
        {
            refreshDisplay();
            
            return true;
        } 
        else 
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Normally triggered from the menu to force a display refresh.
     */
    private void refreshDisplay()
    {
        // A new adapter is built on every refresh so the list shows the states as they are at the
        // time of the call.
        mListView.setAdapter(new ArrayAdapter<String>(
                this, 
                R.layout.simple_list_view,
                R.id.simple_list_text_view, 
                getDiagnosticMalfunctionDescriptions()));
    }
 
    /**
     * Generates a list of all active diagnostic and malfunction descriptions.
     * @return A list of all active diagnostic and malfunction descriptions.
     */
    private List<String> getDiagnosticMalfunctionDescriptions() 
    {
        List<String> descriptionList = new ArrayList<String>();
        
        // When the monitor has no state yet, an empty list is shown.
        ISystemDiagnosticMalfunctionState systemState = 
            DiagnosticMalfunctionMonitorThread.getInstance().getSystemDiagnosticMalfunctionState();
        
        if (systemState != null)
        {
            //Populate the description list with active (status 1) diagnostic/malfunctions.            
            IDiagnosticMalfunctionState state = systemState.getPowerComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.power_malfunction_description, state));
            }
            // Malfunctions are listed first, then diagnostics, in the fixed order below.
            state = systemState.getEngineSyncComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.engine_malfunction_description, state));
            }
            // Shares the engine malfunction text with the previous entry, so both can appear with
            // the same wording and differ only by time.
            state = systemState.getEngineSyncFromPowerComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.engine_malfunction_description, state));
            }
            state = systemState.getTimingComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.timing_malfunction_description, state));
            }
            state = systemState.getPositionComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.position_malfunction_description, state));
            }
            state = systemState.getDataRecordingComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.data_recording_malfunction_description, state));
            }
            state = systemState.getDataTransferComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.data_transfer_malfunction_description, state));
            }
            state = systemState.getOtherComplianceMalfState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.other_malfunction_description, state));
            }
            state = systemState.getPowerComplianceDiagState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.power_diagnostic_description, state));
            }
            state = systemState.getEngineSyncComplianceDiagState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.engine_diagnostic_description, state));
            }
            state = systemState.getDataTransferComplianceDiagState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.data_transfer_diagnostic_description, state));
            }
            state = systemState.getUvaComplianceDiagState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.unidentified_diagnostic_description, state));
            }
            state = systemState.getMissingDataDiagState();
            if (state.getStatus() == 1)
            {
                descriptionList.add(getDescription(R.string.missing_data_diagnostic_description, state));
            }
        }
        
        return descriptionList;
    }
    
    /**
     * Creates the string description of a diagnostic or malfunction state.
     * @param stringResID The description resource ID for the given state.
     * @param state The given state to generate the string description.
     * @return The string description of a diagnostic or malfunction state.
     */
    private String getDescription(int stringResID, IDiagnosticMalfunctionState state)
    {
        //Format timestamp into MM/dd/yyyy hh:mm:ss AP (A = AM, P = PM)
        String timeStr = DTUtils.toLocal(state.getEventTime()).toString("MM/dd/yyyy hh:mm:ss ap");
        
        // The detail string takes the description as its first argument and the time as its
        // second.
        return getString(R.string.diagnostic_malfunction_detail_with_time, getString(stringResID), timeStr);
    }
}

/*
 * Shows the final repair-certification summary before a partial repair is recorded. It reads the
 * vehicle type, the approver and either the tractor address or the trailer from the shared
 * DvirApplication, and the count of unrepaired defects from the launching intent. From these it
 * fills in the statement, type, vehicle name and condition rows. Confirm has the DvirApplication
 * create the certify-repair event and finishes with RESULT_OK. Cancel finishes with
 * RESULT_FIRST_USER, which SelectRepairActivity passes on. The repair fields must already be set
 * on the DvirApplication, because initialize reads them once.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.common.contract.inspect.ITrailer;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.xrsmainlibs.R;

public class RepairConfirmActivity extends BaseDvirTitleBarActivity 
{
    /**
     * Shared DVIR application from ApplicationManager; it both supplies the repair data and
     * records the event on confirm.
     */
    private DvirApplication mDvirApplication;
    
    private String mVehicleName;
    private String mApprover;
    
    private int mVehicleType;
    /**
     * Defects left unrepaired, read from SelectRepairActivity.KEY_DEFECT_COUNT; it defaults to 0
     * when the extra is absent, which shows the satisfactory condition.
     */
    private int mDefectCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvir_inspection_confirm);
        // Must follow setContentView, since initialize looks up views in this layout.
        initialize();
    }
    
    private void initialize()
    {
        initTitleBar(true, getString(R.string.dvir_certify_repair_title_repair_certification), null);
        
        mDvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);       
        Intent intent = getIntent();
        
        // Read before getVehicleName, which branches on the type.
        mVehicleType = mDvirApplication.getRepairVehicleType();
        mDefectCount = intent.getIntExtra(SelectRepairActivity.KEY_DEFECT_COUNT, 0);
        mApprover = mDvirApplication.getRepairedBy();
        mVehicleName = getVehicleName();
        
        TextView certifyStatement = (TextView) findViewById(R.id.certify_text);
        TextView typeLabel = (TextView)findViewById(R.id.type);
        TextView typeValue = (TextView)findViewById(R.id.type_value);
        TextView conditionLabel = (TextView)findViewById(R.id.condition);
        TextView conditionValue = (TextView)findViewById(R.id.condition_value);
        
        certifyStatement.setText(getString(R.string.dvir_certify_repair_repair_certification_msg, mApprover));
        
        // 1 = vehicle, 2 = trailer, 3 = chassis
        if(mVehicleType == 1)
        {
            typeLabel.setText(getString(R.string.inspection_driv_certification_vehicle));
        }
        else if(mVehicleType == 2)
        {
            typeLabel.setText(getString(R.string.inspection_driv_certification_trailer));
        }
        else if(mVehicleType == 3)
        {
            typeLabel.setText(getString(R.string.inspection_driv_certification_chassis));
        }
        
        typeValue.setText(mVehicleName);
        
        // Example: a count of 2 formats the defective-count string with 2; a count of 0 shows the
        // satisfactory string instead.
        if (mDefectCount > 0)
        {
            conditionLabel.setText(getString(R.string.inspection_driv_certification_condition));
            conditionValue.setText(getString(R.string.inspection_hos_certify_defective_count, mDefectCount));
        }
        else
        {
            conditionLabel.setText(getString(R.string.inspection_driv_certification_condition));
            conditionValue.setText(getString(R.string.inspection_hos_certify_satisfactory));
        }
        
        Button ok = (Button) findViewById(R.id.btn_accept);
        ok.setText(R.string.btn_confirm);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The event is created here, before finishing, so the caller only needs to close
                // on RESULT_OK.
                mDvirApplication.createCertifyRepairEvent();
                close(Activity.RESULT_OK);               
            }            
        });
        
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // SelectRepairActivity treats RESULT_FIRST_USER as cancel and closes itself too;
                // the back button yields RESULT_CANCELED, which it ignores for this request,
                // leaving the defect list open.
                close(Activity.RESULT_FIRST_USER);               
            }
        });               
    }
    
    /**
     * Type 1 looks up the tractor in Fleet by the repair vehicle address; every other type uses
     * the repair trailer. A missing asset falls back to a generic upper-case "vehicle" or
     * "trailer" string.
     */
    private String getVehicleName()
    {
        String vehicleName;
        if(mVehicleType == 1)
        {
            Tractor tractorAsset = Fleet.getInstance().getTractorByAddress(mDvirApplication.getRepairVehicleAddr());
            if(tractorAsset != null)
            {
                vehicleName = tractorAsset.getNameWithPlate();
            }
            else
            {
                vehicleName = getString(R.string.inspection_upper_case_vehicle);  
            }
        }
        else
        {
            ITrailer trailer = mDvirApplication.getRepairTrailer();
            if(trailer != null)
            {
                vehicleName = trailer.getFullName();
            }
            else
            {
                vehicleName = getString(R.string.inspection_upper_case_trailer); 
            } 
        }
        
        return vehicleName;        
    }
    
    /**
     * setResult must come before finish so the caller receives the code.
     */
    private void close(int result)
    {
        setResult(result);
        this.finish();       
    }   
}

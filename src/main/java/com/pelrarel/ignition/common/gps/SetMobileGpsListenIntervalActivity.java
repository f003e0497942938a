/*
 * Shows the mobile GPS listen interval held by the MobileGPSRequestManager singleton, lets the
 * user change it, and turns dumping of mobile GPS logs to the SD card on or off. onCreate binds
 * the views, shows the current interval once, and attaches three click handlers. Each handler
 * writes straight to the singleton and reports the outcome in the one shared result text view.
 */
package com.pelrarel.ignition.common.gps;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

public class SetMobileGpsListenIntervalActivity extends TitleBarActivity {

    private EditText mIntervalEditText;
    private TextView mSetResultTextView;
    private Button mEnableDumpLogButton;
    private Button mDisableDumpLogButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_set_mobile_gps_interval);
        this.initTitleBar(false, this.getString(R.string.settings_diagnostic_system_state_hos_events), null);
        
        mIntervalEditText = (EditText) this.findViewById(R.id.activity_Set_mobile_gps_interval_edittext_view);
        Button submitButton = (Button) this.findViewById(R.id.activity_Set_mobile_gps_interval_submit_button);
        mSetResultTextView = (TextView) this.findViewById(R.id.activity_Set_mobile_gps_interval_set_result_textview);
        
        mEnableDumpLogButton = (Button) this.findViewById(R.id.activity_enable_mobile_gps_log_dump_to_sdcard_button);
        mDisableDumpLogButton = (Button) this.findViewById(R.id.activity_disable_mobile_gps_log_dump_to_sdcard_button);
        
        // The interval is read only here at creation. Afterwards the text view shows what the
        // handlers last wrote, not a fresh read.
        int existingInterval = MobileGPSRequestManager.getInstance().getListenMobileGpsTimeInterval();
        mSetResultTextView.setText("Current interval: " + existingInterval + " seconds.");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 marks unparsable input, so a typed "-1" is reported as invalid and never
                // stored. Other values, including 0 and other negatives, are passed to the manager
                // unchanged.
                int intervalSeconds = -1;
                try {
                	// Integer.valueOf throws NumberFormatException for empty text, non-digits or
                	// values beyond int range (for example "abc" or "99999999999"). The catch
                	// below absorbs it.
                	intervalSeconds = Integer.valueOf(mIntervalEditText.getText().toString());
                    
                } catch (Exception e) {
                    // Invalid input leaves intervalSeconds at -1
                }

                if (intervalSeconds != -1) {
                    MobileGPSRequestManager.getInstance().setListenMobileGpsTimeInterval(intervalSeconds);
                    mSetResultTextView.setText("Set interval " + intervalSeconds + " seconds  successfully!");
                } else {
                    mSetResultTextView.setText("Can't get a valid interval seconds value.");
                }
            }
        });
        
        mEnableDumpLogButton.setOnClickListener(new View.OnClickListener() {  
        	 @Override  
        	 public void onClick(View v) {  
        		 // The result text is set right after the call, with no return value checked.
        		 MobileGPSRequestManager.getInstance().setDumpMobileGpsToSdCard(true);
        		 mSetResultTextView.setText("Enable Dump Mobile GPS log successfully!");
        	 }  
        } );  
        
        mDisableDumpLogButton.setOnClickListener(new View.OnClickListener() {
            @Override  
            public void onClick(View v) {  
                MobileGPSRequestManager.getInstance().setDumpMobileGpsToSdCard(false);
                mSetResultTextView.setText("Disable Dump Mobile GPS log successfully!");
            }  
        } );
    }

}

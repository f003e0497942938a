/*
 * Shows one defect's repair for the user to certify or reject, using the defect name and work
 * performed passed in the start intent. Back is disabled, so the screen ends only through certify,
 * reject, or missing extras. Certify returns RESULT_CODE_CERTIFIED at once. Reject first shows a
 * carry-forward confirmation, and whatever that dialog returns, this screen then returns
 * RESULT_CODE_NOT_REPAIR.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrarel.xrsmainlibs.R;

/**
 * Purpose: Display Preview of the Certify Repair and prompt user to certify or not
 */
public class CertifyRepairPreviewActivity  extends BaseDvirTitleBarActivity
{
    //-----------------------------------------------------------------------------------------------
    // Public constants
    //-----------------------------------------------------------------------------------------------
    public static final String KEY_DEFECT_NAME = "com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity.defect";
    /**
     * Extra keys the caller must fill in: the defect name is put into the prompt text, and the
     * work performed is shown as it is.
     */
    public static final String KEY_WORK_PERFORMED = "com.pelrarel.ignition.application.dvir.view.CertifyRepairPreviewActivity.WorkPerformed";

    /**
     * These codes differ from RESULT_OK and RESULT_CANCELED, so the caller can tell an explicit
     * certify or reject apart from a cancel.
     */
    public static final int RESULT_CODE_NOT_REPAIR  = 10;
    public static final int RESULT_CODE_CERTIFIED   = 11;

    //-----------------------------------------------------------------------------------------------
    // Private constants
    //-----------------------------------------------------------------------------------------------
    private static final int REQUEST_DEFECT_CARRY_FORWARD_PROMPT  = 1;

    // ----------------------------------------------------------------------------------------------
    // Protected methods
    // ----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvir_certify_repair_preview);
        setIsMenuVisible(false);
        initTitleBar(false, getString(R.string.dvir_certify_repair_title_certify_repairs), null);

        Bundle extras = getIntent().getExtras();
        // With no extras at all the screen ends without setting a result, so the caller sees
        // RESULT_CANCELED.
        if (extras == null)
        {
            // Not expected so if call did not contain any data - simply
            // close activity.
            finish();
            return;
        }

        // Use the defect name to construct the message prompt.
        String promptMessage = getString(R.string.dvir_certify_repair_prompt_message, extras.getString(KEY_DEFECT_NAME));
        String workPerformed = extras.getString(KEY_WORK_PERFORMED);

        ((TextView)findViewById(R.id.dvir_certify_message)).setText(promptMessage);
        ((TextView)findViewById(R.id.work_performed)).setText(workPerformed);

        Button certifyBtn = (Button)findViewById(R.id.btn_certify);
        // Reject does not finish at once; it waits for the carry-forward dialog, which
        // onActivityResult then handles.
        Button rejectBtn = (Button)findViewById(R.id.btn_reject);

        certifyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Process result and close this view activity.
                processResult(true);
            }
        });
        rejectBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startConfirmActivityCannotGoBack( false,
                        getString(R.string.dvir_certify_repair_title_certify_repairs),
                        null,
                        true,
                        getString(R.string.dvir_certify_repair_defect_carry_forward),
                        null,
                        null,
                        REQUEST_DEFECT_CARRY_FORWARD_PROMPT);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // do not allow user to use the back button.
        // Must choose to certify or reject.
        // Do nothing in this method
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog's result code and data are not examined, so confirming or dismissing the
        // carry-forward prompt both end as not repaired.
        if (requestCode == REQUEST_DEFECT_CARRY_FORWARD_PROMPT)
        {
            // Reject is the default.
            processResult(false);
        }
    }

    private void processResult(boolean certify)
    {
        // The result intent carries no extras; the caller learns the outcome only from the result
        // code.
        Intent result = new Intent();
        setResult(certify ? RESULT_CODE_CERTIFIED : RESULT_CODE_NOT_REPAIR, result);
        finish();
    }
}

/*
 * Shows the failed log validation checks passed in through the intent and lets the user continue
 * or cancel. onCreate binds the ValidationCheckInfo list stored under KEY_VALIDATION_CHECK to a
 * ValidationCheckAdapter in a vertical RecyclerView, and hides the RecyclerView when the list is
 * empty. A second extra, KEY_IS_IN_VIOLATION, decides whether continue is allowed. The buttons
 * return RESULT_OK or RESULT_CANCELED, and back is ignored.
 */
package com.dorderix.hos.ui.logdayscalc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.ui.R;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

import java.util.List;

/**
 * Class prompts the validation check failed after log editing.
 */

public class HosMobileEditorValidationCheckActivity extends BaseHOSTitleBarActivity {

    /**
     * Extra holding a parcelable ArrayList of ValidationCheckInfo. onCreate calls isEmpty on it,
     * so the caller has to supply it.
     */
    public static final String KEY_VALIDATION_CHECK = "HosMobileEditorValidationCheckActivity.EXTRA_VALIDATION_CHECK";
    /**
     * Boolean extra that disables the continue button when true, which leaves cancel as the only
     * enabled exit. A missing extra reads as false.
     */
    public static final String KEY_IS_IN_VIOLATION = "HosMobileEditorValidationCheckActivity.IS_IN_VIOLATION";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_mobile_editor_validation_check_activity);
        initTitleBar(false, getString(R.string.hos_log_validations_failed), null);

        final List<ValidationCheckInfo> validationCheckInfoList = getIntent().getParcelableArrayListExtra(KEY_VALIDATION_CHECK);

        final RecyclerView recyclerView = findViewById(R.id.hos_mobile_editor_validation_check_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager( this));
        ValidationCheckAdapter adapter = new ValidationCheckAdapter(this, validationCheckInfoList);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        if (validationCheckInfoList.isEmpty()){
            recyclerView.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
        }

        Button continueButton = findViewById(R.id.lhos_calculation_change_result_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // Example: KEY_IS_IN_VIOLATION set to true gives setEnabled(false), so the caller can only
        // get RESULT_CANCELED back from this screen's buttons.
        continueButton.setEnabled(!getIntent().getBooleanExtra(KEY_IS_IN_VIOLATION, false));

        Button cancelButton = findViewById(R.id.hos_calculation_change_result_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Empty so the screen closes only through the buttons, and each button sets a result before
     * finishing.
     */
    @Override
    public void onBackPressed() {
        //disable the back button
    }
}

/*
 * Shows the HOS violation changes passed in through the launching intent and lets the user accept
 * or reject them. onCreate reads the parcelable list stored under KEY_VIOLATION_CHANGES and hands
 * it to a ViolationChangeAdapter in a vertical RecyclerView with dividers. When that list is
 * empty, it shows a "no change" text in place of the list. The continue and cancel buttons return
 * RESULT_OK or RESULT_CANCELED to the caller and close the screen, and back is ignored, so these
 * buttons are the way out.
 */
package com.dorderix.hos.ui.logdayscalc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.ui.R;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

import java.util.List;

/**
 * Class prompts the HOS calculation changes after log editing.
 */

public class HosCalculationChangeResultActivity extends BaseHOSTitleBarActivity {

    /**
     * Intent extra key that the caller fills with a parcelable ArrayList of ViolationChangeInfo.
     */
    public static final String KEY_VIOLATION_CHANGES = "HosCalculationChangeResultActivity.EXTRA_VIOLATION_CHANGES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_calculation_change_result_activity);
        initTitleBar(false, getString(R.string.log_days_hos_calculation_result_title), null);

        final List<ViolationChangeInfo> violationChangeInfoList = getIntent().getParcelableArrayListExtra(KEY_VIOLATION_CHANGES);
        TextView noChangeInViolationsText = findViewById(R.id.hos_calculation_no_change_in_violatons_result_text_view);

        final RecyclerView recyclerView = findViewById(R.id.hos_calculation_violation_changes_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager( this));
        ViolationChangeAdapter adapter = new ViolationChangeAdapter(this, violationChangeInfoList);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // An empty list hides the RecyclerView and shows the no-change message, while a list with
        // items shows the RecyclerView and hides the message.
        if (violationChangeInfoList != null && violationChangeInfoList.isEmpty()){
            noChangeInViolationsText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            noChangeInViolationsText.setVisibility(View.GONE);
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
     * Left empty so that back cannot close the screen, and the user has to leave through a button
     * that sets a result first.
     */
    @Override
    public void onBackPressed() {
        //disable the back button
    }
}

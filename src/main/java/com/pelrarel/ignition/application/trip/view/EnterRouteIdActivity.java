/*
 * Collects a route ID, and in some setups a trip ID, and passes them to TripApplication's
 * retrieve-by-route screen, then acts on that screen's result. onCreate reads two boolean extras
 * and calls initViews. initViews uses the configured unique route/trip ID strategy to choose which
 * input layouts appear and which field controls the OK button. OK launches retrieval with request
 * code 1. onActivityResult then finishes with RESULT_CANCELED or RESULT_OK, clears the inputs, or
 * reveals the trip field for another try. When the caller forbids going back, back presses are
 * ignored and no options menu is shown.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

public class EnterRouteIdActivity extends TitleBarActivity implements View.OnClickListener {
    public static final String CAN_BACK_INTENT_KEY = "com.pelrarel.ignition.application.trip.view.CAN_BACK_INTENT_KEY";
    public static final String IS_START_TRIP_ACTIVITY = "com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.IS_START_TRIP_ACTIVITY";
    private static final int REQUEST_RETRIEVE_TRIP_BY_ROUTEID = 1;
    private Button mCancelButton;
    private ImageButton mDismissTripEnterButton;
    private RelativeLayout mEnterRouteIdLayout;
    private RelativeLayout mEnterTripIdLayout;
    private boolean mIsStartTripActivity;
    private Button mOkButton;
    private EditText mRouteIdEditText;
    private ImageButton mShowTripEnterButton;
    private EditText mTripIdEditText;
    private boolean mIsCanBack = true;
    /**
     * Enables OK only while the watched field holds text: typing "A" enables it, and deleting that
     * character disables it again. Each strategy branch attaches this watcher to exactly one
     * field, so the other field's text never affects OK.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                EnterRouteIdActivity.this.mOkButton.setEnabled(true);
            } else {
                EnterRouteIdActivity.this.mOkButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.trip_enter_route_id_activity);
        // The title is formatted with the upper-case route/trip wording that TripApplication
        // derives from its trip config.
        initTitleBar(false, getString(R.string.trip_activity_add_route_text, new Object[]{TripApplication.getInstance().getUpperRouteTripStringByTripConfig()}), null);
        // This literal equals CAN_BACK_INTENT_KEY. The default of true means back stays allowed
        // unless the caller passes false.
        this.mIsCanBack = getIntent().getBooleanExtra("com.pelrarel.ignition.application.trip.view.CAN_BACK_INTENT_KEY", true);
        // Defaults to true and is forwarded unchanged to the retrieve screen in startRetrieveTrip.
        this.mIsStartTripActivity = getIntent().getBooleanExtra(IS_START_TRIP_ACTIVITY, true);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown when back is not allowed.
        return this.mIsCanBack ? super.onCreateOptionsMenu(menu) : false;
    }

    @Override
    public void onBackPressed() {
        // Without this check the back key would close the screen even when the caller disallowed
        // it.
        if (this.mIsCanBack) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        this.mRouteIdEditText = (EditText) findViewById(R.id.enter_route_id_activity_edittext);
        this.mTripIdEditText = (EditText) findViewById(R.id.enter_trip_id_activity_edittext);
        this.mShowTripEnterButton = (ImageButton) findViewById(R.id.enter_route_id_button);
        this.mDismissTripEnterButton = (ImageButton) findViewById(R.id.enter_trip_id_button);
        this.mEnterRouteIdLayout = (RelativeLayout) findViewById(R.id.enter_route_id_activity_layout);
        this.mEnterTripIdLayout = (RelativeLayout) findViewById(R.id.enter_trip_id_activity_layout);
        this.mOkButton = (Button) findViewById(R.id.trip_enter_activity_btn_ok);
        this.mCancelButton = (Button) findViewById(R.id.trip_enter_activity_btn_cancel);
        this.mOkButton.setOnClickListener(this);
        this.mCancelButton.setOnClickListener(this);
        // OK starts disabled because both fields are empty until the watcher sees text.
        this.mOkButton.setEnabled(false);
        int uniqueRouteTripIDStrategy = Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy();
        // Strategy 1 is route only: the trip layout and the button that reveals it are hidden.
        if (uniqueRouteTripIDStrategy == 1) {
            this.mShowTripEnterButton.setVisibility(View.GONE);
            this.mEnterTripIdLayout.setVisibility(View.GONE);
            this.mRouteIdEditText.addTextChangedListener(this.mTextWatcher);
        } else if (uniqueRouteTripIDStrategy == 2) {
            this.mEnterRouteIdLayout.setVisibility(View.GONE);
            this.mEnterTripIdLayout.setVisibility(View.VISIBLE);
            this.mDismissTripEnterButton.setVisibility(View.GONE);
            this.mTripIdEditText.addTextChangedListener(this.mTextWatcher);
        } else {
            this.mShowTripEnterButton.setOnClickListener(this);
            this.mDismissTripEnterButton.setOnClickListener(this);
            this.mRouteIdEditText.addTextChangedListener(this.mTextWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_RETRIEVE_TRIP_BY_ROUTEID) {
            // Cancelling the retrieve screen cancels this one too, so the caller sees
            // RESULT_CANCELED.
            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (resultCode == TripRetrieveByRouteIdActivity.RESULT_CODE_REENTER) {
                resetViewData();
            } else if (resultCode == TripRetrieveByRouteIdActivity.RESULT_CODE_REENTER_DUPLICATE_ROUTE) {
                showTripEnterView();
                this.mTripIdEditText.requestFocus();
            } else if (resultCode == TripRetrieveByRouteIdActivity.RESULT_CODE_REENTER_ROUTE_NOT_EXIST_ON_CURRENT_DATE) {
                showTripEnterView();
                this.mTripIdEditText.requestFocus();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this.mShowTripEnterButton) {
            showTripEnterView();
        } else if (view == this.mDismissTripEnterButton) {
            dismissTripEnterView();
        } else if (view == this.mOkButton) {
            startRetrieveTrip();
        } else if (view == this.mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startRetrieveTrip() {
        // Both fields are read whatever the strategy. A hidden field sends whatever text it holds,
        // or an empty string if nothing was typed.
        String routeId = this.mRouteIdEditText.getText().toString();
        String tripId = this.mTripIdEditText.getText().toString();
        TripApplication.getInstance().startRetrieveTripByRouteIdScreen(this, REQUEST_RETRIEVE_TRIP_BY_ROUTEID, routeId, tripId, this.mIsStartTripActivity);
    }

    private void showTripEnterView() {
        this.mEnterTripIdLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space in the layout while the trip field
        // is shown.
        this.mShowTripEnterButton.setVisibility(View.INVISIBLE);
    }

    private void dismissTripEnterView() {
        this.mEnterTripIdLayout.setVisibility(View.GONE);
        this.mShowTripEnterButton.setVisibility(View.VISIBLE);
    }

    private void resetViewData() {
        this.mOkButton.setEnabled(false);
        this.mRouteIdEditText.setText("");
        this.mTripIdEditText.setText("");
        // The strategy is read again from Config so the layout returns to the same shape initViews
        // gave it. Only the default case needs its toggle state restored.
        int uniqueRouteTripIDStrategy = Config.getInstance().getTripModule().getUniqueRouteTripIDStrategy();
        if (uniqueRouteTripIDStrategy == 1) {
            this.mRouteIdEditText.requestFocus();
        } else if (uniqueRouteTripIDStrategy == 2) {
            this.mTripIdEditText.requestFocus();
        } else {
            this.mShowTripEnterButton.setVisibility(View.VISIBLE);
            this.mEnterTripIdLayout.setVisibility(View.GONE);
            this.mRouteIdEditText.requestFocus();
        }
    }
}

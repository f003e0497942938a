/*
 * Shows a prompt telling the user that the active trip must be suspended or ended, and returns the
 * user's choice to whoever launched it. onCreate sets the layout and title and then runs initData
 * before initScreen, because initScreen reads the trip that initData pulls from the launching
 * intent. initScreen picks one of two messages and hides the suspend button when the trip is not
 * planned. onClick marks the choice with one boolean extra and finishes with RESULT_OK.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrarel.ignition.application.login.view.BaseLoginTitleBarActivity;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.xrsmainlibs.R;

public class TripNeedSuspendOrCompleteActivity extends BaseLoginTitleBarActivity implements View.OnClickListener
{
    /**
     * Extra holding the serializable TripDetail; the launcher must supply it, since initScreen
     * calls methods on the trip without a null check.
     */
    public static final String INTENT_DATA_TRIP = "com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_TRIP";
    /**
     * Result flags: a result carries exactly one of these two, and its value is always true.
     */
    public static final String INTENT_DATA_NEED_SUSPEND_TRIP = "com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_NEED_SUSPEND_TRIP";
    public static final String INTENT_DATA_NEED_END_TRIP     = "com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_NEED_END_TRIP";

    /**
     * Stays null when the intent has no INTENT_DATA_TRIP extra.
     */
    private TripDetail mActiveTrip;

    private TextView mMessageTextView;
    private Button mSuspendRouteButton;
    private Button mEndRouteButton;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_need_suspend_or_complete_activity);
        initTitleBar(true, getString(R.string.trip_app_name, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), null);

        initData();
        initScreen();
    }


    private void initData()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            mActiveTrip = (TripDetail) intent.getSerializableExtra(INTENT_DATA_TRIP);
        }
    }


    private void initScreen()
    {

        mMessageTextView = (TextView) findViewById(R.id.trip_need_suspend_or_complete_activity_message);
        mSuspendRouteButton = (Button) findViewById(R.id.trip_need_suspend_or_complete_activity_button_suspend);
        mEndRouteButton = (Button) findViewById(R.id.trip_need_suspend_or_complete_activity_button_end);

        // Planned trips may be suspended or ended; any other trip can only be ended, so the
        // message and the buttons differ.
        if (mActiveTrip.isPlannedTrip())
        {
            mMessageTextView.setText(getString(R.string.trip_check_started_trip_need_suspend_or_complete_when_logout,
                    mActiveTrip.getRouteID(), TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
        }
        else
        {
            mMessageTextView.setText(getString(R.string.trip_check_started_trip_need_complete_when_logout,
                    mActiveTrip.getRouteID(), TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));

            // If current active route is unassigned route, it cannot be suspended.
            mSuspendRouteButton.setVisibility(View.GONE);
        }

        mSuspendRouteButton.setOnClickListener(this);
        mEndRouteButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view)
    {
        // The launching intent is reused as the result data, so the returned intent still carries
        // INTENT_DATA_TRIP alongside the flag.
        Intent intent = getIntent();
        // Clicks from any other view fall through both branches and leave the activity open with
        // no result set.
        if (view.equals(mSuspendRouteButton))
        {
            intent.putExtra(INTENT_DATA_NEED_SUSPEND_TRIP, true);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (view.equals(mEndRouteButton))
        {
            intent.putExtra(INTENT_DATA_NEED_END_TRIP, true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}

/*
 * Home-screen widget that shows the trip application's next stop, or a message when there are no
 * stops or no next stop. paint inflates the layout, caches the child views and then calls repaint,
 * so repaint needs paint to have run first or its view fields are still null. repaint reads the
 * stop list and next stop from the shared TripApplication instance. It redraws only when that
 * state changes, keeping the last drawn stop and message text as the record of what is on screen.
 * The click listener reads the same current next stop to decide where a tap goes.
 */
package com.pelrarel.ignition.application.schedule.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.Widget;
import com.pelrarel.xrsmainlibs.R;

public class ScheduleWidget extends Widget {

    private TextView mScheduleStopTitleText;
    private TextView mScheduleStopContentText;
    private TextView mScheduleStopTimeText;
    private TextView mNoNewScheduleStopTextView;
    private LinearLayout mScheduleWidgetMiddleContentLayout;

    /**
     * Stop last drawn, compared by stop ID with mCurrentNextStop to decide whether to redraw; null
     * means no stop is on screen.
     */
    private IStop mLastNextStop;
    private IStop mCurrentNextStop;
    /**
     * Last no-stops text drawn; empty means that message is not showing, so the next empty list
     * draws it.
     */
    private String mLastNoStopsText = "";
    private String mNoNewScheduleStopText = "";

    private TripApplication mScheduleApplication;

    public ScheduleWidget(Context context) {
        super(context);

        setWidgetID(WidgetID.WIDGET_ID_SCHEDULE);
        setApplicationID(ApplicationID.APP_ID_TRIP);

        mScheduleApplication = TripApplication.getInstance();
    }

    @Override
    public void paint() {
        // Inflates into this widget itself, so the views found below are children of the widget.
        LayoutInflater.from(getContext()).inflate(R.layout.schedule_widget, this);

        mScheduleStopTitleText = (TextView) findViewById(R.id.schedule_widget_message_title);
        mScheduleStopContentText = (TextView) findViewById(R.id.schedule_widget_message_content);
        mScheduleStopTimeText = (TextView) findViewById(R.id.schedule_widget_message_time);
        mNoNewScheduleStopTextView = (TextView) findViewById(R.id.schedule_widget_no_new_schedule_stop);
        mScheduleWidgetMiddleContentLayout = (LinearLayout) findViewById(R.id.schedule_widget_middle_content_layout);

        repaint();
    }

    @Override
    public void repaint() {

        // Null and empty lists are treated alike. The cached text stops the views being set again
        // on every repaint while the list stays empty, and resetting the stop fields here makes
        // the first stop after an empty list draw through the first-stop branch.
        if ((mScheduleApplication.getAllStopList() == null) || (mScheduleApplication.getAllStopList().size() == 0)) {
            // there is no any schedule stop info
            String noScheduleStops = IgnitionApp.getStringByResId(R.string.schedule_my_schedule_no_schedule_stops);
            if(!mLastNoStopsText.equals(noScheduleStops)) {
                mScheduleWidgetMiddleContentLayout.setVisibility(View.GONE);
                mNoNewScheduleStopTextView.setVisibility(View.VISIBLE);
                mNoNewScheduleStopTextView.setText(R.string.schedule_my_schedule_no_schedule_stops);
                mLastNoStopsText = noScheduleStops;
            }
            mLastNextStop = null;
            mCurrentNextStop = null;
            mNoNewScheduleStopText = "";
        } else {
            // Clearing this lets the no-stops message be drawn again if the list later empties.
            mLastNoStopsText = "";

            mCurrentNextStop = mScheduleApplication.getNextStop();

            // Both no-next-stop branches only redraw when the cached message differs.
            // mNoNewScheduleStopText is cleared whenever a stop or the no-stops text is drawn, so
            // the no-next-stop message is drawn again after either was shown.
            if ((mLastNextStop == null) && (mCurrentNextStop == null)) {
                // there is no next stop info
                if (!mNoNewScheduleStopText.equals(IgnitionApp.getStringByResId(R.string.schedule_my_schedule_no_next_stop))) {
                    updateNoNextStop();
                }
            } else if ((mLastNextStop != null) && (mCurrentNextStop == null)) {
                // there is no next stop info
                if (!mNoNewScheduleStopText.equals(IgnitionApp.getStringByResId(R.string.schedule_my_schedule_no_next_stop))) {
                    updateNoNextStop();
                }
            } else if ((mLastNextStop == null) && (mCurrentNextStop != null)) {
                // first get next stop info
                updateNextStop();
                // Only the stop ID is compared later, so a stop whose ID stays the same is not
                // redrawn even if its title, content or time change. Example: next stop IDs A, A,
                // B redraw on the first and third calls only.
                mLastNextStop = mCurrentNextStop;
            } else if (!mLastNextStop.getStopId().equals(mCurrentNextStop.getStopId())) {
                // get new next stop info, update UI
                updateNextStop();
                mLastNextStop = mCurrentNextStop;
            }
        }
    }

    private void updateNoNextStop() {

        mScheduleWidgetMiddleContentLayout.setVisibility(View.GONE);
        mNoNewScheduleStopTextView.setVisibility(View.VISIBLE);
        mNoNewScheduleStopText = IgnitionApp.getStringByResId(R.string.schedule_my_schedule_no_next_stop);
        mNoNewScheduleStopTextView.setText(mNoNewScheduleStopText);
        // Both callers reach here with mCurrentNextStop null, so this clears the last stop, and if
        // the same stop comes back it is drawn again.
        mLastNextStop = mCurrentNextStop;
    }

    private void updateNextStop() {

        mScheduleWidgetMiddleContentLayout.setVisibility(View.VISIBLE);
        mNoNewScheduleStopTextView.setVisibility(View.GONE);
        mNoNewScheduleStopText = "";
        mScheduleStopTitleText.setText(StringUtils.notNullStr(mCurrentNextStop.getWidgetTitle()));
        mScheduleStopContentText.setText(StringUtils.notNullStr(mCurrentNextStop.getWidgetContent()));
        mScheduleStopTimeText.setText(StringUtils.notNullStr(mCurrentNextStop.getWidgetTime()));
    }

    @Override
    public void displayInMotionUI() {}

    @Override
    public void displayNormalUI() {}

    @Override
    public void displayViolationUI() {}

    @Override
    public OnClickListener getWidgetClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the stop from the latest repaint; with no next stop the tap opens the trip
                // list screen instead.
                if(mCurrentNextStop != null){
                    mCurrentNextStop.onStopWidgetClick(getContext());
                } else{
                    TripApplication.getInstance().startTripListScreen(getContext(), 1);
                }
            }
        };
    }
}

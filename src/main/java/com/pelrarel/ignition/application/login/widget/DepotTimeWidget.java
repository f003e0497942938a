/*
 * Shows the current local time in a widget, formatted with a pattern from the setting module that
 * differs between portrait and landscape. paint inflates the layout, looks up both text views and
 * calls repaint, which the normal, violation and in-motion display methods also call; repaint
 * needs paint to have run first so the text views exist.
 */
package com.pelrarel.ignition.application.login.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.view.Widget;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DepotTimeWidget extends Widget {
    private TextView mTimeDescription;
    private TextView mTimeValue;
    
    public DepotTimeWidget(Context context) {
        super(context);
        setWidgetID(WidgetID.WIDGET_ID_TIME);
    }
    
    @Override
    public void paint() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.depot_time_widget, this);
        mTimeDescription = (TextView)findViewById(R.id.time_widget_title); 
        mTimeValue = (TextView)findViewById(R.id.time_value);
        repaint();
    }
    
    @Override
    public void repaint() {
        mTimeDescription.setText(R.string.hos_time_widget_title);
        DTDateTime currentTime = DTDateTime.now();
        DTDateTime localTime = DTUtils.toLocal(currentTime);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // Clearing drops the current milliseconds and any other fields that set does not
        // overwrite.
        c.clear();
        // The local wall-clock fields go into a UTC calendar, and the formatter uses the same UTC
        // zone, so the printed fields match the local ones with no further zone shift; the month
        // is lowered by one because Calendar counts months from zero.
        c.set(localTime.getYear(), localTime.getMonth() - 1, localTime.getDay(), localTime.getHour(), localTime.getMinute(), localTime.getSecond());
        Date date = c.getTime();
        String DEPOT_DEF_PORTRAIT_TIME_FORMAT = Config.getInstance().getSettingModule().getDepotTimeDisplayPortraitFormat();
        String depotTimeFormat = DEPOT_DEF_PORTRAIT_TIME_FORMAT;
        // Landscape switches to the landscape pattern; any other orientation keeps the portrait
        // one.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            depotTimeFormat = Config.getInstance().getSettingModule().getDepotTimeDisplayLandscapeFormat();
        }
        // The default locale decides how month and day names are written, while the zone is set to
        // UTC to match the calendar.
        SimpleDateFormat sdf = new SimpleDateFormat(depotTimeFormat, Locale.getDefault());
        sdf.setTimeZone(c.getTimeZone());
        String depotTime = sdf.format(date);    
        mTimeValue.setText(depotTime);
    }
    
    /**
     * Each display state shows the same thing and just refreshes the time.
     */
    @Override
    public void displayNormalUI() {
        this.repaint();
    }
    
    @Override
    public void displayViolationUI() {
        this.repaint();
    }
    
    @Override
    public void displayInMotionUI() {
        this.repaint();
    }

    @Override
    public View.OnClickListener getWidgetClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {   
            }
        };
    }
    
}

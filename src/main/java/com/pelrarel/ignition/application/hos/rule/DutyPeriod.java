/*
 * Lists the periods an HoS calculation can cover, each with a fixed numeric code from 0 to 4.
 * getDutyPeriodText turns a period into its localized display name from the Android string
 * resources.
 */
package com.pelrarel.ignition.application.hos.rule;

import android.content.Context;

import com.pelrarel.xrsmainlibs.R;

/**
 * Represents the supported periods of HoS calculation.
 */
public enum DutyPeriod
{
    /**
     * Unknown
     */
    Any(0),

    /**
     * Cycle duty period
     */
    Cycle(1),

    /**
     * Daily duty period
     */
    Daily(2),

    /**
     * Shift duty period
     */
    Shift(3),

    /**
     * Day duty period
     */
    Day(4);

    /**
     * Numeric code given to each constant by the constructor.
     */
    int mDutyPeriod;

    private DutyPeriod(int dp)
    {
        mDutyPeriod = dp;
    }

    public static String getDutyPeriodText(Context context,DutyPeriod dp)
    {
        // Starts as the "any" text, so Any and any case not matched below keep it. dp must not be
        // null, since switching on a null enum throws NullPointerException.
        String name=context.getString(R.string.hos_duty_period_any);
        switch (dp)
        {
            case Cycle:
                name=context.getString(R.string.hos_duty_period_cycle);
                break;
            case Daily:
                name=context.getString(R.string.hos_duty_period_daily);
                break;
            case Shift:
                name=context.getString(R.string.hos_duty_period_shift);
                break;
            case Day:
                name=context.getString(R.string.hos_duty_period_day);
                break;
            case Any:
            default:
                break;
        }
        return name;
    }
}

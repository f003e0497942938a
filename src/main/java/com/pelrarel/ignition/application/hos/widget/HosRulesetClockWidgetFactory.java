/*
 * Builds a clock widget for a given rule and driver log by calling its constructor, and keeps no
 * state of its own.
 */
package com.pelrarel.ignition.application.hos.widget;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.util.IDriverLog;

public class HosRulesetClockWidgetFactory
{
    //create a new widget
    public HosRulesetClockWidget create(Context c, IHosRule hrule, IDriverLog driverLog)
    {
        return new HosRulesetClockWidget(c, hrule, driverLog);
    }
}

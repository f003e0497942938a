/*
 * Declares widget ids as boxed Integer constants. An Integer from elsewhere with the same value
 * may be a different object, so compare with equals, not ==; these fields also cannot serve as
 * switch case labels.
 */
package com.pelrarel.ignition.application;

public class WidgetID
{
    public static final Integer WIDGET_ID_DVIR         = 0x1000001;
    public static final Integer WIDGET_ID_HOS          = 0x1000010;
    public static final Integer WIDGET_ID_CLOCK        = 0x1000011;
    public static final Integer WIDGET_ID_MESSAGING    = 0x1000100;
    public static final Integer WIDGET_ID_SCHEDULE     = 0x1000101;
    public static final Integer WIDGET_ID_LOGIN        = 0x1000110;
    public static final Integer WIDGET_ID_TIME         = 0x1000111;
    public static final Integer WIDGET_ID_PENDING      = 0x1001000;
}

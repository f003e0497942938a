/*
 * Header row that never shows a status icon; the optional red dot flag is passed in the base
 * class's arrow position.
 */
package com.pelrarel.ignition.application.trip.view.entity;

public class HeaderListItem extends TripCommonListItem
{
    public HeaderListItem(Object data, String title, String value)
    {
        super(data, title, value, false, false);
    }

    public HeaderListItem(Object data, String title, String value, boolean isRedDotShown)
    {
        super(data, title, value, false, isRedDotShown);
    }

    /**
     * Parameters come in left-first, right-first, left-second, right-second order and are
     * reordered into the base constructor's left-first, left-second, right-first, right-second
     * order; statusInfo stays empty.
     */
    public HeaderListItem(Object data, String title, String value, String leftFirst, String rightFirst, String leftSecond, String rightSecond)
    {
        super(data, title, "", value, leftFirst, leftSecond, rightFirst, rightSecond, false, false);
    }

    public HeaderListItem(Object data, String title, String value, String leftFirst, String rightFirst, String leftSecond, String rightSecond, boolean isRedDotShown)
    {
        super(data, title, "", value, leftFirst, leftSecond, rightFirst, rightSecond, false, isRedDotShown);
    }
}

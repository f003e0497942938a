/*
 * Display model for a single trip list row: a title, a value, four side text slots, a status info
 * string, arrow and status icon flags, a row status and a double-line flag, plus the data object
 * the row represents. Convenience constructors chain down to the full constructor and fill
 * unspecified text slots with empty strings and flags with false. The status icon flag and the row
 * status are linked: turning the icon on sets the status to NO_START.
 */
package com.pelrarel.ignition.application.trip.view.entity;

public class TripCommonListItem
{
    /**
     * Row status values; 0 means no status, which is the default and what setStatusIcnShown(false)
     * restores.
     */
    public static final int TRIP_COMMON_LIST_ITEM_STATUS_NO_START = 1;
    public static final int TRIP_COMMON_LIST_ITEM_STATUS_INPROGRESS = 2;
    public static final int TRIP_COMMON_LIST_ITEM_STATUS_FINISH = 3;

    /**
     * Domain object behind the row, such as an activity, a stop or a stop list; readers cast it
     * back to the type they expect.
     */
    private Object mData;
    private String mTitle;
    private String mValue;
    private String mLeftFirst;
    private String mLeftSecond;
    private String mRightFirst;
    private String mRightSecond;
    private boolean mIsArrowShown;

    //for activity list item
    private boolean mIsStatusIcnShown = false;

    //for first cell in stop cell
    private int mItemStatus = 0;

    private String mStatusInfo;


    private boolean mIsDoubleLine = false;

    /**
     * Argument order is title, statusInfo, value, then left-first, left-second, right-first,
     * right-second. Passing false for isStatusIcnShown leaves the status at 0.
     */
    public TripCommonListItem(Object data, String title, String statusInfo, String value, String leftFirst, String leftSecond, String rightFirst, String rightSecond, boolean isStatusIcnShown, boolean isArrowShown)
    {
        this.mData = data;
        this.mTitle = title;
        this.mStatusInfo = statusInfo;
        this.mValue = value;
        this.mLeftFirst = leftFirst;
        this.mLeftSecond = leftSecond;
        this.mRightFirst = rightFirst;
        this.mRightSecond = rightSecond;
        this.mIsArrowShown = isArrowShown;
        if (isStatusIcnShown) {
            this.mIsStatusIcnShown = isStatusIcnShown;
            mItemStatus= TRIP_COMMON_LIST_ITEM_STATUS_NO_START;//Replied not start(blue) in form list
        }
    }

    /**
     * A title-only row ends up with an empty value, null data, empty statusInfo and side slots,
     * and no icon or arrow.
     */
    public TripCommonListItem(String title)
    {
        this(title, "");
    }

    public TripCommonListItem(String title, String value)
    {
        this(null, title, value);
    }

    public TripCommonListItem(Object data, String title)
    {
        this(data, title, "");
    }

    public TripCommonListItem(Object data, String title, String value)
    {
        this(data, title, value, false, false);
    }

    public TripCommonListItem(Object data, String title, String value, boolean isStatusIcnShown, boolean isArrowShown)
    {
        // statusInfo stays empty on this path.
        this(data, title, "", value, isStatusIcnShown, isArrowShown);
    }

    public TripCommonListItem(Object data, String title, String statusInfo, String value, boolean isStatusIcnShown, boolean isArrowShown)
    {
        this(data, title, statusInfo, value, "", "", "", "", isStatusIcnShown, isArrowShown);
    }


    public boolean isStatusIcnShown()
    {
        return mIsStatusIcnShown;
    }

    /**
     * Resets the row status either way, so setItemStatus must be called after this to keep a
     * custom status.
     */
    public void setStatusIcnShown(boolean mIsStatusIcnShown)
    {
        this.mIsStatusIcnShown = mIsStatusIcnShown;
        if (mIsStatusIcnShown) {
            mItemStatus= TRIP_COMMON_LIST_ITEM_STATUS_NO_START;//Replied not start(blue) in form list
        }else {
            mItemStatus= 0; //hide status in activity list
        }
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String mTitle)
    {
        this.mTitle = mTitle;
    }

    public String getValue()
    {
        return mValue;
    }

    public void setValue(String mValue)
    {
        this.mValue = mValue;
    }

    public String getLeftFirst()
    {
        return mLeftFirst;
    }

    public void setLeftFirst(String leftFirst)
    {
        this.mLeftFirst = leftFirst;
    }

    public String getLeftSecond()
    {
        return mLeftSecond;
    }

    public void setLeftSecond(String leftSecond)
    {
        this.mLeftSecond = leftSecond;
    }

    public String getRightFirst()
    {
        return mRightFirst;
    }

    public void setRightFirst(String rightFirst)
    {
        this.mRightFirst = rightFirst;
    }

    public String getRightSecond()
    {
        return mRightSecond;
    }

    public void setRightSecond(String rightSecond)
    {
        this.mRightSecond = rightSecond;
    }

    public boolean isArrowShown()
    {
        return mIsArrowShown;
    }

    public void setArrowShown(boolean mIsArrowShown)
    {
        this.mIsArrowShown = mIsArrowShown;
    }

    public int getItemStatus()
    {
        return mItemStatus;
    }

    public void setItemStatus(int itemStatus)
    {
        this.mItemStatus = itemStatus;
    }

    public void setIsDoubleLine(boolean isDoubleLine)
    {
        this.mIsDoubleLine = isDoubleLine;
    }

    public boolean isDoubleLine()
    {
        return mIsDoubleLine;
    }

    public Object getData()
    {
        return mData;
    }

    public void setData(Object mData)
    {
        this.mData = mData;
    }

    public String getStatusInfo() {
        return mStatusInfo;
    }

    public void setStatusInfo(String mStatusInfo) {
        this.mStatusInfo = mStatusInfo;
    }
}

package com.dorderix.messaging.contract.common;

/**
 * One entry of the message box filter spinner: the id of the message list type it shows and the
 * label, with the message count, that the spinner displays through toString.
 */
public class MessagingBoxFilterItem
{
    private int mId;
    private String mDisplayString;

    public MessagingBoxFilterItem(int id, String displayString)
    {
        mId = id;
        mDisplayString = displayString;
    }

    public int getId()
    {
        return mId;
    }

    public void setDisplayString(String displayString)
    {
        mDisplayString = displayString;
    }

    @Override
    public String toString()
    {
        return mDisplayString;
    }
}

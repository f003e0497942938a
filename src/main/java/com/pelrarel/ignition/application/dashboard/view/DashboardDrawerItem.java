/*
 * Mutable data holder for one drawer entry: an image resource id, a title, a notice count, an item
 * id and an availability flag, each read and written through a plain getter and setter with no
 * validation.
 */
package com.pelrarel.ignition.application.dashboard.view;

public class DashboardDrawerItem 
{
    /**
     * Until their setters are called, the int fields read as 0, the title as null and the
     * availability flag as false.
     */
    private int mImageResource;
    
    private String mTitle;
    
    private int mNoticeNumber;
    
    private int mItemId;
    
    private boolean mIsNotAvailable;
    
    public int getImageResource() 
    {
        return mImageResource;
    }

    public void setImageResource(int iImageResource) 
    {
        mImageResource = iImageResource;
    }
    
    public String getTitle() 
    {
        return mTitle;
    }

    public void setTitle(String iTitle) 
    {
        mTitle = iTitle;
    }

    public int getNoticeNumber() 
    {
        return mNoticeNumber;
    }

    public void setNoticeNumber(int iNoticeNumber) 
    {
        mNoticeNumber = iNoticeNumber;
    }

    public int getItemId() 
    {
        return mItemId;
    }

    public void setItemId(int iItemId) 
    {
        mItemId = iItemId;
    }

    public boolean isNotAvailable() 
    {
        return mIsNotAvailable;
    }

    public void setIsNotAvailable(boolean iIsNotAvailable) 
    {
        mIsNotAvailable = iIsNotAvailable;
    }
}

/*
 * Base for expandable list sections: the item itself is the section header at position 0, and its
 * child rows follow from position 1. Subclasses fill the children in initItems, which the
 * constructor calls.
 */
package com.pelrarel.ignition.application.trip.view.entity;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonCategoryListItem extends TripCommonListItem
{

    private List<TripCommonListItem> mItemsList;

    public CommonCategoryListItem(Context context, Object dataObject, String title, String value)
    {
        super(dataObject, title, value);
        mItemsList = new ArrayList<TripCommonListItem>();
        // initItems runs inside this constructor, before subclass field initializers, so overrides
        // must not rely on their own fields.
        initItems(context);
    }

    protected abstract void initItems(Context context);

    public void addItem(TripCommonListItem item)
    {
        mItemsList.add(item);
    }

    public void addItems(List<TripCommonListItem> items)
    {
        mItemsList.addAll(items);
    }

    public TripCommonListItem getItem(int position)
    {

        // With three children getItemCount returns 4, and position 3 reads child index 2.
        if(position == 0)
            return this;

        return mItemsList.get(position - 1);
    }

    public int getItemCount()
    {
        return mItemsList.size() + 1;
    }

    public List<TripCommonListItem> getItemsList()
    {
        return mItemsList;
    }

    public void setItemsList(List<TripCommonListItem> mItemsList)
    {
        this.mItemsList = mItemsList;
    }

}

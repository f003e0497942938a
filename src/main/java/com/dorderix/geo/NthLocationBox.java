/*
 * Keeps the best length items by distance in a bounded list sorted descending, so the worst kept
 * item sits at index 0 and is removed first.
 */
package com.dorderix.geo;

import com.dorderix.utility.Tuple;

import java.util.ArrayList;
import java.util.List;

public class NthLocationBox<T> {
    private List<Tuple<Double, ILocationItem<T>>> mItemList;
    private int mLength;
    private double mMaxDistance;

    public List<Tuple<Double, ILocationItem<T>>> getList() {
        return mItemList;
    }

    public int getCount() {
        return mItemList.size();
    }

    public double getMaxDistance() {
        return mMaxDistance;
    }

    public NthLocationBox(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("Count of NthBox should greater than 0.");
        }
        mItemList = new ArrayList<Tuple<Double, ILocationItem<T>>>();
        mLength = length;
        // MAX_VALUE until the first add, so a search loop comparing against it keeps running while
        // the box is empty.
        mMaxDistance = Double.MAX_VALUE;
    }

    /**
     * Accepts every item until the box is full; after that an item replaces the worst only when
     * strictly closer, so ties are rejected. Example: with length 2, adding 5 and then 3 gives [5,
     * 3] and max 5; adding 4 then drops 5, giving [4, 3] and max 4.
     */
    public void add(double distance, ILocationItem<T> point) {
        if (mItemList.size() < mLength) {
            insertToSortedList(distance, point);
            mMaxDistance = mItemList.get(0).getFirst();
        } else if (distance < mMaxDistance) {
            mItemList.remove(0);
            insertToSortedList(distance, point);
            mMaxDistance = mItemList.get(0).getFirst();
        }
    }

    /**
     * Inserts before the first entry whose distance is less than or equal, keeping descending
     * order; for equal distances the newer item comes first.
     */
    private void insertToSortedList(double distance, ILocationItem<T> item) {
        int i = 0;
        while(i < mItemList.size()) {
            if (mItemList.get(i).getFirst() <= distance) {
                break;
            } else {
                i++;
            }
        }
        mItemList.add(i, new Tuple<Double,ILocationItem<T>>(distance,item));
    }
}

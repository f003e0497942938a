/*
 * Holds one int that callers change in place through a setter and increments, so the same counter
 * object can be shared and updated.
 */
package com.dorderix.utility;

public class MutableInteger {
    int mValue;

    public MutableInteger(int value) {
        mValue = value;
    }

    public int getInt() {
        return mValue;
    }

    public void setInt(int newValue) {
        mValue = newValue;
    }

    public int plus(int addValue) {
        mValue += addValue;
        return mValue;
    }

    public int plusOneBeforeUse(int iVal) {
        ++mValue;
        return mValue;
    }

    public int plusOneAfterUse() {
        // Returns the value held before the increment, like postfix ++.
        return mValue++;
    }
}

/*
 * Holds a special driving condition as a type code plus two free-text comments, all set once in
 * the constructor and afterwards only read through the getters.
 */
package com.dorderix.driverlog.contract.assist;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.SOURCE;

public class SpecialDrivingCondition {
    public static final int NONE = 0;
    public static final int PERSONAL_CONVEYANCE = 1;
    public static final int YARD_MOVE = 2;

    private int mType;
    private String mCommentOne;
    private String mCommentTwo;

    /**
     * Stores the arguments as given: the type is not checked against the constants above, and null
     * comments are kept.
     */
    public SpecialDrivingCondition(int type, String commentOne, String commentTwo) {
        mType = type;
        mCommentOne = commentOne;
        mCommentTwo = commentTwo;
    }

    public int getType() {
        return mType;
    }

    public String getCommentOne() {
        return mCommentOne;
    }

    public String getCommentTwo() {
        return mCommentTwo;
    }

    /**
     * Source retention means only lint checks ints against these values, and the constructor
     * parameter does not carry this annotation.
     */
    @IntDef({NONE, PERSONAL_CONVEYANCE, YARD_MOVE})
    @Retention(SOURCE)
    public @interface Type {
    }
}

/*
 * Bus event marking the start or end of paper log mode, with the event time and an int sub code.
 * The shorter constructor delegates to the longer one with sub code 0, so both forms fill the same
 * three fields.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Event bus class to indicate that a certain action regarding the paper log mode has changed.
 */
public class PaperLogModeChanged {

    /**
     * Source-only annotation with no listed values, so any int is accepted for the action,
     * including values other than the two constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaperLogModeAction {
    }
    public static final int PAPER_LOG_MODE_BEGIN = 0;
    public static final int PAPER_LOG_MODE_END = 1;

    private int mPaperLogModeAction;
    private DTDateTime mEventTime;
    private int mSubCode;

    public PaperLogModeChanged(@PaperLogModeAction int paperLogModeAction, DTDateTime eventTime) {
        this(paperLogModeAction, eventTime, 0);
    }

    public PaperLogModeChanged(@PaperLogModeAction int paperLogModeAction, DTDateTime eventTime, int ELDEldEventSubCode) {
        mPaperLogModeAction = paperLogModeAction;
        mEventTime = eventTime;
        mSubCode = ELDEldEventSubCode;
    }

    public int getPaperLogModeAction() {
        return mPaperLogModeAction;
    }

    public DTDateTime getEventTime() {
        return mEventTime;
    }

    public int getSubCode() {
        return mSubCode;
    }
}

package com.dorderix.common.contract;

/**
 * The FT_ values are not in name or severity order. For example, FT_WRN is 5 while FT_ERR is 3.
 * Compare them by equality, not by range. FR_SUCCESS is 0 and FR_ERROR is 1.
 */
public interface IFeedbackSink
{
    /**
     * Error Code for failure
     */
    public static final int FR_ERROR = 1;

    /**
     * Error Code for success
     */
    public static final int FR_SUCCESS = 0;

    /**
     * Feedback Types
     */
    public static final int FT_UNK = 0;
    /**
     * Feedback Information
     */
    public static final int FT_INF = 1;
    /**
     * Feedback Warning
     */
    public static final int FT_WRN = 5;
    /**
     * Feedback Error
     */
    public static final int FT_ERR = 3;
    /**
     * Feedback Exception
     */
    public static final int FT_EXC = 2;
    /**
     * Feedback Debug message
     */
    public static final int FT_DBG = 4;

    /**
     * Feedback Comment
     */
    public static final int FT_COM = 6;

    /**
     * Feedback Progress
     */
    public static final int FT_PGS = 7;

    /**
     * Handle  generic feedback messages, errors, exceptions, etc.
     *
     * @param result     The fail result, eg. feedbackResult.FAILURE
     * @param category   The message category
     * @param isSticky   Sticky box will popup when fb has an exception into fb framework.
     * @param receipient The receipient of the notification
     * @return Feedback result code
     */
    public int processFeedback(int result, String category, boolean isSticky, Object receipient);
}

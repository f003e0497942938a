package com.dorderix.common.contract;

/**
 * Called with the text to show. Whether null or empty text is accepted is up to the
 * implementation.
 */
public interface IOnUpdateMessage
{
    /**
     * In case the activity wants to pop up a status dialog
     * The idea behind this function is to refactor some common code
     * that tends to update the upper left message of the broadband terminator
     * Simplify code and to explain it better
     */
    public void updateMessage(String message);
}

package com.dorderix.driverlog.contract.assist;

import org.json.JSONObject;

/**
 * Represents the supplemental log edited information for a driver's eld log set.
 *
 */
public interface ILogEditedInfo {

    /**
     * Whether the detection of log edits for original log entries on the eld log is allowed.
     *
     * @return true if log edits on original log entries on the eld should be detected, false otherwise
     */
    boolean isDetectLogEdited();

    /**
     * Sets the value denoting if the detection of log edits for original log entries on the eld is allowed.
     *
     * @param detectLogEdited Desired value
     */
    void setDetectLogEdited(boolean detectLogEdited);

    /**
     * Whether an error response has been recorded for this supplemental log edited information.
     *
     * @return true if this supplemental log edited information has an error response recorded against it, false otherwise
     */
    boolean isEditLogAcknowledgeError();

    /**
     * Sets the value denoting if an error response has been recorded for this supplemental log edited information.
     *
     * @param editLogAcknowledgeError Desired value
     */
    void setEditLogAcknowledgeError(final boolean editLogAcknowledgeError);

    /**
     * Whether this supplemental log edited information is edited.
     *
     * @return true if this supplemental log edited information is edited, false otherwise
     */
    boolean isEdited();

    /**
     * Sets the value denoting if this supplemental log edited information is edited.
     *
     * @param value Desired value
     */
    void setEdited(final boolean value);

    /**
     * Converts the instance attributes of the supplemental log edited information to a JSON format
     * that's suitable for the edit driver log message.
     *
     * @return A JSONObject instance usable by the edit driver log message
     */
    JSONObject toJSONFormat();

    /*
     * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
    @Override
    String toString();
}

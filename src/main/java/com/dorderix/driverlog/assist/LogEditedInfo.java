/*
 * Holds three boolean flags: whether a log was edited, whether acknowledging the edit failed, and
 * whether edit detection is on. The first two round-trip through a JSONObject via the JSON
 * constructor and toJSONFormat. The detection flag is never serialized and starts true in both
 * constructors.
 */
package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.pelrarel.ignition.lib.syslog.SysLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEditedInfo implements ILogEditedInfo
{
    private static final String LOG_TAG = LogEditedInfo.class.getSimpleName();

    /**
     * Keys shared by the JSON constructor and toJSONFormat; renaming either stops previously
     * written JSON from being read back.
     */
    private static final String KEY_AUDITED = "ated";
    private static final String KEY_AUDIT_ERROR = "at_error";

    private boolean mEdited;
    /**
     * Stays false when the JSON constructor fails before reading its key.
     */
    private boolean mEditLogAcknowledgeError = false;
    private boolean mDetectLogEdited = true;

    public LogEditedInfo() {}

    public LogEditedInfo(JSONObject jsonObject)
    {
        // The reads run in order, so a missing or non-boolean "ated" skips the "at_error" read as
        // well; both flags keep their defaults and the error is only logged.
        try
        {
            mEdited = jsonObject.getBoolean(KEY_AUDITED);
            mEditLogAcknowledgeError = jsonObject.getBoolean(KEY_AUDIT_ERROR);
        }
        catch (JSONException e)
        {
            SysLog.error(268439569, LOG_TAG, "AuditInfo error", e);
        }
    }

    @Override
    public boolean isDetectLogEdited() {
        return mDetectLogEdited;
    }

    @Override
    public void setDetectLogEdited(boolean detectLogEdited) {
        mDetectLogEdited = detectLogEdited;
    }

    @Override
    public boolean isEdited()
    {
        return mEdited;
    }

    @Override
    public void setEdited(boolean edited)
    {
        mEdited = edited;
    }

    @Override
    public boolean isEditLogAcknowledgeError()
    {
        return mEditLogAcknowledgeError;
    }

    @Override
    public void setEditLogAcknowledgeError(boolean editLogAcknowledgeError)
    {
        mEditLogAcknowledgeError = editLogAcknowledgeError;
    }

    @Override
    public JSONObject toJSONFormat()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(KEY_AUDITED, mEdited);
            jsonObject.put(KEY_AUDIT_ERROR, mEditLogAcknowledgeError);
        }
        catch (JSONException e)
        {
            SysLog.error(268439569, LOG_TAG, "toJSONFormat error", e);
        }
        return jsonObject;
    }

    @Override
    public String toString()
    {
        // Gives the same JSON text as toJSONFormat, such as {"ated":true,"at_error":false}.
        JSONObject jsonObject = toJSONFormat();
        if (jsonObject == null)
            return super.toString();
        else
            return jsonObject.toString();
    }
}

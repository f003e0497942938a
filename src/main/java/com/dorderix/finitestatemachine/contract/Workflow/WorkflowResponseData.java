/*
 * Wraps the key/value answers returned for a step and reads the pressed button id from them.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import java.util.HashMap;
import java.util.Map;

public class WorkflowResponseData
{
    private static final String BUTTON_PRESSED_ID_KEY = "buttonpressedid";
    private final Map<String,String> mResponseValues;

    public WorkflowResponseData(Map<String,String> pResponseValues)
    {
        // The map is copied, so later changes to the caller's map are not seen here.
        mResponseValues = new HashMap<>(pResponseValues);
    }

    /**
     * A missing or non-numeric value yields -1, the same value as ButtonInfo.BUTTON_INDEX_INVALID.
     * For example, "1" returns 1 and "yes" returns -1.
     */
    public int getButtonPressedId()
    {
        String value = mResponseValues.get(BUTTON_PRESSED_ID_KEY);
        int returnValue = -1;

        if (value != null)
        {
            try
            {
                returnValue = Integer.parseInt(value);
            }
            catch (Exception e)
            {
                // Do nothing.
            }
        }

        return returnValue;
    }
}

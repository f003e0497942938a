/*
 * Base description of one workflow step: a step type plus one string of data whose meaning depends
 * on the subclass, such as alert text, prompt text or an activity action. Subclasses extend
 * appendToJsonWriter by calling this version first. So every serialized step starts with a "type"
 * key, whose value comes from WorkflowStepType.getName, before the subclass adds its own keys.
 * requiresInput defaults to true, and WorkflowStateMachine.isAwaitingInput reads it for the active
 * step.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import android.util.JsonWriter;

import java.io.IOException;

public abstract class WorkflowStepInfo
{
    protected static final String INFO_FIELD_TEXT = "text";
    protected static final String INFO_FIELD_CALLID = "callid";
    protected static final String INFO_FIELD_BUTTONS = "buttons";
    protected static final String INFO_FIELD_TITLE = "title";
    protected static final String INFO_FIELD_ACTION = "action";
    private static final String INFO_FIELD_TYPE = "type";
    private static final String INFO_TYPE_NAME_ENTRYPOINT = "entrypoint";
    private static final String INFO_TYPE_NAME_RESULT = "result";
    private static final String INFO_TYPE_NAME_ALERT = "alert";
    private static final String INFO_TYPE_NAME_PROMPT = "prompt";
    private static final String INFO_TYPE_NAME_ACTIVITY = "activity";

    private WorkflowStepType mType;
    private String mData;

    public WorkflowStepInfo(WorkflowStepType pType, String pData)
    {
        setType(pType);
        setData(pData);
    }

    public void setType(WorkflowStepType pType)
    {
        mType = pType;
    }

    public WorkflowStepType getType()
    {
        return mType;
    }

    public String getData()
    {
        return mData;
    }

    public void setData(String pData)
    {
        mData = pData;
    }

    /**
     * Writes into an object the caller has already begun. The type must be set, since getName is
     * called on it.
     */
    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        pWriter.name(INFO_FIELD_TYPE).value(getType().getName());
    }

    /**
     * Steps wait for user input unless a subclass overrides this, as WorkflowResultInfo does.
     */
    public boolean requiresInput()
    {
        return true;
    }

    public static enum WorkflowStepType
    {
        EntryPoint,
        Result,
        Alert,
        Prompt,
        Activity;

        /**
         * Maps each constant to its lowercase JSON name. Alert has no case of its own, so it takes
         * the default branch and becomes "alert".
         */
        public String getName()
        {
            String typeName;

            switch (this)
            {
                case EntryPoint:
                    typeName = INFO_TYPE_NAME_ENTRYPOINT;
                    break;
                case Result:
                    typeName = INFO_TYPE_NAME_RESULT;
                    break;
                case Prompt:
                    typeName = INFO_TYPE_NAME_PROMPT;
                    break;
                case Activity:
                    typeName = INFO_TYPE_NAME_ACTIVITY;
                    break;
                default:
                    typeName = INFO_TYPE_NAME_ALERT;
                    break;
            }

            return typeName;
        }
    }
}

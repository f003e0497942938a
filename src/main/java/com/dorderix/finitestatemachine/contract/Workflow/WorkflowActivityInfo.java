/*
 * Step info for launching an activity. The action string is stored as the base class data and
 * serialized under "action", next to a numeric "callid". An optional Bundle of arguments is held
 * alongside but is not written to JSON.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import android.os.Bundle;
import android.util.JsonWriter;

import java.io.IOException;

public class WorkflowActivityInfo extends WorkflowStepInfo
{
    private int mCallId;
    public static final String ARG_BUNDLE_ISPRIMARY = "IsPrimary";
    public static final String ARG_BUNDLE_OLDESTHOSTEDIT = "OldestHostEdit";

    private Bundle mArgs;

    public WorkflowActivityInfo(String pAction, int pCallId)
    {
        super(WorkflowStepType.Activity, pAction);
        mCallId = pCallId;
    }

    @Override
    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        super.appendToJsonWriter(pWriter);

        // These keys follow the "type" key that the base class has already written.
        pWriter.name("callid").value(mCallId);
        pWriter.name("action").value(getData());
    }

    public Bundle getArgs()
    {
        return mArgs;
    }

    public void setArgs(Bundle pArgs)
    {
        mArgs = pArgs;
    }
}

/*
 * Terminal step info holding a success flag and result text. It never asks for input, and it
 * reports type Result whatever setType was given.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

public class WorkflowResultInfo extends WorkflowStepInfo
{
    private boolean mSuccess;

    public WorkflowResultInfo(Boolean pSuccess, String pText)
    {
        super(WorkflowStepType.Result, pText);
        // pSuccess is unboxed here, so it must not be null.
        setSuccess(pSuccess);
    }

    public boolean isSuccess()
    {
        return mSuccess;
    }

    public void setSuccess(boolean pSuccess)
    {
        mSuccess = pSuccess;
    }

    @Override
    public WorkflowStepType getType()
    {
        return WorkflowStepType.Result;
    }

    @Override
    public boolean requiresInput()
    {
        return false;
    }
}

/*
 * Step info for a text alert that stores its text as the base data, plus an optional title. Its
 * JSON output is "type", then "text", then "title".
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import android.util.JsonWriter;

import java.io.IOException;

public class WorkflowAlertInfo extends WorkflowStepInfo
{
    private String mTitle;

    public WorkflowAlertInfo(String pText)
    {
        super(WorkflowStepType.Alert, pText);
    }

    /**
     * Lets subclasses such as WorkflowPromptInfo reuse the text and title handling under their own
     * step type.
     */
    public WorkflowAlertInfo(WorkflowStepType pType, String pText)
    {
        super(pType, pText);
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String pTitle)
    {
        mTitle = pTitle;
    }

    @Override
    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        super.appendToJsonWriter(pWriter);

        pWriter.name("text").value(getData());
        // The title stays null unless setTitle was called.
        pWriter.name("title").value(getTitle());
    }
}

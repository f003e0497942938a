/*
 * An alert that also carries a list of ButtonInfo choices. It serializes the alert fields, then a
 * "buttons" array with one object per button in insertion order.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WorkflowPromptInfo extends WorkflowAlertInfo
{
    private List<ButtonInfo> mButtons = new ArrayList<>();

    public WorkflowPromptInfo(String pPrompt)
    {
        super(WorkflowStepType.Prompt, pPrompt);
    }

    public List<ButtonInfo> getButtons()
    {
        // Returns the live list, so changes made through it affect what is serialized.
        return mButtons;
    }

    public void addButton(ButtonInfo pButton)
    {
        mButtons.add(pButton);
    }

    @Override
    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        super.appendToJsonWriter(pWriter);

        pWriter.name("buttons").beginArray();
        for (ButtonInfo button : mButtons)
        {
            // Each button writes only name/value pairs, so the object braces are opened and closed
            // here. An empty list yields an empty array.
            pWriter.beginObject();
            button.appendToJsonWriter(pWriter);
            pWriter.endObject();
        }
        pWriter.endArray();
    }
}

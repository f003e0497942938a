/*
 * Describes a dialog button as an input field. It writes InputFieldInfo's JSON keys and then a
 * "type" of "button". The -1 invalid index matches what WorkflowResponseData returns when no
 * button id can be read.
 */
package com.dorderix.finitestatemachine.contract.Workflow;

import android.util.JsonWriter;

import java.io.IOException;

public class ButtonInfo extends InputFieldInfo
{
    public static final int BUTTON_INDEX_POSITIVE = 0;
    public static final int BUTTON_INDEX_NEGATIVE = 1;
    public static final int BUTTON_INDEX_INVALID = -1;

    public ButtonInfo(String pPrompt, int pIndex)
    {
        super(pPrompt, pIndex);
    }

    @Override
    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        super.appendToJsonWriter(pWriter);

        // This key is written after the parent's keys, inside the object that the caller opened.
        pWriter.name("type").value("button");
    }
}

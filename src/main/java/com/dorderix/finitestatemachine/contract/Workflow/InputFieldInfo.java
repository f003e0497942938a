package com.dorderix.finitestatemachine.contract.Workflow;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * One input of a workflow step (a prompt's button, for example): the text shown for it and its
 * index in the step, written into the step's JSON.
 */
public class InputFieldInfo
{
    private static final String INFO_FIELD_TEXT = "text";
    private static final String INFO_FIELD_INDEX = "index";

    private String mPrompt;
    private int mIndex;

    public InputFieldInfo(String pPrompt, int pIndex)
    {
        mPrompt = pPrompt;
        mIndex = pIndex;
    }

    public void appendToJsonWriter(JsonWriter pWriter) throws IOException
    {
        pWriter.name(INFO_FIELD_TEXT).value(mPrompt);
        pWriter.name(INFO_FIELD_INDEX).value(mIndex);
    }
}

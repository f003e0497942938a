/*
 * Lists the ways a comment field can accept input and configures EditTextWithOptionList widgets to
 * match. The configure methods take the input method from the HOS module, map it to a widget
 * InputMode, and load prefilled comments for log edits or for a given duty status. Both modules
 * are fetched from Config on first use and cached in static fields, so later changes to Config are
 * not seen. Prompt text for a duty status comes from the module's diag strings.
 */
package com.pelrarel.ignition.util;

import com.pelrarel.ignition.application.view.EditTextWithOptionList;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.PrefilledCommentsModule;

import java.util.ArrayList;
import java.util.List;

public enum CommentInputMethod
{
	None,
	FreeForm,
	Predefined,
	FreeFormAndPredefined;
	
	public static void configureLogEditCommentField(EditTextWithOptionList editTextWithOptionList)
	{
		editTextWithOptionList.setInputMode(getHosModule().getLogEditorCommentInputMethod().toInputMode());
        editTextWithOptionList.setOptionList(getPrefilledCommentsModule().getLogEditPrefilledComments());
	}
	
	public static void configureManualDutyStatusChangeCommentField(EditTextWithOptionList editTextWithOptionList, int dutyStatus)
	{
		editTextWithOptionList.setInputMode(getHosModule().getManualDutyStatusChangeCommentInputMethod().toInputMode());
        editTextWithOptionList.setOptionList(getPrefilledCommentsForSpecificDutyStatus(dutyStatus));
	}
	
	private EditTextWithOptionList.InputMode toInputMode()
	{
		// None and FreeForm both fall through to Manual, as does any value not listed.
		switch (this)
		{
			case Predefined:
				return EditTextWithOptionList.InputMode.Selection;
			case FreeFormAndPredefined:
				return EditTextWithOptionList.InputMode.ManualOrSelection;
			case None:
			case FreeForm:
			default:
				return EditTextWithOptionList.InputMode.Manual;
		}
	}

	private static HOSModule mHOSModule;
	private static HOSModule getHosModule()
	{
		// Cached for the life of the process after the first lookup.
		if (mHOSModule == null)
		{
			mHOSModule = Config.getInstance().getHosModule();
		}
		return mHOSModule;
	}

    private static PrefilledCommentsModule mPFCModule;
    private static PrefilledCommentsModule getPrefilledCommentsModule()
    {
        if (mPFCModule == null)
        {
            mPFCModule = Config.getInstance().getPrefilledCommentsModule();
        }
        return mPFCModule;
    }
    
    public static List<String> getPrefilledCommentsForSpecificDutyStatus(int dutyStatus)
    {
    	List<String> filteredComments = new ArrayList<String>();
        // Called only to make sure mPFCModule is filled, since the switch reads the field
        // directly.
        getPrefilledCommentsModule();
        
        // Statuses 2 and 3 share the on-duty list. Any other value returns the empty list created
        // above.
        switch (dutyStatus)
        {
            case 0: // off duty
                filteredComments = mPFCModule.getOffDutyPrefilledComments();
                break;
            case 1: // sleeper berth
                filteredComments = mPFCModule.getSleeperPrefilledComments();
                break;
            case 2: // driving
            case 3: // on duty
                filteredComments = mPFCModule.getOnDutyPrefilledComments();
                break;
            default:
                break;

        }
        return filteredComments;
    }
    
    public static String getPromptForPrefilledCommentsByDutyStatus(int dutyStatus) {
        String promptMessage = new String();

        getPrefilledCommentsModule();
        List<String> diagStringlist = mPFCModule.getDiagStrings();
        // Status 2 and any unlisted status return the empty string. Each case picks a fixed diag
        // string by index and keeps the text between its first and second hyphen, so "a-b-c" gives
        // "b".
        switch (dutyStatus)
        {
            case 0: // off duty
            	promptMessage = diagStringlist.get(1).split("-")[1];
                break;
            case 1: // sleeper berth
                promptMessage = diagStringlist.get(3).split("-")[1];
                break;
            case 3: // on duty
                promptMessage = diagStringlist.get(2).split("-")[1];
                break;
        }
        return promptMessage;

    }
}

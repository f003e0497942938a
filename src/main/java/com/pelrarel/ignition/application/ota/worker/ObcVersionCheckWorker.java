/*
 * Runs ObcVersionCheck through the TalkToObcWorker base and reports its answer to a feedback sink.
 * The constructor fills the base fields mTalkToObc and mOnUpdateMessage, and every status message
 * from the check is sent on with publishProgress. onPostExecute turns a null result into false and
 * sends the answer under OBC_VERSION_CHECK_FEEDBACK. setIsFromManualOta reaches into the check
 * object, so it has to be called before the worker runs to have any effect.
 */
package com.pelrarel.ignition.application.ota.worker;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.pelrarel.ignition.worker.TalkToObcWorker;

public class ObcVersionCheckWorker extends TalkToObcWorker<Boolean>
{
    //-------------------------------------------------------------------------------------
    // Public declarations
    //-------------------------------------------------------------------------------------    
    
    public static final String OBC_VERSION_CHECK_FEEDBACK =
            "com.pelrarel.ignition.application.ota.worker.OBC_VERSION_CHECK_FEEDBACK";
    
    //-------------------------------------------------------------------------------------
    // Private declarations
    //-------------------------------------------------------------------------------------
    
    private final IFeedbackSink mFeedback;
    
    //-------------------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------------------  
    
    public ObcVersionCheckWorker(IFeedbackSink feedback)
    {
        mFeedback = feedback;
        // setIsFromManualOta casts this field back to ObcVersionCheck, so the field must keep
        // holding that type.
        mTalkToObc = new ObcVersionCheck();
        mOnUpdateMessage = new IOnUpdateMessage()
        {
            @Override
            public void updateMessage(String message)
            {
                // Each message from the check becomes a progress update of this task.
                publishProgress(message);
            }
        };
    }
    
    //-------------------------------------------------------------------------------------
    // Protected methods
    //-------------------------------------------------------------------------------------
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        boolean newFirwmareAvailable = false;
        // A null result is reported as false, meaning no new firmware.
        if (result != null)
        {
            newFirwmareAvailable = result.booleanValue();
        }
        
        // The sink receives the boolean under OBC_VERSION_CHECK_FEEDBACK, with no extra data.
        mFeedback.processFeedback(
            6, OBC_VERSION_CHECK_FEEDBACK, newFirwmareAvailable, null);
    }

    /**
     * Takes effect only before the check runs, because talkToObc reads the flag only while it
     * runs.
     */
    public void setIsFromManualOta(boolean isFromManualOta)
    {
        ((ObcVersionCheck) mTalkToObc).setIsFromManualOta(isFromManualOta);
    }
}

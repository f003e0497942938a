/*
 * Runs the UpgradeRt2 firmware install through the TalkToObcWorker base and passes its progress
 * and result to a feedback sink. Status messages from the install go through publishProgress to
 * onProgressUpdate, which forwards each single message to the sink under the screen-message key.
 * onPostExecute maps a null result to false and reports it under RT2_UPDATE_RESULT. The
 * constructor fills the base fields mTalkToObc and mOnUpdateMessage that the base uses to run the
 * install.
 */
package com.pelrarel.ignition.application.ota.worker;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.pelrarel.ignition.worker.TalkToObcWorker;

/**
 * Worker for installing downloaded RT2 firmware.
 */
public class UpgradeRT2Worker extends TalkToObcWorker<Boolean>
{
    //-------------------------------------------------------------------------------------
    // Public declarations
    //-------------------------------------------------------------------------------------    
    
    public static final String RT2_UPDATE_RESULT =
            "com.pelrarel.ignition.application.ota.worker.UpgradeRT2Worker.RT2_UPDATE_RESULT";

    //-------------------------------------------------------------------------------------
    // Private constants
    //-------------------------------------------------------------------------------------

    private static final String LOG_TAG = UpgradeRT2Worker.class.getSimpleName();
    
    //-------------------------------------------------------------------------------------
    // Private declarations
    //-------------------------------------------------------------------------------------
    
    private IFeedbackSink mFeedback;
    
    //-------------------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------------------  
    
    public UpgradeRT2Worker(IFeedbackSink feedback)
    {
        mFeedback = feedback;
        // The install itself is done by UpgradeRt2; this class only wires it up and relays its
        // output.
        mTalkToObc = new UpgradeRt2();
        mOnUpdateMessage = new IOnUpdateMessage()
        {
            @Override
            public void updateMessage(String message)
            {
                // Each install message becomes a progress update, which onProgressUpdate then
                // forwards to the sink.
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
        
        boolean upgraded = false;
        // A null result is reported as a failed upgrade.
        if (result != null)
        {
            upgraded = result.booleanValue();
        }
        
        // The final result is sent with no extra data, unlike progress messages, which carry their
        // text.
        mFeedback.processFeedback(
            6, RT2_UPDATE_RESULT, upgraded, null);
    }
    
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);

        // Only an update with exactly one value is forwarded, and only when a sink exists. For
        // example, publishProgress("Installing") reaches the sink with true and "Installing"; an
        // update with two values is dropped.
        if (values.length == 1 && mFeedback != null)
        {
            mFeedback.processFeedback(
                    6,
                    "com.pelrarel.ignition.application.ota.worker.TalkToObcWorker.UPDATE_SCREEN_MESSAGE",
                    true,
                    values[0]);
        }
    }
}

/*
 * Runs the UpgradeRelay firmware install through the TalkToObcWorker base and relays its progress
 * and outcome to a feedback sink. The constructor fills the base fields mTalkToObc and
 * mOnUpdateMessage, and each message from the install is passed on through publishProgress.
 * onProgressUpdate forwards single messages to the sink under the screen-message key.
 * onPostExecute turns a null result into false and reports it under RELAY_UPDATE_RESULT.
 */
package com.pelrarel.ignition.application.ota.worker;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.pelrarel.ignition.worker.TalkToObcWorker;

public class UpgradeRelayWorker extends TalkToObcWorker<Boolean>
{
    //-------------------------------------------------------------------------------------
    // Private constants
    //-------------------------------------------------------------------------------------

    private static final String LOG_TAG = UpgradeRelayWorker.class.getSimpleName();
    
    //-------------------------------------------------------------------------------------
    // Public declarations
    //-------------------------------------------------------------------------------------
    
    public static final String RELAY_UPDATE_RESULT =
            "com.pelrarel.ignition.application.ota.worker.UpgradeRelayWorker.RELAY_UPDATE_RESULT"; 
    
    //-------------------------------------------------------------------------------------
    // Private declarations
    //-------------------------------------------------------------------------------------
    
    private IFeedbackSink mFeedback;
    
    //-------------------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------------------
    
    public UpgradeRelayWorker(IFeedbackSink feedback)
    {
        mFeedback = feedback;
        // The install itself is done by UpgradeRelay; this class only wires it up and relays its
        // output.
        mTalkToObc = new UpgradeRelay();
        mOnUpdateMessage = new IOnUpdateMessage()
        {
            @Override
            public void updateMessage(String message)
            {
                // Each install message becomes a progress update, which onProgressUpdate handles.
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
        
        // With a null sink, both the result and the progress messages are dropped, and no
        // exception is thrown.
        if (mFeedback != null)
        {
            mFeedback.processFeedback(
                6, RELAY_UPDATE_RESULT, upgraded, null);
        }
    }
    
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);

        // Only an update with exactly one value is forwarded. For example,
        // publishProgress("Writing") reaches the sink as true with "Writing"; an update with no
        // values or two values is ignored.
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

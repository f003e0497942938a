/*
 * Runs ManualDutyStatusStopObc through the TalkToObcWorker base and reports its Boolean result to
 * an optional feedback sink under FORCE_STOP_SEND_FEEDBACK.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.worker.TalkToObcWorker;

public class ManualDutyStatusStopObcWorker extends TalkToObcWorker<Boolean>
{
    public static final String FORCE_STOP_SEND_FEEDBACK = "com.pelrarel.ignition.application.vehicle.worker.ManualDutyStatusStopObcWorker.FORCE_STOP_SEND_FEEDBACK";

    private IFeedbackSink mFeedback;


    public ManualDutyStatusStopObcWorker(final IFeedbackSink feedback)
    {
        mFeedback = feedback;
        mTalkToObc = new ManualDutyStatusStopObc();
    }

    @Override
    protected void onPostExecute(final Boolean result)
    {
        if (mFeedback != null)
        {
            // The result is passed as both payload arguments. A null sink skips the report, but
            // the base onPostExecute still runs.
            mFeedback.processFeedback(6, FORCE_STOP_SEND_FEEDBACK, result, result);
        }
        super.onPostExecute(result);
    }
}

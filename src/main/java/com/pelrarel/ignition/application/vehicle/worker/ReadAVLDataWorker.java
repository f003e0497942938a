/*
 * Runs ReadAvlData through the TalkToObcWorker base and forwards its success flag and AVL record
 * to an optional feedback sink under COM_AVL_DATA_READ.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.worker.TalkToObcWorker;

public class ReadAVLDataWorker extends TalkToObcWorker<Tuple<Boolean, AvlData>>
{
    private static final String LOG_TAG = "ReadAVLDataWorker";

    public static final String COM_AVL_DATA_READ = "com_AVL_data_read";

    private final IFeedbackSink mFeedback;

    public ReadAVLDataWorker(final IFeedbackSink feedback)
    {
        // The one-argument form does the full read, including connecting and refreshing OBC info,
        // rather than an AVL-only read.
        this(feedback, false);
    }

    public ReadAVLDataWorker(final IFeedbackSink feedback, final boolean readOnlyAvl)
    {
        mFeedback = feedback;
        mTalkToObc = new ReadAvlData(readOnlyAvl);
    }

    @Override
    protected void onPostExecute(final Tuple<Boolean, AvlData> dataResultTuple)
    {
        // A null sink or a null tuple skips the report; the base onPostExecute runs in every case.
        if (mFeedback != null && dataResultTuple != null)
        {
            mFeedback.processFeedback(6, COM_AVL_DATA_READ, dataResultTuple.getFirst(), dataResultTuple.getSecond());
        }
        super.onPostExecute(dataResultTuple);
    }
}

/*
 * Syncs the driver's form templates with the server in the background, then tells an optional
 * feedback sink how it went. One MessageNetResults instance links the two phases. doInBackground
 * passes it to MessageUtils.syncFormTemplate, and onPostExecute reads its network flag and
 * response status on the UI thread.
 */
package com.dorderix.messaging.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.worker.ISynFormTemplateWorker;
import com.dorderix.messaging.form.MessageUtils;

import java.util.List;

/**
 * The <code>SyncFormTemplateWorker</code> Sync Form Templates With Server Task
 */
@SuppressWarnings("rawtypes")
public class SyncFormTemplateWorker extends AsyncTask<Object, Void, Boolean>
                                    implements ISynFormTemplateWorker
{
    public boolean sendResult = false;
    private IFeedbackSink mFeedback;
    /**
     * Only read after the background step, since onPostExecute runs after doInBackground has
     * returned.
     */
    private MessageNetResults mMessageNetResults = new MessageNetResults();
    private String mDriverId; 
    private List<IFormTemplateHandle> mFormTemplateHandleList; 

    public SyncFormTemplateWorker(IFeedbackSink feedback, String driverId, 
            List<IFormTemplateHandle> formTemplateHandleList)
    {
        mFeedback = feedback;
        mDriverId =driverId;
        mFormTemplateHandleList = formTemplateHandleList;
    }

    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Boolean doInBackground(Object... params)
    {
        // The varargs params are ignored, and all inputs come from the constructor.
        return (MessageUtils.syncFormTemplate(mDriverId, mFormTemplateHandleList, mMessageNetResults));
    }

    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (mFeedback == null)
        {
            return;
        }

        // The feedback key depends on network availability, not on the sync result, which is
        // passed separately.
        if (mMessageNetResults.isNetAvailable())
        {
            mFeedback.processFeedback(4, "com.dorderix.messaging.worker.success", result, mMessageNetResults.getResponseStatus());
        }
        else
        {
            mFeedback.processFeedback(4, "com.dorderix.messaging.worker.network.not.available", result, mMessageNetResults.getResponseStatus());
        }
    }
}

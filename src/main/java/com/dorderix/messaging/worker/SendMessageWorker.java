/*
 * Sends or replies to a stored message in the background and reports the outcome to a feedback
 * sink on the UI thread. The message's type and whether it has a reply message ID together select
 * one of four MessagingApplication calls. Each call gets only the message ID and a fresh
 * MessageNetResults.
 */
package com.dorderix.messaging.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageNetResults;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.utility.StringUtils;

public class SendMessageWorker extends AsyncTask<Void, Void, Boolean>
{
    public static final String SEND_MESSAGE_WORKER = "SendMessageWorker";

    /**
     * Public and set by doInBackground, so after the task runs it holds the last send outcome.
     */
    public boolean sendResult = false;

    private IFeedbackSink mFeedback;
    public IMessage mMessage;

    public SendMessageWorker(IFeedbackSink mFeedback, IMessage message)
    {
        this.mFeedback = mFeedback;
        this.mMessage = message;
    }

    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        MessageNetResults messageNetResults = new MessageNetResults();

        // message type 2 is a form message
        if(mMessage.getMessageType() == MessageType.TYPE_FORM)
        {
            // An empty reply message ID means a new message, otherwise an answer to an earlier
            // one; for example, a form message with a reply ID set goes to replyFormMessage.
            if(StringUtils.isEmpty(mMessage.getReplyMessageID()))
            {
                sendResult = MessagingApplication.getInstance().sendFormMessage(mMessage.getMessageId(), messageNetResults);
            }
            else
            {
                sendResult = MessagingApplication.getInstance().replyFormMessage(mMessage.getMessageId(), messageNetResults);
            }
        }
        else
        {
            if(StringUtils.isEmpty(mMessage.getReplyMessageID()))
            {
                sendResult = MessagingApplication.getInstance().sendMessage(mMessage.getMessageId(), messageNetResults);
            }
            else
            {
                sendResult = MessagingApplication.getInstance().replyMessage(mMessage.getMessageId(), messageNetResults);
            }
        }

        return sendResult;
    }

    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // The sink must be non-null, since it is called without a check.
        mFeedback.processFeedback(4, SEND_MESSAGE_WORKER, result, null);
    }
}

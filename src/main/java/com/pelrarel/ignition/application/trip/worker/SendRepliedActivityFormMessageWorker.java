/*
 * Sends a form message through the messaging service, resolved from the container, on a background
 * thread. It then reports whether the send succeeded to the feedback sink under channel 4, with no
 * payload. Only the message's ID goes to sendFormMessage.
 */
package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.MessageNetResults;

public class SendRepliedActivityFormMessageWorker extends AsyncTask<Void, Void, Boolean>
{
    public static final String SEND_REPLY_ACTIVITY_MESSAGE_WORKER = "com.dorderix.messaging.worker.SendMessageWorker.SEND_REPLY_ACTIVITY_MESSAGE_WORKER";

    private IFeedbackSink mFeedback;
    
    public IMessage mMessage;
    
    public SendRepliedActivityFormMessageWorker(IFeedbackSink feedback, IMessage message) {
        mFeedback = feedback;
        mMessage = message;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) 
    {
        // A null message returns false before the messaging service is resolved, so the feedback
        // still fires as a failure.
        if (mMessage == null) {
            return false;
        }

        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        // A new results holder is made for each send, and nothing here reads it afterwards.
        MessageNetResults results = new MessageNetResults();
        
        return messaging.sendFormMessage(mMessage.getMessageId(), results);
    }
     
    @Override
    protected void onPostExecute(Boolean backgroundResult) 
    {
        super.onPostExecute(backgroundResult);

        // mFeedback is used without a null check, so a sink must be supplied to the constructor.
        mFeedback.processFeedback(4, SEND_REPLY_ACTIVITY_MESSAGE_WORKER, backgroundResult, null);
    }
}

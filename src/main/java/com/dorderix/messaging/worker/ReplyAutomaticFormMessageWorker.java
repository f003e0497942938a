/*
 * Replies with automated forms in the background and reports to an optional feedback sink on the
 * UI thread. doInBackground picks the source of the reply: the form message if one is set,
 * otherwise the activity detail. Either way, the reply form numbers and the logged-in driver ID go
 * to MessageUtils.replyWithAutomatedForms.
 */
package com.dorderix.messaging.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.form.MessageUtils;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.List;

/**
 * The <code>ReplyAutomaticFormMessageWorker</code> Represents an action to reply an automatic form message.
 */
public class ReplyAutomaticFormMessageWorker extends AsyncTask<Void, Void, Boolean>
{
    /**
     * Nothing in this class changes this field, so the worker always reports true, whatever the
     * reply call did.
     */
    private boolean mSendResult = true;
    private IFeedbackSink mFeedback;
    private IMessage mMessage; 
    private IActivityDetail mActivityDetail; 
    private List<String> mReplyFormNumberList; 

    public ReplyAutomaticFormMessageWorker(IFeedbackSink feedback,IMessage message,
                                           IActivityDetail activitytDetail, List<String> replyFormNumberList)
    {
        mFeedback = feedback;
        mMessage = message;
        mActivityDetail = activitytDetail;
        mReplyFormNumberList = replyFormNumberList;
    }

    /**
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        // message type 2 is a form message
        if ( (mMessage != null) && (mMessage.getMessageType() == MessageType.TYPE_FORM) )
        {
            // The cast relies on every TYPE_FORM message implementing IFormMessage.
            IFormMessage formMessage = (IFormMessage)mMessage;
            IFormTemplate tempTemplate = formMessage.getFormTemplate();
            // A missing form template counts as not automated, and the activity detail argument is
            // null on this path.
            MessageUtils.replyWithAutomatedForms(formMessage, null, ((tempTemplate != null) ? tempTemplate.isAutomatedForm():false),
                                                mReplyFormNumberList, LoginApplication.getInstance().getDriverId());
        }
        else if ( mActivityDetail != null )
        {
            // Reached only when the message is null or not a form; if the detail is null too, no
            // reply is sent but true is still returned.
            MessageUtils.replyWithAutomatedForms(null,mActivityDetail, false,
                    mReplyFormNumberList, LoginApplication.getInstance().getDriverId());
        }
        return mSendResult;
    }

    /**
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // The sink is optional, and without it the result is dropped.
        if (mFeedback != null)
        {
            mFeedback.processFeedback(6, "ReplyAutomaticFormMessageWorker", result, null);
        }
    }
}

/*
 * Sends the system log in the background through SysLogUtils.sendSysLog, then passes a success
 * flag and the full SysLogSendResults to the feedback sink under DBG_SEND_SYSTEM_LOG with action
 * 4.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.common.syslog.SysLogSendResults;
import com.pelrarel.ignition.common.syslog.SysLogUtils;

public class SendSystemLogWorker extends AsyncTask<Void, Void, Boolean> {
    
    public final static String DBG_SEND_SYSTEM_LOG = "sendsyslog"; 
    
    private IFeedbackSink m_feedback;
    private SysLogSendResults sendResult;
    
    public SendSystemLogWorker(IFeedbackSink feedbackSink)
    {
        m_feedback = feedbackSink;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) 
    {          
        sendResult = SysLogUtils.sendSysLog(true, true);

        // A result code of 0 counts as success; any other code is reported as failure.
        if(sendResult.getResult() == 0){
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) 
    {  
        super.onPostExecute(result);
        
        m_feedback.processFeedback(4, SendSystemLogWorker.DBG_SEND_SYSTEM_LOG, result, sendResult);
    }
    
}

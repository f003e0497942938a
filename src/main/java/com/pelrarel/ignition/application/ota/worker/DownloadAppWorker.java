/*
 * Downloads the application update package on a background thread and reports whether it arrived
 * intact to a feedback sink. doInBackground asks the OTA application singleton to resume the
 * download for the key "update_xrs_app" and then checks the file with checkOtaFileByKey. If the
 * file check rejects the download, it is logged and counted as failed, and the pair of steps is
 * tried again, at most twice in all. onPostExecute runs after the background work and passes the
 * final boolean to the sink under APP_UPDATE_RESULT.
 */
package com.pelrarel.ignition.application.ota.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;

/**
 * AsyncWorker that downloads the latest application update.
 */
public class DownloadAppWorker extends AsyncTask<Void, String, Boolean>
{
	//-------------------------------------------------------------------------------------
    //private declarations
    //-------------------------------------------------------------------------------------
    private IFeedbackSink   m_feedback;

    //-------------------------------------------------------------------------------------
    //public declarations
    //-------------------------------------------------------------------------------------

    public static final String APP_UPDATE_RESULT =
            "com.pelrarel.ignition.application.ota.worker.DownloadAppWorker.APP_UPDATE_RESULT";

    //-------------------------------------------------------------------------------------
    //private constants
    //-------------------------------------------------------------------------------------

    private static final String TAG = "DownloadAppWorker";

    //-------------------------------------------------------------------------------------
    //constructor
    //-------------------------------------------------------------------------------------
    public DownloadAppWorker(IFeedbackSink feedback)
    {
        // The sink must be non-null, because onPostExecute calls it without a check.
        m_feedback = feedback;
    }


    //-------------------------------------------------------------------------------------
    //protected methods
    //-------------------------------------------------------------------------------------

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean downloaded = false;
        int downloadCount = 0;
        // The loop ends at the first verified download or after two passes. For example, if the
        // first pass fails its file check and the second succeeds, the result is true; if both
        // fail, it is false.
        while (!downloaded && downloadCount < 2)
        {
            downloaded = OTAApplication.getInstance().resumePackageDownloaderByKey("update_xrs_app");
            // A download reported as done still counts as failed when the file check rejects it,
            // which makes the loop try again.
            if(downloaded && !OTAApplication.getInstance().checkOtaFileByKey("update_xrs_app"))
            {
                String errorMsg = "The File is incomplete " + "update_xrs_app";
                SysLog.error(SysLog.SL_MODULE_OTA, TAG, errorMsg, null);
                downloaded = false;
            }
            downloadCount ++;
        }

        return downloaded;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // Delivers the result under APP_UPDATE_RESULT; the last argument carries no extra data for
        // this key.
        m_feedback.processFeedback(6, APP_UPDATE_RESULT, result, null);
    }
}

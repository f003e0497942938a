/*
 * Downloads the relay firmware and database files that the OTA application marks as needed, and
 * reports whether all of them arrived. onPreExecute starts a tick posted on the wait view once per
 * second. While the main download status stays NOT_START or RECEIVE_ERROR, the tick counts
 * seconds; as soon as it sees any other status, it pins the counter at -1. doInBackground fetches
 * each needed file through downloadRelayFile, which retries with a file check and stops retrying
 * once the counter reaches START_TIME_OUT. onPostExecute chooses the feedback key from the
 * counter: RELAY_DOWNLOAD_RESULT_NOT_START past the timeout, otherwise RELAY_DOWNLOAD_RESULT.
 */
package com.pelrarel.ignition.application.ota.worker;

import android.os.AsyncTask;
import android.view.View;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.util.DownLoader;

public class DownloadRelayWorker extends AsyncTask<Void, String, Boolean>
{
	//-------------------------------------------------------------------------------------
    //private declarations
    //-------------------------------------------------------------------------------------

    private final IFeedbackSink mFeedbackSink;
    /**
     * Used only as a handler for posting the timeout tick; when null, no tick runs and
     * mStartSeconds stays 0.
     */
    private final View mWaitView;
    private final OTAApplication mOtaApplication;
    /**
     * Written by the tick on the view's thread and read by the retry loop and onPostExecute. Once
     * it is -1 it stays -1, because the increment branch requires a value other than -1.
     */
    private int mStartSeconds;

    //-------------------------------------------------------------------------------------
    //public declarations
    //-------------------------------------------------------------------------------------

    public static final String RELAY_DOWNLOAD_RESULT =
            "com.pelrarel.ignition.application.ota.worker.DownloadRelayWorker.RELAY_DOWNLOAD_RESULT";
    /**
     * Sent instead of RELAY_DOWNLOAD_RESULT when the counter rose above START_TIME_OUT without the
     * download leaving NOT_START or RECEIVE_ERROR.
     */
    public static final String RELAY_DOWNLOAD_RESULT_NOT_START =
            "com.pelrarel.ignition.application.ota.worker.DownloadRelayWorker.RELAY_DOWNLOAD_RESULT_NOT_START";

    //-------------------------------------------------------------------------------------
    //private constants
    //-------------------------------------------------------------------------------------

    private static final int START_TIME_OUT = 30;
    /**
     * Upper bound on attempts for each file in downloadRelayFile.
     */
    private static final int MAX_DOWNLOAD_COUNT = 3;
    private static final String LOG_TAG = DownloadRelayWorker.class.getSimpleName();

    //-------------------------------------------------------------------------------------
    //constructor
    //-------------------------------------------------------------------------------------

    public DownloadRelayWorker(View waitView, IFeedbackSink feedback)
    {
        mFeedbackSink = feedback;
        mStartSeconds = 0;
        mWaitView = waitView;
        mOtaApplication = OTAApplication.getInstance();
    }


    @Override
    protected void onPreExecute() {
        // Without a view there is no start-timeout tracking, so the timeout never limits retries.
        if (mWaitView != null)
        {
            mWaitView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The tick keeps rescheduling itself until the task has finished, and then
                    // stops posting.
                    if(getStatus() != Status.FINISHED)
                    {
                        DownLoader.DownLoadStatus downloadStatus = mOtaApplication.getObcMainDownLoadStatus();
                        // Example: 31 ticks with the status still NOT_START give 31, which exceeds
                        // 30, so the NOT_START key is reported. A single tick that sees any other
                        // status sets -1 for good.
                        if (mStartSeconds != -1
                                && (downloadStatus == DownLoader.DownLoadStatus.NOT_START
                                || downloadStatus == DownLoader.DownLoadStatus.RECEIVE_ERROR))
                        {
                            mStartSeconds++;
                        }
                        else
                        {
                            mStartSeconds = -1;
                        }
                        // Reposting after 1000 ms makes mStartSeconds approximate the number of
                        // seconds spent waiting for the download to start.
                        mWaitView.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // If no OBC file is needed at all, the task reports success without downloading anything.
        if (!mOtaApplication.isNeedDownloadObc())
        {
            return true;
        }
        
        boolean mainFileDownloaded = false;
        boolean coFileDownloaded = false;
        boolean jDbFileDownloaded = false;
        boolean tDbFileDownloaded = false;
        
        // Files are fetched one after another, and a file that is not flagged as needed counts as
        // done. An exception stops the sequence, leaving that file's flag and every later flag
        // false, so the overall result is false.
        try
        {
            if (mOtaApplication.isNeedUpdateObcMainPro())
            {
                mainFileDownloaded = downloadRelayFile("update_xrs_relay_main");
            }
            else
            {
                mainFileDownloaded = true;
            }
            
            coFileDownloaded = false;
            if (mOtaApplication.isNeedUpdateObcCoPro())
            {
                coFileDownloaded = downloadRelayFile("update_xrs_relay_co");
            }
            else
            {
                coFileDownloaded = true;
            }
            
            jDbFileDownloaded = false;
            if (mOtaApplication.isNeedUpdateObcJDb())
            {
                jDbFileDownloaded = downloadRelayFile("update_xrs_relay_jurisdiction");
            }
            else
            {
                jDbFileDownloaded = true;
            }
            
            tDbFileDownloaded = false;
            if (mOtaApplication.isNeedUpdateObcTDb())
            {
                tDbFileDownloaded = downloadRelayFile("update_xrs_relay_toll");
            }
            else
            {
                tDbFileDownloaded = true;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, e.getMessage());
        }
        
        // Every file must be done. For example, if main and co succeed but toll fails, the result
        // is false.
        return mainFileDownloaded && coFileDownloaded && jDbFileDownloaded && tDbFileDownloaded;
    }

    /**
     * download the relay file by the filename up to MAX_DOWNLOAD_COUNT times, stopping once the start timeout is reached
     * */
    private boolean downloadRelayFile(String filename)
    {
        boolean downloaded = false;
        int downloadCount = 0;
        
        // Retries stop at a verified download, after MAX_DOWNLOAD_COUNT attempts, or once the
        // counter has reached 30. If the counter is already 30 or more when a file is requested,
        // no attempt is made and false is returned. A value of -1 never limits the retries.
        while (!downloaded && downloadCount < MAX_DOWNLOAD_COUNT && mStartSeconds < START_TIME_OUT)
        {
            downloaded = mOtaApplication.resumePackageDownloaderByKey(filename);
            // A failed file check turns the attempt into a failure so the loop tries again.
            if (downloaded && !mOtaApplication.checkOtaFileByKey(filename))
            {
                downloaded = false;
            }
            downloadCount++;
        }
        
        return downloaded;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        // The NOT_START key is chosen only for values above 30, such as 31; -1 or any value up to
        // 30 selects RELAY_DOWNLOAD_RESULT.
        if(mStartSeconds > START_TIME_OUT )
        {
            mFeedbackSink.processFeedback(
                    6, RELAY_DOWNLOAD_RESULT_NOT_START, result, null);
        }
        else
        {
            mFeedbackSink.processFeedback(
                    6, RELAY_DOWNLOAD_RESULT, result, null);
        }
    }
}

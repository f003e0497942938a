/*
 * Downloads the four relay files needed for an RT2 upgrade in a fixed order (main, co,
 * jurisdiction, toll) and stops at the first file that cannot be downloaded and verified.
 * processDownloadFile gives each file up to MAX_DOWNLOAD_COUNT attempts, each a resumed download
 * followed by a file check through the OTA application singleton. Unlike the relay download
 * worker, it consults no need flags and has no start timeout. onPostExecute reports the result
 * under RT2_DOWNLOAD_RESULT, together with a flag that tells whether any file check failed.
 */
package com.pelrarel.ignition.application.ota.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;

public class DownloadRt2UpgradeFilesWorker extends AsyncTask<Void, String, Boolean>
{
	//-------------------------------------------------------------------------------------
    //private declarations
    //-------------------------------------------------------------------------------------

	private IFeedbackSink m_feedback;
    /**
     * Set to true on any failed file check, even when a later attempt for the same file succeeds,
     * and nothing here resets it. A true flag alongside a true result therefore means a retry
     * recovered.
     */
    private boolean mIsCheckSumError = false;
	//-------------------------------------------------------------------------------------
    //public declarations
    //-------------------------------------------------------------------------------------
	public static final String RT2_DOWNLOAD_RESULT =
            "com.pelrarel.ignition.application.ota.worker.DownloadRt2UpgradeFilesWorker.RT2_DOWNLOAD_RESULT";

    //-------------------------------------------------------------------------------------
    //private constants
    //-------------------------------------------------------------------------------------

    private static final int MAX_DOWNLOAD_COUNT = 3;
    private static final String TAG = DownloadRt2UpgradeFilesWorker.class.getSimpleName();

    //-------------------------------------------------------------------------------------
    //constructor
    //-------------------------------------------------------------------------------------
	public DownloadRt2UpgradeFilesWorker(IFeedbackSink feedback )
	{
	    m_feedback = feedback;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean downloadResult = false;

        try
        {
            // Each early return skips the remaining files. For example, if co fails, jurisdiction
            // and toll are never attempted.
            downloadResult = processDownloadFile("update_xrs_relay_main");
            if (!downloadResult)
            {
                return false;
            }

            downloadResult = processDownloadFile("update_xrs_relay_co");
            if (!downloadResult)
            {
                return false;
            }

            downloadResult = processDownloadFile("update_xrs_relay_jurisdiction");
            if (!downloadResult)
            {
                return false;
            }

            downloadResult = processDownloadFile("update_xrs_relay_toll");
        }
        catch (Exception e2)
        {
            // Any exception during the sequence is logged and reported as a failed download.
            SysLog.error(SysLog.SL_MODULE_OTA, TAG, "Download files for Rt2 upgrade failed", e2);
            downloadResult = false;
        }

        return downloadResult;
    }

    private boolean processDownloadFile(String key)
    {
        boolean result = false;
        int downloadCount = 0;

        // For example, if the first attempt fails its check and the second passes, the method
        // returns true after two attempts; three failures in a row return false.
        while(!result && downloadCount < MAX_DOWNLOAD_COUNT)
        {
            result = OTAApplication.getInstance().resumePackageDownloaderByKey(key);
            if(result && !OTAApplication.getInstance().checkOtaFileByKey(key))
            {
                result = false;
                // Records the checksum failure for onPostExecute before the loop retries.
                mIsCheckSumError = true;
            }
            downloadCount++;
        }
        return result;
    }
    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // The fourth argument carries the checksum-failure flag, so the receiver can tell a failed
        // file check from other failures.
        m_feedback.processFeedback(
            6, RT2_DOWNLOAD_RESULT, result, mIsCheckSumError);
    }
}

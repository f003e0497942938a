/*
 * Loads one video setting in the background through RetrieveVideoSettings, shows progress text in
 * an optional wait view and reports the result to an optional feedback sink. Messages from the
 * operation travel through publishProgress to onProgressUpdate on the UI thread, which updates the
 * view. The final Boolean goes to the sink under a fixed key.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.IOnUpdateMessage;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.xrsmainlibs.R;

public class RetrieveVideoSettingWorker extends AsyncTask<Void, String, Boolean>
{

    private static final String LOG_TAG = "RetrieveVideoSettingWorker";

    /**
     * Key sent with the result so the sink can tell this report apart from others.
     */
    public final static String COM_REFRESH_CAMERA_LIST =
            "com.pelrarel.ignition.application.setting.worker.RetrieveCameraListWorker";

    private IFeedbackSink mFeedback;
    private CommonWaitView mCommonWaitView;
    /**
     * Built once in the constructor from the setting id and used by doInBackground.
     */
    private final RetrieveVideoSettings mRetrieveVideoSettings;

    /**
     * Creates a worker that reports its progress to the given wait view.
     */
    public RetrieveVideoSettingWorker(final int settingId, final CommonWaitView commonWaitView)
    {
        this (settingId, commonWaitView, null);
    }

    /**
     * The feedback sink may be null, and then the result is dropped; the wait view may also be
     * null.
     */
    public RetrieveVideoSettingWorker(final int settingId, final CommonWaitView commonWaitView,
            IFeedbackSink feedBack)
    {
        mRetrieveVideoSettings = new RetrieveVideoSettings(settingId);
        mCommonWaitView = commonWaitView;
        mFeedback = feedBack;
    }

    /**
     * Only a call with exactly one value updates the view; a missing view or any other count is
     * ignored.
     */
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        if (values != null)
        {
            if (values.length == 1)
            {
                if (mCommonWaitView != null)
                {
                    mCommonWaitView.updateView(values[0]);
                }
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Update Progress
        String progress = IgnitionApp.getContext().getString(R.string.video_camera_retrieve_msg);
        // An initial message is shown before the operation starts, so the view has text even if
        // the operation publishes nothing.
        publishProgress(progress);

        // Each message from the operation is forwarded through publishProgress, so it reaches the
        // view on the UI thread and not the worker thread.
        return mRetrieveVideoSettings.doOperation(new IOnUpdateMessage()
        {
            @Override
            public void updateMessage(String message)
            {
                // Update Progress
                publishProgress(message);
            }
        });
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        if (mFeedback != null)
        {
            mFeedback.processFeedback(6, COM_REFRESH_CAMERA_LIST, result, null);
        }
    }

}

/*
 * Looks up a camera by its SSID on a background thread and tries to connect to it through the
 * camera manager. The result then goes to the feedback sink on the UI thread with code 7. If no
 * camera matches the SSID, or the connection attempt fails, the reported value is false.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.entity.Camera;

/**
 * Connect camera worker.
 *
 */
public class ConnectCameraWorker extends AsyncTask<Void, String, Boolean> 
{
	private final IFeedbackSink mFeedback;
	private final String mCameraSsid;
	
	/**
	 * Constructor.
	 * @param feedback
	 * @param cameraSsid
	 */
	public ConnectCameraWorker(IFeedbackSink feedback, String cameraSsid)
	{
		mFeedback = feedback;
		mCameraSsid = cameraSsid;
	}	

	/**
	 * doInBackground.
	 */
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		// Try to connect to camera.
		Camera camera = CameraManager.getInstance().getCameraBySsid(mCameraSsid);
		if(camera != null)
		{
			if(CameraManager.getInstance().tryToConnectToCamera(camera,false))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean isConnected)
	{
		super.onPostExecute(isConnected);
		// The message and payload are null, so the boolean is the only result the sink receives.
		mFeedback.processFeedback(7, null, isConnected, null);
	}
}

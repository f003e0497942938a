package com.pelrarel.ignition.service.task;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;

import java.util.List;

/**
 * Periodic task that attempts one connection to the first known camera and logs the outcome.
 */
public class VideoHeartbeatTask extends ITask
{
	/**
	 * Tag used to log messages to the Logger service.
	 */
	private static final String LOG_TAG = VideoHeartbeatTask.class.getSimpleName();

	/**
	 * Reference to the {@code CameraManager} instance.
	 */
	private final CameraManager mCameraManager;
	/**
	 * Kept as a field so log can prefix each message with the camera's SSID.
	 */
	private String mCameraSsid;

	/**
	 * Constructs an instance of the {@code VideoHeartbeatTask} class.
	 */
	public VideoHeartbeatTask()
	{
		mCameraManager = CameraManager.getInstance();
	}

	/**
	 * Implements the main algorithm for this task.
	 */
	@Override
	public void execute()
	{
		List<?> cameras = mCameraManager.getAllCameras();
		// Skips this run when no camera is registered.
		if (cameras.isEmpty())
		{
			return;
		}
		Camera camera = (Camera) cameras.get(0);
		mCameraSsid = camera.getSsid();

		log("Attempting to connect to camera");

		// Success and failure are only logged, with no retry here.
		if (mCameraManager.tryToConnectToCamera(camera, true))
		{
			log("Successfully connected to camera");
		}
		else
		{
			log("Failed to connect to camera");
		}
	}

	/**
	 * Logs the specified message, prepended with the camera's SSID.
	 *
	 * @param message The message to write to output
	 */
	private void log(String message)
	{
		// Before execute sets the SSID the prefix shows "null".
		message = String.format("[%1$s] %2$s", mCameraSsid, message);

		CommonUtils.printLog(message);
		Logger.get().v(LOG_TAG, message);
	}
}

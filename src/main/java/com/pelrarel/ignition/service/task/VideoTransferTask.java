package com.pelrarel.ignition.service.task;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.common.FileUploadStatus;
import com.pelrarel.ignition.application.video.common.XRSNotification;
import com.pelrarel.ignition.application.video.entity.Video;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.VideoModule;
import com.pelrarel.ignition.service.thread.VideoTransferThread;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;

public class VideoTransferTask extends CommonFileTransferTask
{
	/**
	 * Tag used to log messages to the Logger service.
	 */
	private static final String LOG_TAG = VideoTransferTask.class.getSimpleName();

	/**
	 * Reference to the {@code VideoManager} instance.
	 */
	private final VideoManager mVideoManager;

	/**
	 * Reference to the {@code VideoModule} instance.
	 */
	private final VideoModule mVideoModule;

	/**
	 * Reference to the {@code VideoTransferThread} instance.
	 */
	private final VideoTransferThread mVideoTransferThread;

	/**
	 * Reference to the {@code IgnitionApp} application context.
	 */
	private final Context mContext;

	/**
	 * Reference to the {@code VideoApplication} notification instance.
	 */
	private final XRSNotification mNotification;

	/**
	 * Constructs an instance of the {@code VideoTransferTask} class.
	 */
	public VideoTransferTask()
	{
		Logger.get().d(LOG_TAG, "VideoTransferTask(): begin");

		mVideoManager = VideoManager.getInstance();
		mVideoModule = Config.getInstance().getVideoModule();
		mVideoTransferThread = VideoTransferThread.getInstance();
		mContext = IgnitionApp.getContext();

		mNotification = VideoApplication.getNotificationInstance();

		Logger.get().d(LOG_TAG, "VideoTransferTask(): end");
	}

	/**
	 * Implements the main algorithm for this task.
	 */
	@Override
	protected void continueExecution()
	{
		Logger.get().z(LOG_TAG, "execute(): begin");

		// determine if there is an FTP location provided for uploading.
		String ftpHost = mVideoModule.getFtpHost();
		String ftpUserName = mVideoModule.getFtpUserName();

		// if the FTP host and/or the user name are not provided, exit
		if (StringUtils.isEmpty(ftpHost) || StringUtils.isEmpty(ftpUserName))
		{
			return;
		}

		List<Video> pendingUploads =
				mVideoManager.getVideosToBeUploaded(mVideoModule.getFileTransferOrder());
		if (pendingUploads.size() > 0)
		{
			// Broken videos are dropped before counting, so a list holding only broken videos
			// returns below.
			pendingUploads = mVideoManager.removeBrokenVideos(pendingUploads).getFirst();
		}

		if (pendingUploads.isEmpty())
		{
			Logger.get().z(LOG_TAG, "execute(): no videos to upload - returning");
			return;
		}

		Logger.get().d(LOG_TAG, String.format(Locale.US, "execute(): %1$d videos up upload", pendingUploads.size()));

		PerformanceTimer totalTimer = new PerformanceTimer();
		totalTimer.start();

		// extract configuration-related information
		int port = mVideoModule.getFtpPort();
		String password = mVideoModule.getFtpPassword();

		int connectAttempts = mVideoModule.getFtpServerConnectionAttempts();
		// The retry interval is configured in seconds; for example 5 becomes 5000 ms.
		long pauseDuration = mVideoModule.getFtpServerConnectRetryInterval() * 1000L;

		// attempt to connect to the FTP server before we do any work
		DataNetworkManager dataNetworkManager = DataNetworkManager.getInstance();
		boolean releaseLatch = false;
		boolean isConnected = false;
		int attempts = 0;

		Logger.get().d(LOG_TAG, "execute(): connecting to the FTP server");

		// Checking and claiming the network happen under one lock so two tasks cannot both claim
		// it.
		synchronized (dataNetworkManager)
		{
			if (dataNetworkManager.canUseNetwork())
			{
				dataNetworkManager.setInUse(true);
				releaseLatch = true;
			}
		}

		// If the network was not claimed, no connection is tried and the task returns below as not
		// connected.
		while (releaseLatch && attempts < connectAttempts && !isConnected && mVideoTransferThread.canRun())
		{
			if (SFTPUtils.connectFTPServer(ftpHost, port, ftpUserName, password, true))
			{
				isConnected = true;
			}
			else
			{
				attempts++;

				// The pause also follows the final failed attempt, delaying the exit by one
				// interval.
				GenUtils.pause(pauseDuration);
			}
		}

		// log information about our connection attempt(s)
		String message =
				String.format(
						Locale.US,
						"%1$s to the FTP server. Processing time: %2$.6f seconds",
						isConnected ? "Connected" : "Failed to connect",
						totalTimer.getElapsedTimeAtThisPointFromStart());
		Logger.get().i(LOG_TAG, message);

		if (!isConnected)
		{
			Logger.get().d(LOG_TAG, "execute(): no FTP connection - returning");

			if (releaseLatch)
			{
				dataNetworkManager.setInUse(false);
			}

			return;
		}

		PerformanceTimer videoTimer = new PerformanceTimer();
		
		for (Video video : pendingUploads)
		{
			// exit immediately if the transfer thread may no longer run
			if (!mVideoTransferThread.canRun())
			{
				SFTPUtils.disconnectFTPServer();

				if (releaseLatch)
				{
					dataNetworkManager.setInUse(false);
				}

				return;
			}

			videoTimer.start();

			// attempt to upload this video
			try
			{
				// Videos already uploaded successfully are skipped but still get a timing log
				// line.
				if (video.getStatus() != FileUploadStatus.UPLOAD_SUCCESS.getValue())
				{
					message = "["+video.getSsid()+"]" + mContext.getString(R.string.Uploading_filename, video.getName());
					Logger.get().i(LOG_TAG, message);
					CommonUtils.printLog(message);

					// uploaded this video and generates the final status for it
					handleUploadResult(video, uploadFile(video));
				}
			}
			catch (Exception exception)
			{
				// generate a log entry for this exception
				Logger.get().e(LOG_TAG, "Exception processing video '" + video.getName() + "'", exception);

				// update its accordingly to show it failed to upload
				handleUploadResult(video, FileUploadStatus.UPLOAD_FAILED);
			}

			message =
					String.format(
						Locale.US,
						"Processed video file '%1$s' in %2$.6f seconds",
						video.getName(),
						videoTimer.getElapsedTimeAtThisPointFromStart());
			Logger.get().i(LOG_TAG, message);
		}

		// disconnect from the FTP server
		SFTPUtils.disconnectFTPServer();

		// release our claim on the data network, if we possess it
		if (releaseLatch)
		{
			dataNetworkManager.setInUse(false);
		}

		// finalize processing by invoking data cleanup and housekeeping
		videoTimer.start();

		// Runs only after a successful connection; early returns above skip it.
		mVideoManager.manageTriggersAndVideos();

		message =
				String.format(
						Locale.US,
						"Performed cleanup & housekeeping in %1$.6f seconds",
						videoTimer.getElapsedTimeAtThisPointFromStart());
		Logger.get().i(LOG_TAG, message);

		CommonUtils.printLog("Upload videos finished.");

		message =
				String.format(
						Locale.US,
						"Total processing time: %1$.6f seconds",
						totalTimer.getElapsedTimeAtThisPointFromStart());
		Logger.get().i(LOG_TAG, message);
	}
}

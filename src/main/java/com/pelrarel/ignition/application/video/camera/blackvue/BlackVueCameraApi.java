/*
 * Drives a dashcam reached over Wi-Fi: it lists recording folders and clips through a CGI listing
 * script, downloads clips over HTTP, reads and rewrites the camera's ini configuration, and hands
 * time, device information, SD card queries and restarts to an RPC client. Clip names on the
 * camera are in camera local time, so a delta handler keyed by SSID records how far the camera
 * clock is from the device clock, and each UTC name is shifted by that delta before lookup and
 * shifted back afterwards. One instance per camera SSID is kept, and it holds the parsed camera
 * information, the model, SD card data and a sliding list of recent folders.
 * retrieveCameraInformation has to run before the model-dependent configuration calls and the SD
 * card direct check, because it fills the model, the information list and the SD card data they
 * read.
 */
package com.pelrarel.ignition.application.video.camera.blackvue;

import android.net.Uri;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.camera.CameraDeltaHandler;
import com.pelrarel.ignition.application.video.camera.wifi.CameraNetwork;
import com.pelrarel.ignition.application.video.common.VideoConfig;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.VideoFileHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * The SSID and the inherited mCameraInformation list come from CameraNetwork; everything
 * camera-specific, from URL layout to ini keys, is decided here.
 */
public class BlackVueCameraApi extends CameraNetwork {

	private static final String LOG_TAG = "BlackVueCameraApi";

	/**
	 * Two hardware families, told apart by the model string in setCameraModel; the family picks
	 * the TimeZone value, the default clip length and whether the SD card CID request depends on
	 * firmware.
	 */
	private enum CameraModel {
		MODEL_650,
		MODEL_750
	}

	// host[:http port]; the setting lets a run point it at a camera stand-in on this machine
	private static final String CAMERA_ADDRESS = System.getProperty("com.pelrarel.ignition.camera.address", "10.99.77.1");
	private static final String CAMERA_SCHEME = "http";

    /**
     * Path segment of the CGI script that receives the multipart configuration upload.
     */
    private static final String CAMERA_UPLOAD_CGI_SCRIPT_PATH = "upload.cgi";
	/**
	 * One CGI script serves both listings: without a query it returns every folder, and with the
	 * path query it returns the clips of one folder.
	 */
	private static final String CAMERA_FILE_LIST_CGI_SCRIPT_PATH =
			"blackvue_vod.cgi";
	private static final String CAMERA_FILE_LIST_CGI_SCRIPT_PATH_QUERY_PATH_PARAM = "path";
	private static final String CAMERA_CONFIGURATION_FILE_PATH = "Config";
	private static final String CAMERA_CONFIGURATION_FILE_NAME = "config.ini";
	/**
	 * First path segment of a clip download URL, followed by the folder name and the file name.
	 */
	private static final String CAMERA_RECORDINGS_FILE_PATH = "Record";

	/**
	 * Prefix the camera puts before each clip entry in a folder listing; the file-list parser
	 * splits the response on this prefix plus the folder name.
	 */
	private static final String CAMERA_RECORDINGS_N_FILE_PATH = "n:/Record/";
	/**
	 * Prefix before each folder entry in the folder listing, also used inside the path query that
	 * asks for one folder's clips.
	 */
	private static final String CAMERA_RECORDINGS_D_FILE_PATH = "d:/Record/";

	
	/**
	 * Number of leading characters of a clip name that form its folder name, the yyyyMMdd_HH part
	 * of yyyyMMdd_HHmmss_….
	 */
	private static final int VIDEO_FOLDER_NAME_MAX_LENGTH = 11;
	/**
	 * Capacity of mLocalVideoFolders; when full, the oldest remembered folder is dropped before a
	 * new one is added.
	 */
	private static final int LOCAL_VIDEO_FOLDERS_MAX_SIZE = 24;
	
	/**
	 * Latest folder names seen by successive indirect SD card checks, oldest first, kept across
	 * calls for the life of this instance.
	 */
	private final List<String> mLocalVideoFolders = new ArrayList<String>(LOCAL_VIDEO_FOLDERS_MAX_SIZE);
	/**
	 * Filled by retrieveCameraInformation; entry 0 is the error code returned by the direct SD
	 * card check.
	 */
	private List<Integer> mSdCardInformation;
	/**
	 * Null until retrieveCameraInformation calls setCameraModel; the time zone and clip length
	 * switches read it.
	 */
	private CameraModel mBlackVueModel;

	/**
	 * Holds the recorded camera-to-device time deltas for this SSID and returns the delta that
	 * applies at a given time.
	 */
	private final CameraDeltaHandler mCameraDeltaHandler;

	/**
	 * Carries every JSON-style device call (time, information, SD data, restart) to the same host
	 * as the HTTP requests.
	 */
	private final BlackVueCameraRPCClient mBlackVueCameraRpcClient;

	/**
	 * Volatile so a thread that skips the lock in getInstance still sees a fully built instance.
	 */
	private static volatile BlackVueCameraApi mInstance;

	/**
	 * Default returned for a missing ini key, so a missing key compares unequal to any wanted
	 * value other than -1 and triggers an update.
	 */
	private static final int CAMERA_CONFIGURATION_NULL_INT_VALUE = -1;
	
	/**
	 * Section of config.ini holding the recording settings compared and rewritten by this class.
	 */
	private static final String CAMERA_CONFIGURATION_SECTION_TAB_1 = "Tab1";

	private static final String CAMERA_CONFIGURATION_TIME_ZONE_KEY = "TimeZone";
	private static final String CAMERA_CONFIGURATION_IMAGE_SETTING_KEY =
			"ImageSetting";
	private static final String CAMERA_CONFIGURATION_NORMAL_RECORD_TIME_KEY =
			"NormalRecordTime";
	private static final String CAMERA_CONFIGURATION_VOICE_RECORD_KEY =
			"VoiceRecord";
	private static final String CAMERA_CONFIGURATION_DATE_DISPLAY_KEY =
			"DateDisplay";
	private static final String CAMERA_CONFIGURATION_REAR_REC_KEY = "RearRec";


	/**
	 * Section of config.ini holding the access point password, written only when a new password is
	 * pending.
	 */
	private static final String CAMERA_CONFIGURATION_SECTION_WIFI = "Wifi";
	private static final String CAMERA_CONFIGURATION_HOST_PASSWORD_KEY = "ap_pw";

    /**
     * Compared with the firmware string parsed as a double; for example "1.100" parses to 1.1,
     * below 1.126, so the 650 family is not asked for its SD card CID.
     */
    private static final double MIN_SUPPORTED_SDCARD_CID_FIRMWARE_VERSION = 1.126;
    /**
     * Lowest parsed firmware version for which SD card information is requested; older firmware
     * keeps the default list.
     */
    private static final double MIN_SUPPORTED_FIRMWARE_VERSION = 1.025;
	
	/**
	 * Connect and read timeouts, in milliseconds, for the configuration upload through
	 * HttpURLConnection.
	 */
	private static final long CAMERA_CONNECT_TIMEOUT = 5000L;
	private static final long CAMERA_READ_TIMEOUT = 5000L;

	/**
	 * Pause before rewriting the configuration and again between upload and restart in
	 * applyVideoConfig.
	 */
	private static final long THREAD_SLEEP_MILLIS = 3 * 1000;

	//camera 650 and 750 have different index
	private static final int CAMERA_650_CONFIG_UTC_TIMEZONE = 279;
	/**
	 * TimeZone values written into the Tab1 section, chosen by model in getDefaultTimeZone.
	 */
	private static final int CAMERA_750_CONFIG_UTC_TIMEZONE = 0;
	/**
	 * Default clip length in minutes; setSupportedVideoClipLength turns 1 into 60 seconds before
	 * saving it.
	 */
	private static final int CAMERA_650_CONFIG_CLIP_LENGTH = 1;
	private static final int CAMERA_750_CONFIG_CLIP_LENGTH = 1;
	

	/**
	 * updateCameraTime writes a corrected time only when the delta is at least 8000 ms; smaller or
	 * negative deltas leave the camera clock alone.
	 */
	private static final long OFFSET_POSITIVE_THRESHOLD_MILLIS = 8000L;

	/**
	 * Eight digits, underscore, two digits, the yyyyMMdd_HH shape parsed by
	 * selectFoldersOverlappingPeriod.
	 */
	private static final String CAMERA_FOLDER_NAME_PATTERN = "\\d{8}_\\d{2}";

	/**
	 * Markers matched against the model string: the first by case-insensitive equality, the other
	 * two as case-sensitive substrings.
	 */
	private static final String CAMERA650v1 = "DORDERIX";
	private static final String CAMERA650v2 = "650";
	private static final String CAMERA750 = "750";


	/**
	 * Positions in the camera information list; getters return "" when the list is too short to
	 * reach them.
	 */
	private static final int MAKE_INDEX = 0;
	private static final int MODEL_INDEX = 1;
	private static final int MAC_INDEX = 2;
	private static final int FIRMWARE_VERSION_INDEX = 3;

	/**
	 * HttpClient timeouts, in milliseconds, for clip and configuration downloads: 60 s to connect
	 * and 180 s between socket reads.
	 */
	private static final int CONNECTION_TIMEOUT = 60 * 1000; // ms
	private static final int SOCKET_TIMEOUT = 180 * 1000; // ms
	/**
	 * Each listed folder or clip name ends at the first comma of its entry.
	 */
	private static final String COMMA = ",";

	/**
	 * SD CARD direct CHECK CONSTANTS
	 */
	private static final int SD_CARD_ERROR_CODE_INDEX = 0;

	/**
	 * SD CARD indirect CHECK CONSTANTS
	 */
	private static final int SD_CARD_CHECK_UNSUPPORTED = 0xFE;
	private static final int SD_CARD_GENERAL_ERROR = 0xFF;

	/**
	 * Results of the indirect SD card check: 0 when every remembered folder is accounted for, 1
	 * for write protection, 2 for a malformed folder name.
	 */
	private static final byte SD_CARD_INDIRECT_CHECK_OK = 0;
	private static final byte SD_CARD_INDIRECT_CHECK_WRITE_PROTECTED = 1;
	private static final byte SD_CARD_INDIRECT_CHECK_CORRUPT_DIRECTORY = 2;

	/**
	 * Folder names may contain only digits and this character, and must be exactly 11 characters
	 * long.
	 */
	private static final char UNDERSCORE = '_';
	private static final int CAMERA_FOLDER_NAME_LENGTH = 11;
	
	/**
	 * Largest gap in seconds between the camera clock and the newest recording's start at which
	 * the camera clock is still used.
	 */
	private static final int MAX_RTC_TO_RECORDING_DISCREPANCY_IN_SECONDS = 3600;


	/**
	 * Reached only through getInstance, so each instance belongs to the SSID of the camera it was
	 * built for.
	 */
	private BlackVueCameraApi(Camera camera) {
		super(camera);

		log("BlackVueCameraApi(): Instance created");
		mCameraDeltaHandler = new CameraDeltaHandler(this.getSsid());
		// getHost drops any port given in CAMERA_ADDRESS, so the RPC client receives the bare
		// host.
		mBlackVueCameraRpcClient = new BlackVueCameraRPCClient(buildBaseCameraUri().getHost());

	}

	//Use singleton for this class
	private final static Object mLock = new Object();
	/**
	 * Returns the cached instance while the SSID matches and otherwise builds a new one, so
	 * switching cameras discards the previous instance's folder list, model and SD card data.
	 */
	public static BlackVueCameraApi getInstance(Camera camera) {
		// Fast path without the lock; most calls find a matching instance and return at once.
		if (mInstance == null ||
			!mInstance.getSsid().equals(camera.getSsid())) {
			synchronized (mLock) {
				// Checked again under the lock because another thread may have built a matching
				// instance after the first check.
				if (mInstance == null ||
					!mInstance.getSsid().equals(camera.getSsid())) {
					mInstance = new BlackVueCameraApi(camera);
				}
			}
		}

		return mInstance;
	}
	//------------------------------------------------------------
	// BEGIN -  URL builder for interacting with the camera
	//------------------------------------------------------------
    private static Uri buildBaseCameraUri() {
        // encodedAuthority passes CAMERA_ADDRESS through unescaped, so a host:port value keeps its
        // colon.
        return new Uri.Builder()
                .scheme(CAMERA_SCHEME)
                .encodedAuthority(CAMERA_ADDRESS)
                .build();
    }

	/**
	 * Builds /blackvue_vod.cgi?path=d:/Record/<folder>/; encodedQuery keeps the colon and slashes
	 * literal, and File.separator is "/" on Android.
	 */
	private static Uri buildVideoFileListUri(String folderName) {
		return buildBaseCameraUri()
				.buildUpon()
				.path(CAMERA_FILE_LIST_CGI_SCRIPT_PATH)
				.encodedQuery(CAMERA_FILE_LIST_CGI_SCRIPT_PATH_QUERY_PATH_PARAM + "=" + CAMERA_RECORDINGS_D_FILE_PATH + folderName + File.separator)
				.build();
	}

    //------------------------------------------------------------
	// END -  URL builder for interacting with the camera
	//------------------------------------------------------------

	@Override
	public boolean retrieveCameraTime() {
		// Reads the camera clock, checks it against the start of the newest clip, records the
		// resulting delta with the device time, and reports whether the camera answered.
		log("retrieveCameraTime(): Checking camera API availability. Retrieving time from camera");

		boolean isReachable;
		try {
			// An RPC failure here throws the camera exception and the method returns false without
			// recording a delta.
			DTDateTime rtcDateTime = getTime();
			// The latest clip name is "" when the camera has no clips, which fails the format
			// check and yields null, so the camera clock is used as it is.
			String cameraFileList = retrieveLatestVideoFileName();
			DTDateTime newestRecordingDateTime =
					VideoFileHelper.checkVideoFileNameFormat(cameraFileList)
							? VideoFileHelper.getVideoStartTime(cameraFileList) : null;
			DTDateTime cameraTime = resolveTrustedCameraTime(rtcDateTime, newestRecordingDateTime);
			log("retrieveCameraTime(): Camera time: [" + cameraTime + "]. Recording camera delta");

			// Also stores the newly read CID, so it must run once per time check to notice a
			// swapped card.
			boolean didSdCardChange = isNewSdCard();
			// The device's current time and the trusted camera time form the delta that later
			// converts clip names between UTC and camera time.
			mCameraDeltaHandler.recordDelta(
					DTDateTime.now(),
					cameraTime,
					didSdCardChange);
			isReachable = true;
		} catch (BlackVueCameraException e) {
			log("retrieveCameraTime(): Failed to get the time from camera. Camera API is unavailable", e);

			isReachable = false;
		}

		return isReachable;
	}

	//Validates the camera RTC against the newest recording timestamp and, if they
	//disagree beyond the accepted threshold, uses the recording timestamp instead.
	static DTDateTime resolveTrustedCameraTime(DTDateTime rtcDateTime, DTDateTime newestRecordingDateTime) {
		// Static and free of instance state, so the choice between the two clocks depends only on
		// its arguments.
		if (newestRecordingDateTime == null) {
			//No usable recording to cross-check against, so the RTC is the best available source.
			Logger.get().d(LOG_TAG, "resolveTrustedCameraTime(): No usable recording to validate camera RTC. "
					+ "Using RTC time: [" + rtcDateTime + "]");

			return rtcDateTime;
		}

		// Absolute gap in seconds; for example a camera clock of 10:00:00 against a newest clip
		// starting 12:30:00 gives 9000, above 3600, so the clip time is returned.
		int discrepancy = Math.abs(rtcDateTime.getDiffInSeconds(newestRecordingDateTime));

		// The bound is inclusive: a gap of exactly 3600 seconds still keeps the camera clock.
		if (discrepancy <= MAX_RTC_TO_RECORDING_DISCREPANCY_IN_SECONDS) {
			Logger.get().d(LOG_TAG, "resolveTrustedCameraTime(): Camera RTC [" + rtcDateTime + "] is consistent "
					+ "with newest recording [" + newestRecordingDateTime + "] (discrepancy [" + discrepancy
					+ "s]). Using RTC time");

			return rtcDateTime;
		}

		//The RTC disagrees with the newest recording by more than the accepted threshold, so the recording time is used.
		Logger.get().w(LOG_TAG, "resolveTrustedCameraTime(): Camera RTC [" + rtcDateTime + "] disagrees with newest "
				+ "recording [" + newestRecordingDateTime + "] by [" + discrepancy + "s], exceeding threshold ["
				+ MAX_RTC_TO_RECORDING_DISCREPANCY_IN_SECONDS + "s]. Camera RTC is unreliable; anchoring camera time "
				+ "on newest recording");

		return newestRecordingDateTime;
	}

	/**
	 * Maps a UTC clip name to the camera's local name, tries the exact delta and then one second
	 * either side, and saves the clip under its UTC name; returns true only when the whole file
	 * was written.
	 */
	@Override
	public boolean downloadFile(String videoFileName) {
		log("downloadFile(): Downloading video file from camera. UTC filename: [" + videoFileName + "]");

		boolean success = false;
		String cameraLocalTimeVideoFileName;
		// retry up to two times - if the first filename is not found on the camera, try with file names
		// that are one second below and one second above the original filename
		long cameraTimeDeltaFromObc = getCameraTimeDeltaInMillisecondsForTime(VideoFileHelper.getVideoStartTime(videoFileName));
		// The delta comes from the clip's own start time and is subtracted; a delta of +3,600,000
		// ms turns a UTC time part 120000 into a camera name with time part 110000.
		cameraLocalTimeVideoFileName = convertUTCFilenameToCameraLocalTimeFilename(videoFileName, cameraTimeDeltaFromObc);

		// Each existence check costs two HTTP requests, a folder list and that folder's clip list,
		// so all three attempts cost up to six.
		boolean includesOffsetAdjustments = doesFileExist(cameraLocalTimeVideoFileName);

		if (!includesOffsetAdjustments) {
			// Adding 1000 ms to the subtracted delta looks for the name one second earlier; near
			// the hour this can fall into the previous folder, for example 110000 becomes 105959.
			cameraLocalTimeVideoFileName = convertUTCFilenameToCameraLocalTimeFilename(videoFileName, cameraTimeDeltaFromObc + 1000L);
			includesOffsetAdjustments = doesFileExist(cameraLocalTimeVideoFileName);

			if (!includesOffsetAdjustments) {
				// Last attempt: the name one second later than the exact conversion.
				cameraLocalTimeVideoFileName = convertUTCFilenameToCameraLocalTimeFilename(videoFileName, cameraTimeDeltaFromObc - 1000L);
				includesOffsetAdjustments = doesFileExist(cameraLocalTimeVideoFileName);
			}
		}

		if (includesOffsetAdjustments) {
			log("downloadFile(): Video file exists on camera. Local video filename: [" + cameraLocalTimeVideoFileName + "] UTC Filename: [" + videoFileName + "]");

			// A fresh client per download, with its own timeouts set below.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				Uri downloadVideoUri = buildDownloadVideoFileUri(cameraLocalTimeVideoFileName);
				log("downloadFile(): Downloading file from camera. URI=" + downloadVideoUri);

				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);

				// Fixed request headers sent with every clip download.
				HttpGet httpGet = new HttpGet(downloadVideoUri.toString());
				httpGet.addHeader("Connection", "keep-alive");
				httpGet.addHeader("Accept-Encoding", "gzip, deflate");
				httpGet.addHeader("Accept", "*/*");
				httpGet.addHeader("Accept-Language", "en-us");
				httpGet.addHeader("User-Agent", "BlackVue/1.519 CFNetwork/711.3.18 Darwin/14.0.0");


				// The timing starts before the request, so cost covers waiting for the response as
				// well as the transfer.
				long start = System.currentTimeMillis();
				HttpResponse response = httpClient.execute(httpGet);

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any other status writes nothing and only closes the response body so the
				// connection is released.
				if (statusCode == 200) {
					// A failed mkdirs is only logged; createNewFile then fails or throws, and
					// either way success stays false.
					File dstPathFile = new File(VideoFileHelper.getLocalVideoFilePath(this.getSsid()));
					if (!dstPathFile.exists() && !dstPathFile.mkdirs()) {
						log("downloadFile(): Failed to create destination folder. Video folder path: [" + dstPathFile.getPath() + "]");
					}
					// The local file takes the UTC name the caller asked for, not the camera's
					// local name.
					String file = VideoFileHelper.getLocalVideoFilePath(this.getSsid()) + videoFileName;
					File dstFile = new File(file);
					// An existing file is deleted first so createNewFile can succeed; if the
					// delete fails, createNewFile returns false and the else branch logs it.
					if(dstFile.exists() && !dstFile.delete()) {
						log("downloadFile(): Failed to delete existing file. File: [" + dstFile.getCanonicalPath() + "]");
					}
					if (dstFile.createNewFile()) {
						FileOutputStream localFileOutputStream = new FileOutputStream(dstFile);
						HttpEntity entity = response.getEntity();
						// The whole response body is streamed into the file before the stream is
						// closed.
						entity.writeTo(localFileOutputStream);
						localFileOutputStream.close();

						long end = System.currentTimeMillis();
						long cost = end - start;
						// Bytes divided by milliseconds is close to kilobytes per second:
						// 31,457,280 bytes in 10,000 ms gives 3145.
						long speed = dstFile.length() / cost;
						DecimalFormat format = new DecimalFormat("#.00");
						double mb = dstFile.length() / 1024.0 / 1024.0;
						log("downloadFile(): File saved. Filename=" + videoFileName + ", " +
								"File=" + file + ", " +
								"Length=" + format.format(mb) + "MB, " +
								"Cost=" + cost / 1000 + "s, AvgSpeed=" + speed + "KB/s");
						// Set only after the file was written, so any exception above leaves the
						// result false.
						success = true;
					} else {
						log(("downloadFile(): Unable to create destination file. File=" + dstFile.getName()));
					}
				} else {
					log("downloadFile(): Error downloading file. Reason=" + statusLine.getReasonPhrase());
					response.getEntity().getContent().close();
				}
			} catch (Exception e) {
				CommonUtils.printStackTrace(e);
				log("downloadFile(): Exception", e);
			}
		} else {
			log("downloadFile(): File does not exist on the camera. Local Filename: [" + cameraLocalTimeVideoFileName + "] UTC Filename: [" + videoFileName + "]");
		}

		return success;
	}

	/**
	 * Shifts the UTC period into camera time, lists only folders that can hold clips in it, keeps
	 * the clips that overlap the period, and converts their names back to UTC.
	 */
	@Override
	public List<String> getVideoFilesForPeriod(long cameraTimeDeltaFromUtc, VideoConfig videoConfig, DTDateTime startTime, DTDateTime endTime) {
		log("getVideoFilesForPeriod(): Requested files for time period from camera. Start time: [" + startTime + "] End time: [" + endTime + "]");

		//Adjust requested time period times to camera local time
		DTDateTime cameraStartTime = new DTDateTime(startTime.getTime() + cameraTimeDeltaFromUtc);
		// For example a start of 12:00 UTC with a delta of +2 h becomes 14:00 in camera time.
		DTDateTime cameraEndTime = new DTDateTime(endTime.getTime() + cameraTimeDeltaFromUtc);

		log("getVideoFilesForPeriod(): Camera start time: [" + cameraStartTime + "] Camera end time: [" + cameraEndTime + "]");

		//Fetch camera files from camera
		List<String> allVideoFiles = new ArrayList<String>();
		// Used as seconds below, both for the folder buffer and for each clip's end time.
		final int clipLengthSeconds = videoConfig.getClipsLength();
		// Returned sorted, so the folders are walked oldest first.
		String[] allFolders = getAllVideoFoldersFromCamera();
		List<String> folders = selectFoldersOverlappingPeriod(allFolders, cameraStartTime, cameraEndTime, clipLengthSeconds);
		log("getVideoFilesForPeriod(): Camera has [" + allFolders.length + "] folders; [" + folders.size() + "] overlap the requested period: " + folders);

		String[] fileList;
		for (String folder : folders) {
			// Null when the folder is gone or its listing is empty; such folders add nothing.
			fileList = getAllVideoFileNamesForFolder(folder);
			if (fileList != null) {
				log("getVideoFilesForPeriod(): Found [" + fileList.length + "] video files for camera folder [" + folder + "]");

				Collections.addAll(allVideoFiles, fileList);
			}
		}

		//Sort camera files by their time
		Collections.sort(allVideoFiles);

		//Select requested camera files
		List<String> matchingVideos = new ArrayList<String>();
		DTDateTime videoStartTime;
		DTDateTime videoEndTime;
		for (String video : allVideoFiles) {
			videoStartTime = VideoFileHelper.getVideoStartTime(video);
			// A clip covers start to start plus clip length; with a 14:00–14:05 period and 60 s
			// clips, one starting 13:59:30 ends 14:00:30 and is kept, while one starting 14:05:00
			// is not before the end and is dropped.
			videoEndTime = videoStartTime.getDateOffsetBySeconds(clipLengthSeconds);

			// Did the camera finish recording the video before the requested period started? If so, we don't need it.
			if (videoEndTime.isGreaterEq(cameraStartTime)) {
				// Does the video start before the end time of the requested period? If so, we do want it.
				if (videoStartTime.isLess(cameraEndTime)) {
					matchingVideos.add(video);
				}
			}
		}

		// The kept names are still camera-local; the negated delta converts them back, and the
		// list is rewritten in place by that call.
		log("getVideoFilesForPeriod(): Found " + matchingVideos.size() + " matching videos for time period. Start time: [" + startTime + "] End time: [" + endTime + "] Matching videos: " + matchingVideos);

		//Adjust back to UTC time
		return convertCameraLocalTimeFilenamesToUTCFilenames(matchingVideos, -cameraTimeDeltaFromUtc);
	}

	/**
	 * Keeps a folder starting at time T when T plus one hour plus one clip length reaches the
	 * period start and T is before the period end; with 60 s clips the 10:00 folder reaches
	 * 11:01:00, so a period starting 11:00:30 still includes it.
	 */
	static List<String> selectFoldersOverlappingPeriod(String[] folderNames, DTDateTime cameraStartTime, DTDateTime cameraEndTime, int clipLengthSeconds) {
		// Each folder covers one hour of recordings
		final int folderBufferSeconds = clipLengthSeconds + 3600;
		// Names that fail this pattern are skipped instead of throwing inside the date parser.
		final Pattern pattern = Pattern.compile(CAMERA_FOLDER_NAME_PATTERN);
		List<String> overlappingFoldersList = new ArrayList<String>();

		for (String folderName : folderNames) {
			if (folderName == null || !pattern.matcher(folderName).matches()) {
				Logger.get().w(LOG_TAG, "selectFoldersOverlappingPeriod(): Ignoring unparseable camera folder name [" + folderName + "]");
				continue;
			}

			// A null parse result, such as an impossible date, is logged and the folder skipped.
			final DTDateTime folderDateTime = DTUtils.getDTDateTime(folderName, "yyyyMMdd_HH");
			if (folderDateTime == null) {
				Logger.get().w(LOG_TAG, "selectFoldersOverlappingPeriod(): Could not parse a date from camera folder name [" + folderName + "]; ignoring it");
				continue;
			}

			boolean startTimeInFolder = folderDateTime.getDateOffsetBySeconds(folderBufferSeconds).isGreaterEq(cameraStartTime);
			// Strictly before: a period ending exactly at T excludes the folder that starts at T.
			boolean endTimeInFolder = folderDateTime.isLess(cameraEndTime);
			if (startTimeInFolder && endTimeInFolder) {
				overlappingFoldersList.add(folderName);
			}
		}

		// Fixed-width digit names sort in time order, so the caller reads folders from oldest to
		// newest.
		Collections.sort(overlappingFoldersList);
		return overlappingFoldersList;
	}

	/**
	 * Downloads the current ini, compares it with the wanted settings, and when anything differs
	 * rewrites it, uploads it and restarts the camera; every failure is logged and nothing is
	 * thrown.
	 */
	@Override
	public void applyVideoConfig(VideoConfig config, Camera camera) {
		try {
			BlackVueCameraConfiguration cfg = downloadCurrentCameraConfiguration();
			// Nothing is compared or uploaded when the downloaded configuration reports itself
			// empty.
			if(!cfg.isEmpty()) {
				log("applyVideoConfig(): Current camera configuration: " + cfg.toConfigurationString());
				boolean doesCameraConfigNeedToBeUpdated = doesCurrentCameraConfigurationNeedToBeUpdated(config, camera, cfg);
				if (doesCameraConfigNeedToBeUpdated) {
					log("applyVideoConfig(): Camera configuration needs to be updated");

					// Kept before updateCameraConfiguration moves the pending password into the
					// current one, so the catch below can put both back.
					final String password = camera.getPassword();
					final String newPassword = camera.getNewPassword();
					try {
						// An interrupted sleep lands in the catch below like any other failure and
						// restores both passwords.
						Thread.sleep(THREAD_SLEEP_MILLIS);
						cfg = updateCameraConfiguration(config, camera, cfg);
						log("applyVideoConfig(): Generated new camera configuration: " + cfg.toConfigurationString());
						uploadCameraConfiguration(cfg);
						log("applyVideoConfig(): Uploaded new configuration to camera");
						Thread.sleep(THREAD_SLEEP_MILLIS);
						log("applyVideoConfig(): Restarting camera");
						// Reached only when the upload returned 200, because any other status
						// throws first.
						restart();
					} catch (Exception e) {
						CommonUtils.printStackTrace(e);
						log("applyVideoConfig(): Exception", e);
						// The camera did not take the new configuration, so a new password stays pending
						camera.setPassword(password);
						camera.setNewPassword(newPassword);
					}
				}
			}
		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
			log("applyVideoConfig(): Exception", e);
		}
	}

	/**
	 * Fire-and-forget: the RPC call's outcome is not checked here.
	 */
	@Override
	public void restart() {
		log("restart(): Restarting camera");

		mBlackVueCameraRpcClient.restartCamera();
	}

	/**
	 * Throws the camera exception when the RPC call fails; retrieveCameraTime and updateCameraTime
	 * depend on that.
	 */
	@Override
	public DTDateTime getTime() throws BlackVueCameraException {
		log("getTime(): Retrieving camera local time");

		return mBlackVueCameraRpcClient.getCameraLocalTime();
	}

	/**
	 * Throws the camera exception when the RPC call fails.
	 */
	@Override
	public void setTime(DTDateTime dateTime) throws BlackVueCameraException {
		log("setTime(): Setting camera local time");

		mBlackVueCameraRpcClient.setCameraLocalTime(dateTime);
	}

	/**
	 * Holds whatever the last successful retrieveCameraInformation stored.
	 */
	@Override
	public List<String> getCameraInformation() {
		return mCameraInformation;
	}

	/**
	 * For example a list with three entries serves make, model and MAC, while the firmware version
	 * comes back as "".
	 */
	@Override
	public String getMake() {
		return isIndexForCameraInformationValid(MAKE_INDEX) ?
				mCameraInformation.get(MAKE_INDEX) : "";
	}

	@Override
	public String getModel() {
		return isIndexForCameraInformationValid(MODEL_INDEX) ?
				mCameraInformation.get(MODEL_INDEX) : "";
	}

	@Override
	public String getMacAddress() {
		return isIndexForCameraInformationValid(MAC_INDEX) ?
				mCameraInformation.get(MAC_INDEX) : "";
	}

	@Override
	public String getFirmwareVersion() {
		return isIndexForCameraInformationValid(FIRMWARE_VERSION_INDEX) ?
				mCameraInformation.get(FIRMWARE_VERSION_INDEX) : "";
	}

	/**
	 * Order matters: the model is derived from the information list, the clip length from the
	 * model, and SD card data is requested according to the firmware version in that list.
	 */
	@Override
	public boolean retrieveCameraInformation() {
		boolean isSuccessful;
		try {
			log("retrieveCameraInformation(): Retrieving camera information from camera API");
			// If this call throws, the previous information, model, clip length and SD card data
			// all stay as they were.
			mCameraInformation = mBlackVueCameraRpcClient.getCameraInformation();
			log("retrieveCameraInformation(): Camera information: " + mCameraInformation);
			setCameraModel();
			setSupportedVideoClipLength();
			log("retrieveCameraInformation(): Retrieving camera SD card information from camera API and setting the supported video clip length config");
			mSdCardInformation = retrieveSdCardInformation();
			log("retrieveCameraInformation(): Camera SD card information: " + mSdCardInformation);

			isSuccessful = true;
		} catch (BlackVueCameraException e) {
			log("retrieveCameraInformation(): Failed to make camera API call", e);

			isSuccessful = false;
		}

		return isSuccessful;
	}

	@Override
	public String retrieveLatestVideoFileName() {
		// Stays "" when no folder or clip is found, which retrieveCameraTime treats as no usable
		// recording.
		String latestVideoFileName = "";

		String[] folderList = getAllVideoFoldersFromCamera();

		if (folderList.length > 0) {
			// Folders come back sorted, so the last one is the newest.
			String latestFolder = folderList[folderList.length - 1];
			log("retrieveLatestVideoFileName(): Latest video folder on camera: [" + latestFolder + "]");
			String[] fileList = getAllVideoFileNamesForFolder(latestFolder);
			if (fileList != null && fileList.length > 0) {
				// The last name in the order the camera listed the clips; file lists are not
				// sorted here.
				latestVideoFileName = fileList[fileList.length - 1];
				log("retrieveLatestVideoFileName(): Latest video file in folder [" + latestFolder + "]: [" + latestVideoFileName + "]");
			} else if(folderList.length > 1) {
				// Only one folder back is tried; a second empty folder leaves the result "".
				String secLatestFolder = folderList[folderList.length - 2];

				log("retrieveLatestVideoFileName(): Second latest video folder on camera: [" + secLatestFolder + "]");
				fileList = getAllVideoFileNamesForFolder(secLatestFolder);
				if (fileList != null && fileList.length > 0) {
					latestVideoFileName = fileList[fileList.length - 1];
					log("retrieveLatestVideoFileName(): Latest video file in second latest folder [" + secLatestFolder + "]: [" + latestVideoFileName + "]");
				}
			}
		} else {
			log("retrieveLatestVideoFileName(): No video folders found on camera");
		}

		return latestVideoFileName;
	}

	@Override
	public String retrieveEarliestVideoFileName() {
		// Stays "" when no folder holds any clip.
		String earliestVideoFileName = "";

		String[] folderList = getAllVideoFoldersFromCamera();

		if (folderList.length > 0) {
			String[] fileList;
			// Walks folders from oldest to newest and stops at the first one that lists any clip,
			// taking its first listed name.
			for(String folder : folderList) {
				log("retrieveEarliestVideoFileName(): Earliest video folder on camera: [" + folder + "]");
				fileList = getAllVideoFileNamesForFolder(folder);
				if(fileList != null && fileList.length > 0) {
					earliestVideoFileName = fileList[0];
					log("retrieveEarliestVideoFileName(): Earliest video file in folder [" + folder + "]: [" + earliestVideoFileName + "]");
					break;
				}
			}
		} else {
			log("retrieveEarliestVideoFileName(): No video folders found on camera");
		}

		return earliestVideoFileName;
	}

	@Override
	public Byte getSdCardDirectCheckStatus() {
		Byte status;

		// Needs retrieveCameraInformation to have run, since that call fills the SD card data read
		// here.
		if (mSdCardInformation.isEmpty()) {
			status = -1;
		} else {
			// byteValue keeps the low eight bits, so codes above 127 come out negative.
			status = mSdCardInformation.get(SD_CARD_ERROR_CODE_INDEX).byteValue();
		}

		return status;
	}


	@Override
	public Byte getSdCardIndirectCheckStatus() {
		Byte status;
		// A modifiable copy, so contains and get can be used on the freshly fetched folder list.
		List<String> videoFolders = new ArrayList<String>(Arrays.asList(getAllVideoFoldersFromCamera()));

		if (videoFolders.isEmpty()) {
			log("getSdCardIndirectCheckStatus(): No video folders found on camera");

			// An empty folder list is reported as write protection.
			status = SD_CARD_INDIRECT_CHECK_WRITE_PROTECTED;
		} else if (hasCorruptVideoFolderName(videoFolders)) {
			log("getSdCardIndirectCheckStatus(): Corrupt video folder name found");

			status = SD_CARD_INDIRECT_CHECK_CORRUPT_DIRECTORY;
		} else {
			boolean doesLocalVideoFolderExist;

			// Extract the latest folder
			String latestFolderName =
					videoFolders.get(videoFolders.size() - 1);
			log("getSdCardIndirectCheckStatus(): Latest video folder on camera: [" + latestFolderName + "]");

			// If our list doesn't have the latest folder, add it to our list
			if (!mLocalVideoFolders.contains(latestFolderName)) {
				// The list is updated before the check below, so the newest folder is always found
				// on the camera.
				if (mLocalVideoFolders.size() == LOCAL_VIDEO_FOLDERS_MAX_SIZE) {
					// Remove the oldest folder from our list of video folders
					mLocalVideoFolders.remove(0);
				}

				// Add latest video folder to our list
				mLocalVideoFolders.add(latestFolderName);
			}

			log("getSdCardIndirectCheckStatus(): Local video folder list: " + mLocalVideoFolders);

			String earliestVideoFolderNameFromCamera = videoFolders.get(0);
			// "yyyyMMdd_HH" becomes the ten-digit number yyyyMMddHH, so numeric order matches time
			// order.
			int earliestVideoFolderNameNumberFromCamera =
					Integer.parseInt(earliestVideoFolderNameFromCamera.replace("_", ""));

			int localVideoFolderNameNumberFromCamera;

			// Check that the camera still has each folder from our list
			for (String localVideoFolderName : mLocalVideoFolders) {
				// Blank entries are skipped rather than parsed.
				if (StringUtils.hasContent(localVideoFolderName)) {
					localVideoFolderNameNumberFromCamera =
							Integer.parseInt(localVideoFolderName.replace("_", ""));

					// A remembered folder older than the camera's earliest one may have been
					// overwritten by newer recordings, so its absence is not held against the
					// card.
					boolean localNumberIsGreaterEq =
							earliestVideoFolderNameNumberFromCamera <= localVideoFolderNameNumberFromCamera;

					// If camera does not include local folder and its number is lower
					// than the earliest folder, do not do indirect check for that folder
					doesLocalVideoFolderExist =
							videoFolders.contains(localVideoFolderName) ? true : !localNumberIsGreaterEq;

					// Does our camera have the local folder?
					if (!doesLocalVideoFolderExist) {
						// We are write protected!
						log("getSdCardIndirectCheckStatus(): SD card write protection detected. " +
								"SD card does not contain local video folder: [" + localVideoFolderName + "]");
						// A remembered folder that is not older than the earliest camera folder
						// and is not listed anymore is treated as write protection; for example,
						// with camera folders for hours 08 and 10, a remembered 09 triggers this.
						status = SD_CARD_INDIRECT_CHECK_WRITE_PROTECTED;

						return status;
					}
				}
			}

			// Our check succeeded!
			status = SD_CARD_INDIRECT_CHECK_OK;
		}

		return status;
	}

	/**
	 * Flags the first folder name with the wrong length, a character other than a digit or
	 * underscore, an invalid month, day or hour, or a year, month, day or hour later than the
	 * device's current time.
	 */
	private boolean hasCorruptVideoFolderName(List<String> videoFolders) {
		for (String videoFolder : videoFolders) {

			boolean isCorrupt;

			// The length check comes first, so the substrings taken below cannot go out of range.
			if (videoFolder.length() != CAMERA_FOLDER_NAME_LENGTH) {
				log("hasCorruptVideoFolderName(): Invalid length for video folder: [" + videoFolder + "]");

				return true;
			}

			for (char videoFolderChar : videoFolder.toCharArray()) {
				isCorrupt = !Character.isDigit(videoFolderChar) && videoFolderChar != UNDERSCORE;

				if (isCorrupt) {
					log("hasCorruptVideoFolderName(): Invalid character found for video folder: [" + videoFolder + "]");

					return true;
				}
			}

			// Year from indexes 0–3, month 4–5, day 6–7 and hour 9–10; index 8 holds the
			// underscore and is not parsed.
			final int year = Integer.parseInt(videoFolder.substring(0, 4));
			final int month = Integer.parseInt(videoFolder.substring(4, 6));
			final int day = Integer.parseInt(videoFolder.substring(6, 8));
			final int hour = Integer.parseInt(videoFolder.substring(9, 11));

			isCorrupt = !DTUtils.isValidMonth(month);

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Invalid month found for video folder: [" + videoFolder + "]");

				return true;
			}

			isCorrupt = !DTUtils.isValidDay(day);

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Invalid day found for video folder: [" + videoFolder + "]");

				return true;
			}

			isCorrupt = !DTUtils.isValidHour(hour);

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Invalid hour found for video folder: [" + videoFolder + "]");

				return true;
			}

			// The device clock is read for each folder and compared field by field, from the year
			// down to the hour.
			final DTDateTime currentDateTime = DTDateTime.now();

			isCorrupt = currentDateTime.getYear() < year;

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Future year found for video folder" +
						": [" + videoFolder + "] Current year: [" + currentDateTime.getYear() + "] Video folder year: [" + year + "]");

				return true;
			}

			isCorrupt = currentDateTime.getYear() == year && currentDateTime.getMonth() < month;

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Future month found for video folder" +
						": [" + videoFolder + "] Current month: [" + currentDateTime.getMonth() + "] Video folder month: [" + month + "]");

				return true;
			}

			isCorrupt = currentDateTime.getYear() == year && currentDateTime.getMonth() == month
					&& currentDateTime.getDay() < day;

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Future day found for video folder" +
						": [" + videoFolder + "] Current day: [" + currentDateTime.getDay() + "] Video folder day: [" + day + "]");

				return true;
			}

			// For example, a folder for hour 15 of today while the device clock reads 14:xx counts
			// as a future hour.
			isCorrupt = currentDateTime.getYear() == year && currentDateTime.getMonth() == month
					&& currentDateTime.getDay() == day && currentDateTime.getHour() < hour;

			if (isCorrupt) {
				log("hasCorruptVideoFolderName(): Future hour found for video folder" +
						": [" + videoFolder + "] Current hour: [" + currentDateTime.getHour() + "] Video folder hour: [" + hour + "]");

				return true;
			}
		}

		return false;
	}

	/**
	 * Package-level access to the shared RPC client for code in the same package.
	 */
	BlackVueCameraRPCClient getRpcClient() {

		Logger.get().v(LOG_TAG,  "getRPCClient");
		return mBlackVueCameraRpcClient;
	}

	/**
	 * Reads the camera clock, adds the delta recorded for the handler's OBC time, and writes the
	 * result back only when the delta is at least the positive threshold.
	 */
	private void updateCameraTime() throws BlackVueCameraException {
		try {
			DTDateTime cameraTime = getTime();
			long cameraTimeDelta = getCameraTimeDeltaInMillisecondsForTime(mCameraDeltaHandler.getObcTime());
			// For example a camera time of 10:00:00 with a 9000 ms delta gives 10:00:09, which is
			// written; a 5000 ms or negative delta gives a time that is never sent.
			DTDateTime revisedCameraTime = new DTDateTime(cameraTime.getTime() + cameraTimeDelta);
			Logger.get().v(LOG_TAG, String.format(Locale.US, "updateCameraTime - revisedTime: %s", revisedCameraTime));

			// Only advance the camera time when the delta reaches the positive threshold
			if (cameraTimeDelta >= OFFSET_POSITIVE_THRESHOLD_MILLIS) {
				setTime(revisedCameraTime);
			}
		}  catch (BlackVueCameraException ex) {
			CommonUtils.printStackTrace(ex);
			Logger.get().e(LOG_TAG, "setCameraTime", ex);
			// The failure is logged and rethrown as a new camera exception with a fixed message.
			throw new BlackVueCameraException("setCameraTime - Set camera time request failed.");
		}
	}


	/**
	 * The camera file names are in UTC time, but the camera internally stores all files with the time in local time.
	 */
	String convertUTCFilenameToCameraLocalTimeFilename(String utcVideofileName, final long cameraTimeDelta)
	{
		// The delta is negated, so a positive delta moves the name earlier.
		Logger.get().v(LOG_TAG,  "convertUTCFilenameToCameraLocalTimeFilename");
		return convertCameraFilenameAccordingToOffset(utcVideofileName, -cameraTimeDelta);
	}

	String convertCameraLocalTimeFilenameToUTCFilename(String abnormalOffsetVideofileName, final long cameraTimeDeltaFromUtc)
	{
		Logger.get().v(LOG_TAG,  "convertCameraLocalTimeFilenameToUTCFilename");
		// The offset is applied as given, with no change of sign.
		return convertCameraFilenameAccordingToOffset(abnormalOffsetVideofileName, cameraTimeDeltaFromUtc);
	}



	/**
	 * The list starts with the single value -2, whose low byte has the same bit pattern as
	 * SD_CARD_CHECK_UNSUPPORTED (0xFE). That value is returned when the firmware is older than the
	 * minimum, when the version does not parse, or when the RPC call fails.
	 */
	private List<Integer> retrieveSdCardInformation() {
		List<Integer> sdCardInformation = new ArrayList<Integer>();
		sdCardInformation.add(-2);

		try {
			// A firmware string that does not parse as a number throws here and leaves the default
			// list in place.
			double version = Double.parseDouble(getFirmwareVersion());
			if (version >= MIN_SUPPORTED_FIRMWARE_VERSION) {
				sdCardInformation = mBlackVueCameraRpcClient.getSdCardInformation();
			}
		} catch (Exception e) {
			Logger.get().d(LOG_TAG, "retrieveSdCardInformation(): ", e);
		}

		return sdCardInformation;
	}

	/**
	 * Returns "" when the request fails or, for the 650 family, when the firmware is below 1.126;
	 * other models, including one not yet set, are always asked.
	 */
	private String retrieveSdCardCid() {
		String sdCardCid = "";

		try {
            if (mBlackVueModel == CameraModel.MODEL_650) {//camera 650
                // Parsed as a double, so "1.2" counts as 1.2 and passes the 1.126 check.
                double version = Double.parseDouble(getFirmwareVersion());

				if (version >= MIN_SUPPORTED_SDCARD_CID_FIRMWARE_VERSION) {
					sdCardCid = mBlackVueCameraRpcClient.getSdCardCid();
				}
			} else {
                sdCardCid = mBlackVueCameraRpcClient.getSdCardCid();
			}
		} catch (Exception e) {
			Logger.get().d(LOG_TAG, "retrieveSdCardCid(): ", e);
		}

		return sdCardCid;
	}

	/**
	 * Retrieves the new sd card CID and stores it in SharedPrefs. If the
	 * sd card has changed returns true.
	 *
	 * @return true if sd card serial details have changed, otherwise false
	 */
	private boolean isNewSdCard() {
		VideoManager videoManager = VideoManager.getInstance();
		String newCid = retrieveSdCardCid();
		boolean didSdCardChange = false;
		// A CID of "" means the card could not be identified; nothing is saved and no change is
		// reported.
		if (StringUtils.hasContent(newCid)) {
			String currentCid = videoManager.getSdCardCid();
			// if they are NOT the same it's a DIFFERENT sd card!
			if (StringUtils.hasContent(currentCid) && !(newCid.equals(currentCid))) {
				log(String.format(Locale.US, "isNewSdCard(): New SD Card detected, currentCid=[%s] newCid=[%s]", currentCid, newCid));
				didSdCardChange = true;
			} else {
				log("isNewSdCard(): No new camera SD Card detected");
			}

			// save the sd card CID
			videoManager.saveSdCardCid(newCid);
		} else {
			log("isNewSdCard(): Camera's firmware version does not support SD Card CID");
		}

		return didSdCardChange;
	}

	/**
	 *
	 * Note: default set to 750 if cannot recognize the camera
	 */
	private void setCameraModel() {
		// The 650 markers are checked first, so a model string holding both a 650 and a 750 marker
		// counts as 650; an empty model string falls through to the 750 default.
		if (getModel().equalsIgnoreCase(CAMERA650v1) || getModel().contains(CAMERA650v2)) {
			mBlackVueModel = CameraModel.MODEL_650;
		} else if (getModel().contains(CAMERA750)) {
			mBlackVueModel = CameraModel.MODEL_750;
		} else {
			// default
			mBlackVueModel = CameraModel.MODEL_750;
		}
	}

	private boolean isIndexForCameraInformationValid(int index) {
		// True when the list holds more than index entries, so index 3 needs at least four
		// entries.
		return mCameraInformation.size() > index;
	}

	private boolean doesFileExist(String abnormalOffsetVideofileName) {
		boolean exists = false;

		// The folder is taken from the first 11 characters of the name, so a candidate that
		// crosses the hour is looked up in the adjacent folder.
		String[] fileList = getAllVideoFileNamesForFolder(getVideoFolderForFile(abnormalOffsetVideofileName));
		if (fileList != null) {
			List<String> fileNamesList = Arrays.asList(fileList);
			exists = fileNamesList.contains(abnormalOffsetVideofileName);
		}

		return exists;
	}

	/**
	 * Returns null when the camera does not list the folder or the listing is empty; callers check
	 * for null.
	 */
	private String[] getAllVideoFileNamesForFolder(String folderName) {
		if (!doesVideoFolderExist(folderName)){
			log("getAllVideoFileNamesForFolder(): Folder does not exist on camera. Folder name: " + folderName);
			return null;
		}
		String response = retrieveAllVideoFilesFromFolder(folderName);
		return parseVideoFileListResponseString(folderName, response);
	}

	private boolean doesVideoFolderExist(String folderName) {
		// Fetches the folder list again on every call, one extra HTTP request.
		String[] fileList = getAllVideoFoldersFromCamera();
		List<String> fileNamesList = Arrays.asList(fileList);
		return fileNamesList.contains(folderName);
	}

	/**
	 * Returns "" on any non-200 status or exception, which the parser turns into null.
	 */
	private String retrieveAllVideoFilesFromFolder(String folderName) {
		String response = "";

		HttpClient httpClient = new DefaultHttpClient();
		ByteArrayOutputStream bos = null;
		InputStream in;
		try {
			Uri videoFileListUri = buildVideoFileListUri(folderName);

			HttpGet httpGet = new HttpGet(videoFileListUri.toString());
			HttpResponse videoFileList = httpClient.execute(httpGet);

			StatusLine videoFileListStatusLine = videoFileList.getStatusLine();
			int videoFileListStatusCode = videoFileListStatusLine.getStatusCode();

			if (videoFileListStatusCode == 200) {
				bos = new ByteArrayOutputStream();
				videoFileList.getEntity().writeTo(bos);
				// toString decodes the bytes with the platform's default charset.
				response = bos.toString();
			} else {
				in = videoFileList.getEntity().getContent();
				in.close();
			}
		} catch (Exception e) {
			log("retrieveAllVideoFilesFromFolder(): Exception", e);
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					//do nothing;
				}
			}
		}

		return response;
	}

	/**
	 * Each entry looks like n:/Record/<folder>/<name>,…; the text before the first marker is
	 * discarded and each later piece is cut at its first comma, so "n:/Record/F/A,x
	 * n:/Record/F/B,y" gives [A, B].
	 */
	private String[] parseVideoFileListResponseString(String folderName, String responseFromCamera) {
		String[] fileList = null;
		if (StringUtils.hasContent(responseFromCamera)) {
			//Split output in format "n:/Record/foldername/filename,..."
			String splitExpression = CAMERA_RECORDINGS_N_FILE_PATH
					+ folderName + File.separator;
			// split takes a regular expression; the marker holds only letters, digits, colon,
			// slashes and underscore, so it matches literally.
			String[] split = responseFromCamera.split(splitExpression);


			fileList = new String[split.length - 1];
			for (int i = 1; i < split.length; i++) {
				String line = split[i];
				int comma = line.indexOf(COMMA);
				String videoFileName = line.substring(0, comma);
				fileList[i - 1] = videoFileName;
			}

			log("parseVideoFileListResponseString(): Folder name: [" + folderName + "] " +
					"Number of files: [" + fileList.length + "] " +
					"Video file names: "  + Arrays.toString(fileList));
		} else {
			log("parseVideoFileListResponseString(): No video files found");
		}

		return fileList;
	}

	private String[] getAllVideoFoldersFromCamera() {
		// Never null: any failure yields an empty array.
		String responseFromCamera = retrieveAllVideoFoldersFromCamera();
		return parseVideoFolderListResponseString(responseFromCamera);
	}

	private String retrieveAllVideoFoldersFromCamera() {
		String response = "";

		HttpClient httpClient = new DefaultHttpClient();
		ByteArrayOutputStream bos = null;
		InputStream in;
		try {
			Uri videoFolderListUri = buildVideoFolderListUri();

			HttpGet httpGet = new HttpGet(videoFolderListUri.toString());
			HttpResponse videoFolderList = httpClient.execute(httpGet);

			StatusLine videoFolderListStatusLine = videoFolderList.getStatusLine();
			int videoFolderListStatusCode = videoFolderListStatusLine.getStatusCode();

			if (videoFolderListStatusCode == 200) {
				bos = new ByteArrayOutputStream();
				videoFolderList.getEntity().writeTo(bos);
				response = bos.toString();
			} else {
				// The status code is logged and the body closed; the caller then sees an empty
				// response.
				log("retrieveAllVideoFoldersFromCamera(): Failed to retrieve video folders from camera. Response status code: " + videoFolderListStatusCode);
				in = videoFolderList.getEntity().getContent();
				in.close();
			}
		} catch (Exception e) {
			log("retrieveAllVideoFoldersFromCamera(): Exception: ", e);
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					//do nothing;
				}
			}
		}

		return response;
	}

	/**
	 * Entries look like d:/Record/<folder>,…; exceptions are logged rather than thrown.
	 */
	private String[] parseVideoFolderListResponseString(String responseFromCamera) {
		String[] folderList = new String[0];

		try {
			if (StringUtils.hasContent(responseFromCamera)) {
				//Split output in format "d:/Record/foldername,..."
				String[] split = responseFromCamera.split(CAMERA_RECORDINGS_D_FILE_PATH);
				folderList = new String[split.length - 1];
				for (int i = 1; i < split.length; i++) {
					String line = split[i];
					int comma = line.indexOf(COMMA);
					String videoFolderName = line.substring(0, comma);
					folderList[i - 1] = videoFolderName;
				}
				// Sorted here so callers can read the last element as the newest folder and the
				// first as the earliest.
				Arrays.sort(folderList);

				log("parseVideoFolderListResponseString(): Video folder list names: " + Arrays.toString(folderList));
			}
		} catch(Exception ex) {
			CommonUtils.printStackTrace(ex);
			log("parseVideoFolderListResponseString(): ", ex);
		}

		return folderList;
	}


	//Strings are in the form yyyyMMdd_HHmmss_XXXXXXXXXX.mp4
	private String getVideoFolderForFile(String filename) {
		// For example a name starting yyyyMMdd_HHmmss gives yyyyMMdd_HH; names shorter than 11
		// characters throw StringIndexOutOfBoundsException.
		return filename.substring(0, VIDEO_FOLDER_NAME_MAX_LENGTH);
	}

	/**
	 * Builds each wanted Tab1 value the way updateCameraConfiguration writes it and reports true
	 * if any differs from the camera's current ini; any exception makes it report false, so
	 * nothing is uploaded.
	 */
	private boolean doesCurrentCameraConfigurationNeedToBeUpdated(VideoConfig videoConfig, Camera camera, BlackVueCameraConfiguration cfg) {
		boolean doesCameraConfigNeedToBeUpdated = false;
		try {
			final int imageSetting = videoConfig.getResolution();
			// The ini stores minutes, so 120 s becomes 2 before the comparison.
			final int normalRecordTime = convertClipsLengthToNormalRecordTime(videoConfig.getClipsLength());
			final String password = camera.getNewPassword();
			final int dateDisplay = videoConfig.getDateDisplay();
			final int rearRec = getNewDriverFacingCameraConfiguration(videoConfig);
			final int voiceRec = getNewAudioConfiguration(videoConfig);
			// Switches on the model, so it needs retrieveCameraInformation to have set it; a null
			// model makes the switch throw and the method return false.
			final int timezone = getDefaultTimeZone();

			final int currentTimeZone = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_TIME_ZONE_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);
			final int currentImageSetting = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_IMAGE_SETTING_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);
			final int currentNormalRecordTime = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_NORMAL_RECORD_TIME_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);
			final int currentDateDisplay = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_DATE_DISPLAY_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);
			final String currentPassword = cfg.getString(CAMERA_CONFIGURATION_SECTION_WIFI, CAMERA_CONFIGURATION_HOST_PASSWORD_KEY, "");
			final int currentVoiceRecord = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_VOICE_RECORD_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);
			final int currentRearRec = cfg.getInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_REAR_REC_KEY, CAMERA_CONFIGURATION_NULL_INT_VALUE);

			log(String.format(Locale.US, "Current camera config: TimeZone = %d; ImageSetting = %d; NormalRecordTime = %d; DateDisplay = %d; VoiceRecord = %d; RearRec = %d",
					currentTimeZone,
					currentImageSetting,
					currentNormalRecordTime,
					currentDateDisplay,
					currentVoiceRecord,
                    currentRearRec));
			log(String.format(Locale.US, "New camera config: TimeZone = %d; ImageSetting = %d; NormalRecordTime = %d; DateDisplay = %d; VoiceRecord = %d; RearRec = %d",
					timezone,
					imageSetting,
					normalRecordTime,
					dateDisplay,
					voiceRec,
                    rearRec));

			if (currentTimeZone != timezone) {
				doesCameraConfigNeedToBeUpdated = true;
				log("Camera time zone configuration changed");
			}

			if (currentImageSetting != imageSetting) {
				doesCameraConfigNeedToBeUpdated = true;
				log("Camera image configuration changed");
			}

			if (currentNormalRecordTime != normalRecordTime) {
				doesCameraConfigNeedToBeUpdated = true;
				log("Camera record time configuration changed");
			}

			if (currentVoiceRecord != voiceRec) {
				doesCameraConfigNeedToBeUpdated = true;
				log("Camera audio configuration changed");
			}

			if (currentDateDisplay != dateDisplay) {
				doesCameraConfigNeedToBeUpdated = true;
				log("Camera date display configuration changed");
			}

			// A pending new password always counts as a change, without comparing it to the
			// password on the camera.
			if (StringUtils.hasContent(password)) {
				doesCameraConfigNeedToBeUpdated = true;
				log("New password configuration changed");
			}

            if (currentRearRec != rearRec) {
                doesCameraConfigNeedToBeUpdated = true;
                log("Camera driver facing configuration changed");
            }

		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
			Logger.get().d(LOG_TAG, "doesCurrentCameraConfigurationNeedToBeUpdated", e);
			doesCameraConfigNeedToBeUpdated = false;
		}

		return doesCameraConfigNeedToBeUpdated;
	}


	/**
	 * Returns the RearRec setting: 0 when driver facing is disabled, otherwise the driver facing
	 * enabled value, or the driver facing camera setting when HOS duty status is enabled.
	 *
	 * @param videoConfig VideoConfig
	 * @return Int
	 */
	private int getNewDriverFacingCameraConfiguration(VideoConfig videoConfig) {
		// For example driver facing 1 and HOS 0 gives 1; driver facing 1, HOS 1 and a camera
		// setting of 2 gives 2; driver facing 0 gives 0 whatever the rest.
		int setDriverFacingCameraEnabled = 0;

		if (videoConfig.getIsDriverFacingEnabled() == 1) {
			setDriverFacingCameraEnabled = videoConfig.getIsDriverFacingEnabled();

			if (videoConfig.getHosDutyStatusEnabled() == 1) {
				setDriverFacingCameraEnabled = videoConfig.getDriverFacingCameraSetting();
			}
		}

		return setDriverFacingCameraEnabled;
	}

	/**
	 * Returns the VoiceRecord setting: 1 when the mic is enabled, otherwise the mic setting,
	 * or the audio setting when HOS duty status is enabled.
	 *
	 * @param videoConfig VideoConfig
	 * @return Int
	 */
	private int getNewAudioConfiguration(VideoConfig videoConfig) {
		// For example a mic setting of 3 gives 1, a mic setting of 0 with HOS 0 gives 0, and a mic
		// setting of 0 with HOS 1 gives the audio setting.
		int setMicEnabled = 1;

		if (videoConfig.getMicSetting() == 0) {
			setMicEnabled = videoConfig.getMicSetting();

			if (videoConfig.getHosDutyStatusEnabled() == 1) {
				setMicEnabled = videoConfig.getAudioSetting();
			}
		}

		return setMicEnabled;
	}

	private int getDefaultTimeZone() {

		// The default branch covers enum values that have no case of their own.
		switch (mBlackVueModel) {
			case MODEL_650 :
				log("BlackVue 650 camera");
				return CAMERA_650_CONFIG_UTC_TIMEZONE;
			case MODEL_750 :
				log("BlackVue 750 camera");
				return CAMERA_750_CONFIG_UTC_TIMEZONE;
			default :
				log("Default set to 750 camera");
				return CAMERA_750_CONFIG_UTC_TIMEZONE;
		}
	}

	private int getDefaultClipLength() {

		switch (mBlackVueModel) {
			case MODEL_650 :
				log("getDefaultClipLength(): BlackVue 650 camera, default ClipsLength = " + CAMERA_650_CONFIG_CLIP_LENGTH);

				return CAMERA_650_CONFIG_CLIP_LENGTH;
			case MODEL_750 :
				log("getDefaultClipLength(): BlackVue 750 camera, default ClipsLength = " + CAMERA_750_CONFIG_CLIP_LENGTH);

				return CAMERA_750_CONFIG_CLIP_LENGTH;
			default :
				log("getDefaultClipLength(): Default set to 750 camera, default ClipsLength = " + CAMERA_750_CONFIG_CLIP_LENGTH);

				return CAMERA_750_CONFIG_CLIP_LENGTH;
		}
	}

	/**
	 * Works out a clip length the camera model accepts from the stored setting and saves it back
	 * in seconds.
	 */
	private void setSupportedVideoClipLength() {
		VideoManager videoManager = VideoManager.getInstance();
		VideoConfig videoConfig = videoManager.getConfigFromSharedPreferences();
		// Stored in seconds and converted to minutes here, so 180 becomes 3.
		int currentVideoClipLengthConfig = convertClipsLengthToNormalRecordTime(videoConfig.getClipsLength());
		int defaultClipLength = getDefaultClipLength();
		int proposedClipLength = defaultClipLength;
		/** if currentVideoClipLengthConfig matches the supported config, set it, if not set to the default setting
		 * 650 is not affected by this.
		 */
		if (mBlackVueModel == CameraModel.MODEL_750) {
			log("setSupportedVideoClipLength(): BlackVue 750 camera");

			// A 750 keeps its stored minutes when the supported list contains them and otherwise
			// falls back to the default; for example 3 kept becomes 180 seconds, and 5 not in the
			// list becomes 60.
			proposedClipLength = !Arrays.asList(VideoConfig.SUPPORTED_CLIPS_LENGTH_CAMERA_750).contains(currentVideoClipLengthConfig)
					? proposedClipLength : currentVideoClipLengthConfig;
		} else {
			log("setSupportedVideoClipLength(): BlackVue 650 camera");
		}

		// Clip lengths given in minutes are converted to seconds
		if (1 <= proposedClipLength && proposedClipLength <= 3) {
			// Values outside 1 to 3 are saved unchanged.
			proposedClipLength *= 60;
		}

		videoManager.saveVideoClipLength(proposedClipLength);

		log(String.format(Locale.US, "setSupportedVideoClipLength(): ClipsLength [%d]", proposedClipLength));
	}

	/**
	 * Writes all six Tab1 keys every time, the time zone always from the model, mutates cfg in
	 * place and returns that same object.
	 */
	private BlackVueCameraConfiguration updateCameraConfiguration(VideoConfig videoConfig, Camera camera, BlackVueCameraConfiguration cfg) {
		final int imageSetting = videoConfig.getResolution();
		final int normalRecordTime = convertClipsLengthToNormalRecordTime(videoConfig.getClipsLength());
		final int dateDisplay = videoConfig.getDateDisplay();
		final String password = camera.getNewPassword();
		final int rearRec = getNewDriverFacingCameraConfiguration(videoConfig);
		final int voiceRec = getNewAudioConfiguration(videoConfig);

		cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_TIME_ZONE_KEY, getDefaultTimeZone());
		cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_IMAGE_SETTING_KEY, imageSetting);
		cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_NORMAL_RECORD_TIME_KEY, normalRecordTime);
		cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_VOICE_RECORD_KEY, voiceRec);
		cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_DATE_DISPLAY_KEY, dateDisplay);
        cfg.putInt(CAMERA_CONFIGURATION_SECTION_TAB_1, CAMERA_CONFIGURATION_REAR_REC_KEY, rearRec);

		// Changes the camera's passwords before the upload, which is why applyVideoConfig keeps
		// copies to restore.
		if (StringUtils.hasContent(password)) {
			cfg.putString(CAMERA_CONFIGURATION_SECTION_WIFI, CAMERA_CONFIGURATION_HOST_PASSWORD_KEY, password);
			// set the camera password, then remove the new password
			camera.setPassword(password);
			camera.setNewPassword("");
		}

		return cfg;
	}

	private void uploadCameraConfiguration(BlackVueCameraConfiguration cfg) throws BlackVueCameraException {
		DataOutputStream dos = null;
		OutputStream out = null;

		try {
			// The multipart body has two parts: a FileType field set to config, and a FileData
			// file part named config.ini holding the ini text.
			String boundary = "*****";
			String lineEnd = "\r\n";

			URL url = new URL(buildUploadCameraConfigurationUri().toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout((int) CAMERA_READ_TIMEOUT);
			conn.setConnectTimeout((int) CAMERA_CONNECT_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// The body is built in memory first so its exact length can be sent as Content-Length.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			String header = "--" + boundary + lineEnd +
					"Content-Disposition: form-data; name=\"FileType\"" + lineEnd + lineEnd +
					"config" + lineEnd + "--" + boundary + lineEnd +
					"Content-Disposition: form-data; name=\"FileData\"; filename=\"" + CAMERA_CONFIGURATION_FILE_NAME + "\"" +
					lineEnd + "Content-Type: application/octet-stream" + lineEnd +
					lineEnd;
			// getBytes uses the platform's default charset for the header and the ini text alike.
			os.write(header.getBytes(), 0, header.getBytes().length);
			String configurationString = cfg.toConfigurationString();
			os.write(configurationString.getBytes(), 0, configurationString.getBytes().length);
			os.write(lineEnd.getBytes(), 0, lineEnd.getBytes().length);
			String closingBoundary = "--" + boundary + "--" + lineEnd;
			os.write(closingBoundary.getBytes(), 0, closingBoundary.getBytes().length);

			// HttpURLConnection accepts request properties only before it connects, so this must
			// come before getOutputStream.
			conn.setRequestProperty("Content-Length", String.valueOf(os.size()));
			out = conn.getOutputStream();
			dos = new DataOutputStream(out);
			dos.write(os.toByteArray());

			dos.flush();

			// A non-200 response fails the upload like a network error, so the caller does not
			// restart the camera.
			int serverResponseCode = conn.getResponseCode();
			if (serverResponseCode == 200) {
				log("Successfully uploaded camera configuration.");
			} else {
				throw new IOException("Upload response code " + serverResponseCode);
			}
			// Reached only on a 200 response.
			conn.disconnect();

		} catch (Exception ex) {
			CommonUtils.printStackTrace(ex);
			Logger.get().d(LOG_TAG, "uploadCameraConfiguration", ex);
			// Any failure, including a non-200 response, reaches the caller as this exception.
			throw new BlackVueCameraException("uploadCameraConfiguration - Upload camera configuration request failed.");
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					//do nothing;
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//do nothing;
				}
			}
		}
	}

	/**
	 * Returns a configuration parsed from "" when the request fails or the status is not 200.
	 */
	private BlackVueCameraConfiguration downloadCurrentCameraConfiguration() {
		HttpClient httpClient = new DefaultHttpClient();
		String configString = "";
		ByteArrayOutputStream bos = null;
		InputStream in;
		try {
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
			Uri configFileUri = buildDownloadCameraConfigurationUri();
			HttpGet httpGet = new HttpGet(configFileUri.toString());
			HttpResponse configFileResponse = httpClient.execute(httpGet);

			StatusLine configFileStatusLine = configFileResponse.getStatusLine();
			int configFileStatusLineStatusCode = configFileStatusLine.getStatusCode();

			if (configFileStatusLineStatusCode == 200) {
				bos = new ByteArrayOutputStream();
				configFileResponse.getEntity().writeTo(bos);
				configString = bos.toString();
			} else {
				log("Failed to retrieve the camera configuration. Reason = " + configFileStatusLine.getReasonPhrase());

				in = configFileResponse.getEntity().getContent();
				in.close();
			}
		} catch (Exception e) {
			CommonUtils.printStackTrace(e);
			Logger.get().d(LOG_TAG, "downloadCurrentCameraConfiguration", e);
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					//do nothing;
				}
			}
		}

		return BlackVueCameraConfiguration.fromConfigurationString(configString);
	}

	//The clip length may be given in seconds or minutes; values of 60 and above are converted to minutes
	private int convertClipsLengthToNormalRecordTime(int videoConfigClipLength) {
		// Integer division: 90 gives 1, 180 gives 3, and 45 stays 45.
		return videoConfigClipLength >= 60 ?
				videoConfigClipLength / 60 :
				videoConfigClipLength;
	}


	/**
	 * No query string, so the script lists every folder on the card.
	 */
	private Uri buildVideoFolderListUri() {
		return buildBaseCameraUri()
				.buildUpon()
				.path(CAMERA_FILE_LIST_CGI_SCRIPT_PATH)
				.build();
	}

	private Uri buildDownloadVideoFileUri(String parentFolder, String filename) {
		return buildBaseCameraUri()
				.buildUpon()
				.appendPath(CAMERA_RECORDINGS_FILE_PATH)
				.appendPath(parentFolder)
				.appendPath(filename)
				.build();
	}

	private Uri buildDownloadVideoFileUri(String filename) {
		String parentFolder = getVideoFolderForFile(filename);
		return buildDownloadVideoFileUri(parentFolder, filename);
	}

	/**
	 * The ini path is Config/config.ini on the camera host.
	 */
	private Uri buildDownloadCameraConfigurationUri() {
		return buildBaseCameraUri()
				.buildUpon()
				.appendPath(CAMERA_CONFIGURATION_FILE_PATH)
				.appendPath(CAMERA_CONFIGURATION_FILE_NAME)
				.build();
	}

	private Uri buildUploadCameraConfigurationUri() {
		return buildBaseCameraUri()
				.buildUpon()
				.appendPath(CAMERA_UPLOAD_CGI_SCRIPT_PATH)
				.build();
	}

	//------------------------------------------------------------
	//Methods which are not interacting with the camera. ***
	//------------------------------------------------------------

	@Override
	public long getCameraTimeDeltaInMillisecondsForTime(DTDateTime dateTime) {
		log("getCameraTimeDeltaInMillisecondsForTime(): Time: [" + dateTime + "]");

		// The handler stores whole seconds; for example 7 becomes 7000 ms, and the 1000L factor
		// makes the product a long.
		long deltaMillis = mCameraDeltaHandler.getDeltaForTime(dateTime).getDeltaInSeconds() * 1000L;

		log("getCameraTimeDeltaInMillisecondsForTime(): Delta: [" + deltaMillis + "ms]");

		return deltaMillis;
	}

	@Override
	public List<String> convertCameraLocalTimeFilenamesToUTCFilenames(List<String> cameraVideoFileNames, final long cameraTimeDeltaFromUtc) {
		// Rewrites each name in place through ListIterator.set and returns the same list, so the
		// list passed in must support set.
		ListIterator<String> iter = cameraVideoFileNames.listIterator();
		while (iter.hasNext()) {
			iter.set(convertCameraLocalTimeFilenameToUTCFilename(iter.next(), cameraTimeDeltaFromUtc));
		}

		log("convertCameraLocalTimeFilenamesToUTCFilenames(): Camera video file names: " + cameraVideoFileNames);

		return cameraVideoFileNames;
	}

	private String convertCameraFilenameAccordingToOffset(String cameraVideofileName, final long cameraTimeDelta) {
		// Keeps everything from the last underscore as the suffix and rebuilds the date and time
		// part; for example a time part 115959 shifted by +1000 ms becomes 120000 with the same
		// suffix, and the date changes when midnight is crossed.
		DTDateTime dateTime = VideoFileHelper.getVideoStartTime(cameraVideofileName);
		String extension = cameraVideofileName.substring(cameraVideofileName.lastIndexOf("_"));
		dateTime = new DTDateTime(dateTime.getTime() + cameraTimeDelta);
		return dateTime.toString("yyyyMMdd_HHmmss") + extension;
	}

	private void log(String message) {
		// Every message carries the SSID so output from different cameras can be told apart.
		message = String.format("[%1$s] %2$s", this.getSsid(), message);

		// Each message goes both to the console helper and to the app logger at debug level.
		CommonUtils.printLog(message);

		Logger.get().d(LOG_TAG, message);
	}

	private void log(String message, Throwable throwable) {
		message = String.format("[%1$s] %2$s", this.getSsid(), message);

		CommonUtils.printLog(message);

		// Same SSID prefix, logged at error level with the throwable attached.
		Logger.get().e(LOG_TAG, message, throwable);
	}
}

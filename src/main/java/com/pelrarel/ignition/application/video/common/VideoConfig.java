/*
 * Holds video settings that come from server configuration, plus two local settings for audio and
 * the driver-facing camera. Fields tagged with IgnitionSerializeIndexAnnotation carry indices 0
 * through 13; the two local fields carry no tag. Trigger event types and HOS duty status
 * configurations are stored as "first.second" strings. Every query parses them again into tuples,
 * so a change made through a setter takes effect on the next check.
 * setInitialDriverFacingCameraAndAudioSettings reads the current duty status from the driver log
 * manager in the container and derives both local settings from the duty status configurations.
 */
package com.pelrarel.ignition.application.video.common;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VideoConfig implements Serializable 
{
    private static final String LOG_TAG = "VideoConfig";

    /**
     * Keep this value fixed so that instances already serialized can still be read.
     */
    private static final long   serialVersionUID                    = 8476946794141129524L;
    
    /**
     * This class never checks the clip-length lists or the MIN/MAX clip constants against
     * mClipsLength.
     */
    public static final Integer[] SUPPORTED_CLIPS_LENGTH_CAMERA_650= new Integer[]{1,2,3,30};
    public static final Integer[] SUPPORTED_CLIPS_LENGTH_CAMERA_750= new Integer[]{1,2,3,15,20,30};
    /**
     * Allowed resolution codes; this class never checks mResolution against them.
     */
    public static final Integer[] SUPPORTED_RESOLUTION              = new Integer[]{23,25,35};
    public static final int       MIN_SUPPORTED_CLIP_LENGTH_MINUTE  = 1;
    public static final int       MAX_SUPPORTED_CLIP_LENGTH_MINUTE  = 3;
    public static final int       AUTOMATED_RECORDING_SETTINGS_WITH_HOS_DUTY_STATUS = 1;
    
	/**
	 * Matched by exact, case-sensitive equality against the text after the dot in a duty status
	 * entry.
	 */
	private static final String HOS_DUTY_STATUS_DRIVER_FACING_CAMERA_TAG = "DriverFacing";
    private static final String HOS_DUTY_STATUS_AUDIO_TAG = "Audio";

	/* From server config */
	@IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 0, type = IgnitionSerializeType.Int)
	private int mResolution;
	
	@IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 1, type = IgnitionSerializeType.Int)
	private int mClipsLength;
	
	/**
	 * Each entry's second number is the event type that isTriggerEventTypeEnabled compares; the
	 * first number is parsed but never compared.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class , index = 2, type = IgnitionSerializeType.String)
	private String[] mVideoTriggerEventType;  // Entries in "first.second" format.
	
	@IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 3, type = IgnitionSerializeType.Int)
	private int mEventTriggerPrequel;
	
	@IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 4, type = IgnitionSerializeType.Int)
	private int mEventTriggerSequel;
	
	/**
	 * The setter names its parameter offsetInSeconds.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = Float.class , index = 5, type = IgnitionSerializeType.Float)
	private float mStdOffset;  // Standard offset.
	
	@IgnitionSerializeIndexAnnotation(actualType = Float.class , index = 6, type = IgnitionSerializeType.Float)
	private float mDstOffset;
    
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class , index = 7, type = IgnitionSerializeType.DateTime)
    private DTDateTime mStartOfDst;
    
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class , index = 8, type = IgnitionSerializeType.DateTime)
    private DTDateTime mEndOfDst;
    
    /**
     * canChangeAudioSetting compares this value with ENABLE_FLEET_CAMERA_AUDIO (0).
     */
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 9, type = IgnitionSerializeType.Int)
    private int mMicSetting;
    /* End of Server Config */
    
    // DateDisplay tells if "Date and time" should be imprinted on video or not. 
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 10, type = IgnitionSerializeType.Int)
    private int mDateDisplay;
    
    /**
     * canChangeDriverFacingCameraSetting compares this value with
     * ENABLE_DRIVER_FACING_CAMERA_CONFIG (1).
     */
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 11, type = IgnitionSerializeType.Int)
    private int mIsDriverFacingEnabled;
    
    @IgnitionSerializeIndexAnnotation(actualType = Integer.class , index = 12, type = IgnitionSerializeType.Int)
    private int mHosDutyStatusEnabled;
    
    /**
     * Entries take the form "dutyStatus.tag", for example "3.Audio", where the tag is "Audio" or
     * "DriverFacing".
     */
    @IgnitionSerializeIndexAnnotation(actualType = String.class , index = 13, type = IgnitionSerializeType.String)
    private String[] mHosDutyStatusConfigurations;
    
    /* Local configurations */
    private int mAudioSetting; // Actual Audio Setting
    /**
     * These two local settings are filled by setInitialDriverFacingCameraAndAudioSettings or by
     * their setters. Unlike the server fields above, they have no index annotation.
     */
    private int mDriverFacingCameraSetting; // Actual Driver Facing Camera Setting
    /* End of Local configurations */

    public int getResolution()
    {
        return mResolution;
    }
    
    public void setResolution(int resolution)
    {
        mResolution = resolution;
    }

    public int getClipsLength()
    {
        return mClipsLength;
    }
    
    public void setClipsLength(int clipsLength)
    {
        mClipsLength = clipsLength;
    }

    public String[] getVideoTriggerEventType()
    {
        // Returns the stored array itself, so changes made by the caller show up here.
        return mVideoTriggerEventType;
    }

    /**
     * This method will convert the configured trigger event types to a list of Tuple with int types.
     */
    public List<Tuple<Integer, Integer>> getVideoTriggerEventTypesAsInt()
    {
        // Builds a fresh list on every call. The list is empty, and a warning is logged, when the
        // array is null or has no entries.
        List<Tuple<Integer, Integer>> eventTypes = new ArrayList<Tuple<Integer, Integer>>();
        if (mVideoTriggerEventType != null && mVideoTriggerEventType.length > 0)
        {
            for (String event : mVideoTriggerEventType)
            {
                // Trim before splitting on '.'.
                String[] eventSplit = event.trim().split("\\.");
                
                // An entry without a dot, such as "7", is logged and skipped. An entry such as
                // "1.2.3" keeps only its first two parts.
                if (eventSplit.length < 2)
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "getVideoTriggerEventTypesAsInt(): Video Trigger Event: %1$s "
                        + "does not have a proper format", event));
                    continue;
                }
                
                // A part that is not an integer, as in "a.2", makes parseInt throw
                // NumberFormatException, and the whole conversion ends there.
                Integer first = Integer.parseInt(eventSplit[0]); 
                Integer second = Integer.parseInt(eventSplit[1]);
                
                // For example, " 1.15 " is trimmed, split into "1" and "15", and stored as the
                // tuple (1, 15).
                eventTypes.add(new Tuple<Integer, Integer>(first, second));
            }
        }
        else
        {
            Logger.get().w(LOG_TAG, "getVideoTriggerEventTypesAsInt(): The list of events that can trigger a video upload is empty");
        }
        return eventTypes;
    }

    /**
     * Returns if a given event is enabled as a video trigger.
     *
     * @param eventType EventType to be checked
     * @return true if enable otherwise false.
     */
    public boolean isTriggerEventTypeEnabled(int eventType)
    {
        // Parses the configured strings again on each call.
        List<Tuple<Integer, Integer>> eventTypeList = getVideoTriggerEventTypesAsInt();
        for(Tuple<Integer, Integer> entry : eventTypeList)
        {
            // The Integer is unboxed before it is compared, so this compares values. With entry
            // "1.15", eventType 15 returns true whatever the first number is.
            if(entry.getSecond() == eventType)
            {
                return true;
            }
        }
        return false;
    }

	public void setVideoTriggerEventType(String[] videoTriggerEventType)
    {
        mVideoTriggerEventType = videoTriggerEventType;
    }

    public int getEventTriggerPrequel()
    {
        return mEventTriggerPrequel;
    }

    public void setEventTriggerPrequel(int eventTriggerPrequel)
    {
        mEventTriggerPrequel = eventTriggerPrequel;
    }

    public int getEventTriggerSequel()
    {
        return mEventTriggerSequel;
    }

    public void setEventTriggerSequel(int eventTriggerSequel)
    {
        mEventTriggerSequel = eventTriggerSequel;
    }

    public float getStdOffset()
    {
        return mStdOffset;
    }

    public void setStdOffset(float offsetInSeconds)
    {
        mStdOffset = offsetInSeconds;
    }

    public float getDstOffset()
    {
        return mDstOffset;
    }

    public void setDstOffset(float dstOffset)
    {
        mDstOffset = dstOffset;
    }

    public DTDateTime getStartOfDst()
    {
        return mStartOfDst;
    }

    /**
     * Wraps the raw long in a new DTDateTime; the overload below stores the given object itself.
     */
    public void setStartOfDst(long dateTime)
    {
        mStartOfDst = new DTDateTime(dateTime);
    }
    
    public void setStartOfDst(DTDateTime startOfDst)
    {
        mStartOfDst = startOfDst;
    }
    
    public DTDateTime getEndOfDst()
    {
        return mEndOfDst;
    }

    public void setEndOfDst(long dateTime)
    {
        mEndOfDst = new DTDateTime(dateTime);
    }
    
    public void setEndOfDst(DTDateTime endOfDst)
    {
        mEndOfDst = endOfDst;
    }
    
    // MicSetting is the fleet setting for the camera's audio.
    public int getMicSetting()
    {
        return mMicSetting;
    }
    
    public void setMicSetting(int micSetting)
    {
        mMicSetting = micSetting;
    }
    
    // DateDisplay tells if "Date and time" should be imprinted on video or not. 
    public int getDateDisplay()
    {
        return mDateDisplay;
    }
    
    public void setDateDisplay(int dateDisplay)
    {
        mDateDisplay = dateDisplay;
    }
    
    public int getIsDriverFacingEnabled()
    {
        return mIsDriverFacingEnabled;
    }
    
    public void setIsDriverFacingEnabled(int driverFacingEnabled)
    {
        mIsDriverFacingEnabled = driverFacingEnabled;
    }
    
    public int getHosDutyStatusEnabled()
    {
        return mHosDutyStatusEnabled;
    }
    
    public void setHosDutyStatusEnabled(int hosDutyStatusEnabled)
    {
        mHosDutyStatusEnabled = hosDutyStatusEnabled;
    }
    
    public String[] getHosDutyStatusConfigurations()
    {
        return mHosDutyStatusConfigurations;
    }
    
    public void setHosDutyStatusConfigurations(String[] hosDutyStatusConfigurations)
    {
        mHosDutyStatusConfigurations = hosDutyStatusConfigurations;
    }
    
    /**
     * This method will convert the HOS duty status configurations to a list of Tuple of duty status and configuration tag.
     */
    private List<Tuple<Integer, String>> getHosDutyStatusConfigurationsAsString()
    {
        List<Tuple<Integer, String>> dutyStatusList = new ArrayList<Tuple<Integer, String>>();
        if (mHosDutyStatusConfigurations != null && mHosDutyStatusConfigurations.length > 0)
        {
            for (String dutyStatus : mHosDutyStatusConfigurations)
            {
                // Trim before splitting on '.'.
                String[] dutyStatusSplit = dutyStatus.trim().split("\\.");

                // As with trigger events, entries without a dot are logged and skipped, and a
                // non-numeric duty status makes parseInt throw.
                if (dutyStatusSplit.length < 2)
                {
                    Logger.get().w(LOG_TAG, String.format(Locale.US, "getHosDutyStatusConfigurationsAsString(): HOS Duty Status configuration: %1$s "
                        + "does not have a proper format", dutyStatus));
                    continue;
                }

                Integer first = Integer.parseInt(dutyStatusSplit[0]);
                // The tag is kept as text. "3.Audio" becomes the tuple (3, "Audio"), and only the
                // outer whitespace of the whole entry has been trimmed.
                String second = dutyStatusSplit[1];

                dutyStatusList.add(new Tuple<Integer, String>(first, second));
            }
        }
        else
        {
            Logger.get().w(LOG_TAG, "getHosDutyStatusConfigurationsAsString(): The list of HOS Duty Status configurations is empty");
        }
        return dutyStatusList;
    }

	/**
	 * @param dutyStatus is an HOS Duty Status
	 * @param configToBeCheck is either "Audio" or "DriverFacing" hos duty status configuration
	 * @return true if enabled false otherwise.
	 */
	public boolean isHosDutyStatusConfigurationEnable(int dutyStatus, String configToBeCheck)
	{
		List<Tuple<Integer, String>> dutyStatusList = getHosDutyStatusConfigurationsAsString();
		for(Tuple<Integer, String> entry : dutyStatusList)
		{
			// Both parts must match. The duty status is compared by unboxed value and the tag by
			// case-sensitive equals. A null configToBeCheck gives false, not an exception.
			if(entry.getFirst() == dutyStatus && entry.getSecond().equals(configToBeCheck))
			{
				return true;
			}
		}
		return false;
	}

    public int getAudioSetting()
    {
        return mAudioSetting;
    }
    
    public void setAudioSetting(int audioSetting)
    {
        mAudioSetting = audioSetting;
    }
    
    public int getDriverFacingCameraSetting()
    {
        return mDriverFacingCameraSetting;
    }
    
    public void setDriverFacingCameraSetting(int driverFacingCameraSetting)
    {
        mDriverFacingCameraSetting = driverFacingCameraSetting;
    }
    
    /**
	 * Set video parameters for front and rear camera video settings based on
	 * Current HOS Duty Status and HOS Duty Status Configuration
	 */
	public void setInitialDriverFacingCameraAndAudioSettings()
	{
		// The driver log manager is resolved from the container on each call.
		IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
		final IDriverLog driverLog = driverLogManager.getDriverLog();
		// Falls back to duty status 0 when no driver log exists.
		int currentHosDutyStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;
		
		// Both settings come from the same duty status; the log line afterwards reads back the
		// stored values.
		setAudioSetting(getAudioSettingForHosDutyStatus(currentHosDutyStatus));
		setDriverFacingCameraSetting(getDriverFacingCameraSettingForHosDutyStatus(currentHosDutyStatus));
		log(String.format(Locale.US, "setInitialDriverFacingCameraAndAudioSettings(): Initial value of audio[%d] and " +
				"driverFacingCamera[%d] video settings",  getAudioSetting(), getDriverFacingCameraSetting()));
	}
	
	public boolean canChangeAudioSetting()
	{
		// True only when the fleet mic setting equals 0, the enabled code.
		return getMicSetting() == ENABLE_FLEET_CAMERA_AUDIO;
	}
	
	public boolean canChangeDriverFacingCameraSetting()
	{
		// True only when the server flag equals 1.
		return getIsDriverFacingEnabled() == ENABLE_DRIVER_FACING_CAMERA_CONFIG;
	}
			
	/**
	 * Returns audio setting for for HOS duty status based on
	 * Audio HOS Duty Status Configuration
	 * @param hosDutyStatus to be checked
     * @return new value of audio settings.
	 */
    public int getAudioSettingForHosDutyStatus(int hosDutyStatus)
	{
		// Audio uses an inverted code: 0 means enabled and 1 means disabled. With configuration
		// ["3.Audio"], duty status 3 gives 0 and duty status 4 gives 1.
		return !isHosDutyStatusConfigurationEnable(hosDutyStatus, HOS_DUTY_STATUS_AUDIO_TAG) ?
				DISABLE_AUDIO_CONFIG : ENABLE_AUDIO_CONFIG;
	}
	
	/**
     * Returns driver facing camera setting for for HOS duty status based on
	 * Driver Facing Camera HOS Duty Status Configuration
	 * @param hosDutyStatus to be checked
     * @return new value of driver facing camera settings.
	 */
    public int getDriverFacingCameraSettingForHosDutyStatus(int hosDutyStatus)
	{
		// The camera uses 1 for enabled and 0 for disabled. With configuration ["2.DriverFacing"],
		// duty status 2 gives 1 and any other status gives 0.
		return isHosDutyStatusConfigurationEnable(hosDutyStatus, HOS_DUTY_STATUS_DRIVER_FACING_CAMERA_TAG) ?
				ENABLE_DRIVER_FACING_CAMERA : DISABLE_DRIVER_FACING_CAMERA_CONFIG;
	}
	
    @Override
    public String toString()
    {
        // Arrays.toString prints "null" for a null array, so this method also works before either
        // array is set.
        String logInfo = 
        		"VideoConfig [Resolution="
                + mResolution + ", ClipsLength=" + mClipsLength
                + ", VideoTriggerEventType=" + Arrays.toString(mVideoTriggerEventType) + ", EventTriggerPrequel="
                + mEventTriggerPrequel + ", EventTriggerSequel=" + mEventTriggerSequel + ", mStdOffset=" + mStdOffset
                + ", mDstOffset=" + mDstOffset + ", mStartOfDst=" + mStartOfDst + ", mEndOfDst=" + mEndOfDst
                + ", mDateDisplay=" + mDateDisplay + ", mMicSetting=" + mMicSetting
                + ", mAudioSetting=" + mAudioSetting + ", mIsDriverFacingEnabled=" + mIsDriverFacingEnabled
                + ", mDriverFacingCameraSetting=" + mDriverFacingCameraSetting
                + ", mHosDutyStatusEnabled=" + mHosDutyStatusEnabled
                + ", mHosDutyStatusConfigurations=" + Arrays.toString(mHosDutyStatusConfigurations)
                + "]";
        return logInfo;
    }

    /**
     * Sends each message to both the console helper and the debug logger.
     */
    private static void log(String message)
    {
        CommonUtils.printLog(message);
        Logger.get().d(LOG_TAG, message);
    }

    /**
     * Audio and camera codes run in opposite directions. For audio, 0 is enabled and 1 is
     * disabled. For the camera, 1 is enabled and 0 is disabled.
     */
    public static final int ENABLE_FLEET_CAMERA_AUDIO = 0;    // the fleet configuration for camera's built-in audio is enabled
    public static final int DISABLE_AUDIO_CONFIG = 1;
    private static final int ENABLE_AUDIO_CONFIG = 0;
    public static final int ENABLE_DRIVER_FACING_CAMERA = 1;
    public static final int DISABLE_DRIVER_FACING_CAMERA_CONFIG = 0;
    private static final int ENABLE_DRIVER_FACING_CAMERA_CONFIG = 1;
}

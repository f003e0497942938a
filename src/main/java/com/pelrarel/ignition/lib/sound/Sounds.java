package com.pelrarel.ignition.lib.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import java.util.HashMap;

/**
 * Plays predefined tones through the Android ToneGenerator on the ring stream.
 * Additional tones can be added to mSoundMap if required.
 */
public class Sounds {

	/**
	 * Passed to startTone as milliseconds.
	 */
	private static final int MAX_TONE_DURATION = 1500; //maximum of 1.5 seconds
    
	/**
     * Sets the upper limit of the volume (as a percent)
     */
    private final static float MAX_VOLUME_THRESHOLD = 100.0f;

    /**
     * Sets the lowest volume setting (as a percent)
     */
    private final static float LOWEST_VOLUME_THRESHOLD = 10.0f;    

    public final static int TUNE_LOW       		= 0;
    public final static int TUNE_HIGH      		= 1;
    public final static int TUNE_TUNE_1    		= 2;
    public final static int TUNE_TUNE_2    		= 3;

    public final static int TUNE_BAD       		= 4;
    public final static int TUNE_BETTER    		= 5;
    public final static int TUNE_BEEP3     		= 6; 
    public final static int TUNE_BEEP3B    		= 7;

    private static final int mSoundStream = AudioManager.STREAM_RING;

    private int mLastVolume = 100;  // set the default to 100 percent

    private static Sounds mInstance = null;
    // maps a TUNE_ constant to a ToneGenerator tone type
    private final HashMap<Integer,Integer> mSoundMap = new HashMap<Integer,Integer>();
	private ToneGenerator mToneGenerator;    
    
    private Sounds() {
        mSoundMap.put(TUNE_LOW, 90);
        mSoundMap.put(TUNE_TUNE_1, 86);
        mSoundMap.put(TUNE_TUNE_2, 91);
        mSoundMap.put(TUNE_BETTER, 25);
        mSoundMap.put(TUNE_HIGH, 24);        
        mSoundMap.put(TUNE_BAD, 87);
        mSoundMap.put(TUNE_BEEP3, 93);
        mSoundMap.put(TUNE_BEEP3B, 95);        
        
        // Built at 100 percent to match mLastVolume, so the first play only rebuilds if the ring
        // stream is below that.
        mToneGenerator = new ToneGenerator(mSoundStream, mLastVolume);

    }

    /**
     * Lazily created singleton; synchronized so concurrent first callers share one instance and
     * one ToneGenerator.
     */
    public static synchronized Sounds getInstance() {
        if (mInstance == null)
            mInstance = new Sounds();
 
        return mInstance;
    }

    public void play(int tuneName, Context context) {
        try {
            // Unknown tune ids are ignored silently, as is any failure in building or starting the
            // tone.
            if (mSoundMap.containsKey(tuneName)) {
                Integer sound = mSoundMap.get(tuneName);
                if (sound != null) {
                    //set the volume according to the current percentage
                    int volume = calculateVolume(context);
                    // A ToneGenerator's volume is fixed when it is built, so a new instance is the
                    // only way to follow a changed ring volume; when nothing changed the existing
                    // one is reused.
                    if (volume != mLastVolume) {
                    	mToneGenerator = new ToneGenerator(mSoundStream, volume);
                        mLastVolume = volume;
                    }
                    
                    // Each tone is capped at 1.5 seconds; the call does not wait for the tone to
                    // finish.
                    mToneGenerator.startTone(sound, MAX_TONE_DURATION);                    
                }
            }
        }
        catch (Exception eX) {
        }
    }

    /**
     * Calculates the volume from the current volume of the ring stream
     * @return The current volume, as a percent.
     */
    private int calculateVolume(Context context) {
        float currentVolumePercentage = MAX_VOLUME_THRESHOLD;  //the volume as a percentage
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(mSoundStream);
            int maxVolume = audioManager.getStreamMaxVolume(mSoundStream);
            // Integer percentage of the stream's own scale, e.g. ring volume 3 of 7 gives 42.857
            // and so 42 after the cast below; a max of 0 yields NaN or Infinity, which ends on the
            // 100 default.
            float streamPercentage = (currentVolume / (float) maxVolume) * 100f;

            // Clamped to 10..100 so a muted or very low ring stream still makes the tone audible;
            // a NaN fails both tests and keeps the 100 default.
            if (streamPercentage < LOWEST_VOLUME_THRESHOLD)
                currentVolumePercentage = LOWEST_VOLUME_THRESHOLD;  // never go below the lowest volume
            else if (!(streamPercentage > MAX_VOLUME_THRESHOLD))
                currentVolumePercentage = streamPercentage;
        
        }
        catch (Exception ex) {
            //do nothing - we already have a volume initiated
        }
        // Truncation rather than rounding, so 42.9 becomes 42.
        return (int) currentVolumePercentage;
    }
}

package com.pelrarel.ignition.common.sound;

/**
 * Repeating beep player; the interval is given in seconds.
 */
public interface SoundBeep
{   
	public static int BEEP_FREQUENT_TWO_SECONDS    = 2;
	public static int BEEP_FREQUENT_THIRTY_SECONDS = 30;
	
	/** Set the interval in seconds between beeps.
	 * @param seconds number of seconds between beeps
	 */
	public void setBeepFrequency(int seconds);
	
	/** Sets the beep sound used for frequent beeps.
	 * @param soundId AppSounds index of the beep sound
	 */
	public void setBeepSoundId(int soundId);
	
	/** Start playing the beep sound at the frequency set
	 */
	public void startBeep();
	
	/** Stop playing the beep sound
	 */
	public void stopBeep();
}

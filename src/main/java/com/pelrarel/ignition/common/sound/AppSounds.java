package com.pelrarel.ignition.common.sound;

import android.content.Context;

import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.sound.Sounds;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps sounds into named constants for easy use, and provides methods to play them.
 */
public class AppSounds 
{
  /* Constants used to specify sounds */
  /*
   * Developers: when adding a new beep, update m_sounds (below) and
   * getDiagStrings accordingly.
   */
  public static final int SND_VIOLATION             =  0;
  public static final int SND_DUTY_STATUS           =  1;
  public static final int SND_NEW_SMS               =  2;
  public static final int SND_NEW_TRIP              =  3;
  public static final int SND_MANUAL_MODE_ON        =  4;
  public static final int SND_MANUAL_MODE_OFF       =  5;
  public static final int SND_WARNING               =  6;
  public static final int SND_DRIVE_NO_LOGIN        =  7;
  public static final int SND_DRIVE_NO_INSP         =  8;
  
  
  /** 
  * This array maps each beep constant to the sound played by Sounds.
  */      	   
  private static int[] m_sounds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 7 };
		
	private static final String LOG_TAG = "AppSounds";
	

	/**
	* Checks if the given sound "index" is enabled.    
	* @param soundIndex
	* @return true if the sound is enabled
	*/
	public static boolean isSoundEnabled(int soundIndex)
	{
	    // soundIndex is used as a bit position in the 64-bit flag word returned by getSoundFlags.
	    return NumberUtils.isBitSet(getSoundFlags(), soundIndex);		
	}
	
	
	/**
	 *  Plays a sound (its index is specified by soundIndex). 
	 *  reason is saved with the beep to history (for debugging)
	 * @param soundIndex
	 */
	public static void play(int soundIndex, String reason, Context context)
	{   
		//validate the soundIndex parameter		
		if (soundIndex < 0 || 
			  soundIndex >= m_sounds.length)  //check upper range
		{
			return;  // sound index is out of range - abandon this request to produce a beep sound
		}
		
		//if sound is disabled per policy - exit 
		if(!isSoundEnabled(soundIndex))
		{   			
			return;  // sound is disabled per policy - don't produce it
		}
		
		//if we got here: should produce a beep sound 
		try
		{
		   //save also the "reason to beep" to allow debugging some sound beeps without too much bother
		   IgnitionGlobals.getBeepsReasons().Add(reason);
		   
		   //produce a beep sound		      
		   Sounds.getInstance().play(m_sounds[soundIndex], context);
		}
		catch(Exception ex)
		{		
			SysLog.error(268439569, LOG_TAG, "AppSounds.play Sound explanation:" + reason, ex);
		}  
	}
	
	/**
	 *  Using this method will nullify any sound enabling/disabling setting, and it will always play   
	 *  reason is saved with the beep to history (for debugging)
	 * @param soundIndex
	 */
	public static void playRegardless(int soundIndex, String reason, Context context)
	{   
		//validate the soundIndex parameter		
		if (soundIndex < 0 || 
			  soundIndex >= m_sounds.length)  //check upper range
		{
			return;  // sound index is out of range - abandon this request to produce a beep sound
		}

		//if we got here: should produce a beep sound 
		try
		{
		   //save also the "reason to beep" to allow debugging some sound beeps without too much bother
		   IgnitionGlobals.getBeepsReasons().Add(reason);

		   //produce a beep sound		      
		   Sounds.getInstance().play(m_sounds[soundIndex], context);
		}
		catch(Exception ex)
		{		
			SysLog.error(268439569, LOG_TAG, "AppSounds.playRegardless Sound explanation:" + reason, ex);
		}  
	}
	
	
	//-- Debug and log support
	//
	
	public static List<String> getDiagStrings()
	{
		List<String> res = new ArrayList<String>();
		
		res.add("Number of sounds: " + m_sounds.length);
		res.add("Sound flags: " + getSoundFlags());
		// Same label as the line above: the first prints the raw number, this one the bit pattern.
		res.add("Sound flags: " + getSoundFlagsString());
		/* modify this section as new sounds are added */
		res.add("SND_VIOLATION: " + StringUtils.bToYesNo(isSoundEnabled(SND_VIOLATION)));
		res.add("SND_DUTY_STATUS: " + StringUtils.bToYesNo(isSoundEnabled(SND_DUTY_STATUS)));
		res.add("SND_NEW_SMS: " + StringUtils.bToYesNo(isSoundEnabled(SND_NEW_SMS)));
		res.add("SND_NEW_TRIP: " + StringUtils.bToYesNo(isSoundEnabled(SND_NEW_TRIP)));
		res.add("SND_MANUAL_MODE_ON: " + StringUtils.bToYesNo(isSoundEnabled(SND_MANUAL_MODE_ON)));
		res.add("SND_MANUAL_MODE_OFF: " + StringUtils.bToYesNo(isSoundEnabled(SND_MANUAL_MODE_OFF)));
		res.add("SND_WARNING: " + StringUtils.bToYesNo(isSoundEnabled(SND_WARNING)));
		res.add("SND_DRIVE_NO_LOGIN: " + StringUtils.bToYesNo(isSoundEnabled(SND_DRIVE_NO_LOGIN)));
		res.add("SND_DRIVE_NO_INSP: " + StringUtils.bToYesNo(isSoundEnabled(SND_DRIVE_NO_INSP)));
		return res;
	}		
	
	/**
	 * Prints all 64 bit positions, lowest first, in groups of four with a leading space. With
	 * Long.MAX_VALUE every position prints 1 except bit 63, the sign bit, which prints 0.
	 */
	private static String getSoundFlagsString()
	{
		StringBuilder sb = new StringBuilder();
		
		int len = 64; 
		for(int i =0; i<= len-1; ++i)
		{   
			//add spacing every 4 bits
			if(i % 4 == 0)
			{
				sb.append(" ");				
			}
			
			//now add the bit representing sound enabled/disabled
			if(isSoundEnabled(i))
			{
				sb.append("1");
			}
			else
			{				
				sb.append("0");
			}
		}
		return sb.toString();
	}
	
    public static long getSoundFlags()
    {   	
        // Long.MAX_VALUE sets bits 0 to 62, so every index in m_sounds counts as enabled.
        return Long.MAX_VALUE;  //all sounds are enabled		
    }
}

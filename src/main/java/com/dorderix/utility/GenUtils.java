package com.dorderix.utility;

public class GenUtils
{
	
	private static boolean mIsEmulator = false;
	
	
	public static void pause(long pmMilliseconds)
		{
		// Interruption is swallowed and the thread's interrupt flag is not restored.
		try { Thread.sleep(pmMilliseconds); } catch (Exception e) {}
		}
	
	
	public static byte hex2Byte(char pmH)
		{
		final byte lmHexVals[] = {
			(byte)0x0,
			(byte)0x1,
			(byte)0x2,
			(byte)0x3,
			(byte)0x4,
			(byte)0x5,
			(byte)0x6,
			(byte)0x7,
			(byte)0x8,
			(byte)0x9,
			(byte)0xA,
			(byte)0xB,
			(byte)0xC,
			(byte)0xD,
			(byte)0xE,
			(byte)0xF	};
			
			switch (pmH)
				{
				case '0': return lmHexVals[(byte)0x0];
				case '1': return lmHexVals[(byte)0x1];
				case '2': return lmHexVals[(byte)0x2];
				case '3': return lmHexVals[(byte)0x3];
				case '4': return lmHexVals[(byte)0x4];
				case '5': return lmHexVals[(byte)0x5];
				case '6': return lmHexVals[(byte)0x6];
				case '7': return lmHexVals[(byte)0x7];
				case '8': return lmHexVals[(byte)0x8];
				case '9': return lmHexVals[(byte)0x9];
				case 'A': return lmHexVals[(byte)0xA];
				case 'B': return lmHexVals[(byte)0xB];
				case 'C': return lmHexVals[(byte)0xC];
				case 'D': return lmHexVals[(byte)0xD];
				case 'E': return lmHexVals[(byte)0xE];
				case 'F': return lmHexVals[(byte)0xF];
				case 'a': return lmHexVals[(byte)0xA];
				case 'b': return lmHexVals[(byte)0xB];
				case 'c': return lmHexVals[(byte)0xC];
				case 'd': return lmHexVals[(byte)0xD];
				case 'e': return lmHexVals[(byte)0xE];
				case 'f': return lmHexVals[(byte)0xF];
				}
			
			// Only valid ranges 0-9 or A-F or a-f.
			return (byte)-1;
		}


	/*
	 * Copies the specified range of bytes from the source array into the destination 
	 * 		array without returning an exception. If pmSourcePos+pmLength is > than 
	 * 		pmSourceBytes.length then no copying takes place and the method returns false. 
	 * 		The same applies for pnDestPos+pmLength and pmDestBytes.length.
	 */
	public static boolean byteArrayCopy(
		byte[] pmSourceBytes, 
		int	pmSourcePos,
		byte[]	pmDestBytes,
		int pmDestPos,
		int pmLength)
		{
		boolean lmResult = false;
		
		// The bounds checks do not reject negative positions or lengths, which System.arraycopy
		// then rejects with an exception.
		if (pmSourcePos+pmLength > pmSourceBytes.length)
			return lmResult;
		
		if (pmDestPos+pmLength > pmDestBytes.length)
			return lmResult;
		
		System.arraycopy(pmSourceBytes, pmSourcePos, pmDestBytes, pmDestPos, pmLength);
		
		lmResult = true;
		
		return lmResult;
		}
		
		
	public static boolean isSimilar(double pmNumberA, double pmNumberB)
	{
		return isSimilar(pmNumberA, pmNumberB, 0.00001);
	}
	
	
	public static boolean isSimilar(double pmNumberA, double pmNumberB, double pmEpsilon)
	{
		double lmDifference = Math.abs(pmNumberA - pmNumberB);
		// The tolerance is absolute, not relative, so very large numbers rarely compare as
		// similar.
		return (lmDifference <= pmEpsilon);
	}


	public static void setIsEmulator(boolean pmStatus)
    {
        mIsEmulator = pmStatus;
    }


    /**
     * @return true if the device is emulator
     */
    public static boolean isEmulator()
    {
        return mIsEmulator;
    }

    /**
	* Make sure value is bounded between pmMIN & pmMAX (inclusive).
	* pmMIN (inclusive) is returned if bound-checked number is less than pmMIN.
 	* pmMAX (inclusive) is returned if bound-checked number is greater than pmMAX.
 	* 
 	* @param pmMin
    * @param pmMax
	* @param pmValue
	* @return bound-checked number
	*/
    public static int boundInt(int pmValue,int pmMin,int pmMax)
    {
        // If pmMin is greater than pmMax the result is pmMax.
        if(pmValue<pmMin)
            pmValue=pmMin;
        if(pmValue>pmMax)
            pmValue=pmMax;
        return pmValue;
        
    }


}

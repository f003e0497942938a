/*
 * Converts between hex text, byte arrays and ints of up to four bytes.
 */
package com.pelrarel.ignition.lib.util;

import com.pelrarel.ignition.lib.syslog.SysLog;

import java.nio.ByteOrder;

public class HexUtils
{
	
	public static byte[] hexStringToByteArray(String s)
	{
		// Length is halved with rounding down, so a trailing odd character is ignored; digits must
		// be uppercase, e.g. "1F" gives 1<<4 | 15 = 0x1F.
		byte[] b = new byte[s.length() / 2];
		char[] c = s.toCharArray();
		
		for(int i = 0; i < b.length; i++)
		{
			int pos = i * 2;
			b[i] = (byte) (toByte(c[pos]) << 4 | toByte(c[pos + 1]));
		}
		
		return b;
	}
	
	private static byte toByte(char c)
	{
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
    //Converts a byte array to an integer, based on the ByteOrder specified.
    //The byte array can be between 1 and 4 bytes in size.
    public static int byteToHexInt(byte[] bytes, ByteOrder endian)
    {
        int val = 0;
        
        // Only one to four bytes fit in an int; other lengths throw.
        if (bytes.length < 1 || bytes.length > 4)
        {
            throw new IllegalArgumentException("src.length == " + bytes.length);
        }
        
        if (endian == ByteOrder.BIG_ENDIAN)
        {
            for (int i = 0; i < bytes.length; i++)
            {
                val |= decode(bytes[i]) << (i * 8);
            }
        } else if (endian == ByteOrder.LITTLE_ENDIAN)
        {
            int j = bytes.length - 1;
            for (int i = 0; i < bytes.length; i++)
            {
                val |= decode(bytes[i]) << (j * 8);
                j--;
            }
        } else
        {
            // A null endian is only logged, and the method then returns 0.
            SysLog.error(268439569, "HexUtils", "Convert byte array to hex int error! endian can not be null!", null);
        }
        
        return val;
    }
    
    private static int decode(byte b)
    {
        // Masking keeps the byte unsigned, so 0xFF yields 255 rather than -1 before shifting.
        return (int) b & 0xFF;
    }
}

package com.dorderix.utility;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Convert bytes to other data types.
 */
public class BitConverter
{
    // ------------------------------------------------------------------------------ static methods
    /**
     * Get integer value from an array of bytes.
     *
     * @param bytes
     * @param startPosition
     * @return
     */
    public static int toSignedInt(byte[] bytes, int startPosition)
    {
        // Reads four bytes little endian, so bytes 01 00 00 00 give 1; startPosition + 3 must be
        // inside the array.
        return fourBytesToInt(new byte[]
                              { bytes[startPosition], bytes[startPosition + 1], bytes[startPosition + 2], bytes[startPosition + 3] });
    }

    /*
     * two bytes to short
     */
    public static int twoBytesToSignedInt(byte[] bytes, int startPosition)
    {
        // Reads two bytes little endian and keeps the sign of the high byte, so FF FF gives -1.
        return twoBytesToSignedInt(new byte[]
                                 { bytes[startPosition], bytes[startPosition + 1] });
    }

    /**
     * Get integer value from an array of bytes.
     *
     * @param bytes
     * @param startPosition
     * @return
     */
    public static int toUnsignedInt(byte[] bytes, int startPosition)
    {
        // Despite the name, reads only two bytes, little endian and unsigned: FF FF gives 65535.
        return twoBytesToInt(new byte[]
                             { bytes[startPosition], bytes[startPosition + 1] });
    }

    /*
     * Get long value from an array of bytes.
     */
    public static long toLong(byte[] bytes, int startPosition)
    {
        // Only four bytes are read, so the result is an unsigned 32-bit value in a long, never
        // negative.
        byte[] n = new byte[]
                { bytes[startPosition], bytes[startPosition + 1], bytes[startPosition + 2], bytes[startPosition + 3] };

        return bytesToLong(n);
    }

    public static TempBytes getBytes2(int i)
    {
        return new TempBytes(intToTwoBytes(i));
    }

    public static TempBytes getBytes4(int i)
    {
        return new TempBytes(intToFourBytes(i));
    }

    public static TempBytes getBytes(DTDateTime i)
    {
        byte[] x = ByteConvertor.dateTimeToBytes(i);
        return new TempBytes(x);
    }

    /*
     * Scale the float by 10^coef and store it as an integer.
     */
    public static TempBytes getBytes2(float i, int coef)
    {
        // The scale is truncated to int before multiplying and the product is truncated toward
        // zero: 12.34f with coef 1 gives 123.
        int value = (int)(i * (int)Math.pow(10, coef));
        return new TempBytes(intToTwoBytes(value));
    }

    public static TempBytes getBytes4(float i, int coef)
    {
        // Same scaling as the two byte form but keeps all 32 bits, so larger scaled values
        // survive.
        int value = (int)(i * (int)Math.pow(10, coef));
        return new TempBytes(intToFourBytes(value));
    }

    public static TempBytes getBytes(long i)
    {
        // Writes only the low four bytes of the long, little endian; higher bits are dropped.
        byte[] b = new byte[] { (byte)((i >> 0) & 0xFF), (byte)((i >> 8) & 0xFF), (byte)((i >> 16) & 0xFF), (byte)((i >> 24) & 0xFF) };
        return new TempBytes(b);
    }

    public static TempBytes getBytes(String i)
    {
        byte[] bytes = stringToBytes(i);
        return new TempBytes(bytes);
    }

    private static long bytesToLong(byte[] b)
    {
        // little endian
        long s = (b[3] & 0xFFL) << 24 | (b[2] & 0xFFL) << 16 | (b[1] & 0xFFL) << 8 | b[0] & 0xFFL;

        return s;
    }

    private static int fourBytesToInt(byte[] bytes)
    {
        // little endian
        return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
    }

    /*
     * If the value is bigger than short's max value, it will cast to negative/positive with ultra
     * high values.
     */
    private static byte[] intToTwoBytes(int value)
    {
        return new byte[]
                { (byte)(value & 0xFF), (byte)((value >> 8) & 0xFF) };

    }

    private static byte[] intToFourBytes(int value)
    {
        return new byte[]
                { (byte)(value & 0xFF), (byte)((value >> 8) & 0xFF), (byte)((value >> 16) & 0xFF), (byte)((value >> 24) & 0xFF) };

    }

    /**
     * Two bytes to an unsigned int (0xFF and 0xFF will return 65535)
     *
     * @param bytes
     * @return
     */
    private static int twoBytesToInt(byte[] bytes)
    {
        return (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
    }

    /*
     * Two bytes to an signed short
     */
    private static int twoBytesToSignedInt(byte[] bytes)
    {
        return twoBytesToSignedInt(bytes[0], bytes[1]);
    }

    /**
     * Convert string to an array of bytes.
     *
     * @param i
     * @return
     */
    private static byte[] stringToBytes(String i)
    {
        byte[] bytes = null;
        try
        {
            // UTF-8 is always present on the JVM, so the catch is not reached in practice; a null
            // string throws instead.
            bytes = i.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Convert little endian int value to byte array with position.
     *
     * @param newBbBytes
     * @param pos
     * @param bb
     */
    public static void setByteValue(byte[] newBbBytes, int pos, int bb)
    {
        // Little endian: value 0x01020304 is stored as 04 03 02 01 from pos onwards.
        newBbBytes[pos] = (byte)((bb) & 0xFF);
        newBbBytes[pos + 1] = (byte)((bb >> 8) & 0xFF);
        newBbBytes[pos + 2] = (byte)((bb >> 16) & 0xFF);
        newBbBytes[pos + 3] = (byte)((bb >> 24) & 0xFF);
    }

    public static int bytes2UInt(byte[] bytes, int start)
    {
        // Same as toSignedInt; the value is returned as int, so inputs above 0x7FFFFFFF come back
        // negative.
        return fourBytesToInt(new byte[]
                              { bytes[start], bytes[start + 1], bytes[start + 2], bytes[start + 3] });
    }

    /*
     * Get bytes from a file.
     */
    public static byte[] getBytes(File file)
    {
        byte[] data = null;
        FileInputStream fis = null;
        try
        {
            // get bytes by creating FileInputStream object.
            fis = new FileInputStream(file);
            // Returns null when the file cannot be opened or read.
            data = BitConverter.getBytes(fis);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    // ignore IOException
                }
            }
        }
        return data;
    }

    public static byte[] getBytes(FileInputStream fis)
    {
        ByteArrayOutputStream bos = null;
        byte[] data = null;
        try
        {
            // read the stream content to ByteArrayOutputStream.
            bos = new ByteArrayOutputStream(1000);
            // Reads in 1000 byte chunks until end of stream; only the bytesRead count of each
            // chunk is copied.
            byte[] buffer = new byte[1000];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1)
                bos.write(buffer, 0, bytesRead);

            // bos.toByteArray() return the input bytes array
            data = bos.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    // ignore IOException
                }
            }
        }

        return data;
    }

    // ------------------------------------------------------------------------------ static methods
    /**
     * Convert byte to hex.
     *
     * @param b
     * @return
     */
    public static String byteToHexString(byte b)
    {
        // Masking after the shift drops sign extension, so byte 0xAB gives "AB" instead of a
        // negative index.
        return "" + "0123456789ABCDEF".charAt(0xf & b >> 4) + "0123456789ABCDEF".charAt(b & 0xf);
    }

    /**
     * Convert byte array to hex string.
     *
     * @param bytes
     * @return
     */
    public static String byteToHexString(byte[] bytes)
    {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {

            // Each byte becomes "0xNN " with a trailing space, so {1, 255} gives "0x01 0xFF ".
            sb.append("0x");
            sb.append(byteToHexString(bytes[i]));
            sb.append(" ");

        }
        return sb.toString();
    }

    private static int twoBytesToSignedInt(byte firstByte, byte secondByte)
    {
        // secondByte is not masked, so its sign extends into the high bits, giving a signed 16-bit
        // result.
        return ((secondByte << 8) | firstByte & 0xFF);
    }

    /**
     * @param b the unsigned 8-bit byte to be converted
     * @return an integer representing the unsigned 8-bit value
     */
    public static int unsignedByteToInt(byte b)
    {
        return (int)b & 0xFF;
    }

    /*
     * Two bytes to a signed value divided by 10.
     */
    public static float twoByteToFloat(byte firstByte, byte secondByte)
    {
        int s = twoBytesToSignedInt(firstByte, secondByte);
        // Two bytes FF 00 give 255 then 25.5; 00 FF gives -256 then -25.6.
        return (float)s / (float)10;
    }
}

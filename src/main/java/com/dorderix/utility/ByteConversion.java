/*
 * Static helpers that convert between byte arrays and numbers. The readers that return int or long
 * assemble values big-endian, with the first byte most significant. The float reader and the two
 * writers use little-endian order, with the first byte least significant. changeEndian bridges the
 * two orders for 2- and 4-byte arrays. Each byte is masked with 0xFF before widening, so negative
 * bytes count as 0 to 255.
 */
package com.dorderix.utility;

public class ByteConversion
{
    public static final long unsignedIntToLong(byte[] b)
    {
        // Accumulates in a long so a top byte above 0x7F stays positive: {0xFF,0,0,1} gives
        // 4278190081.
        long l = 0;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

    public static final long unsignedIntToLong(byte b0, byte b1, byte b2, byte b3)
    {
        return unsignedIntToLong(new byte[]
                { b0, b1, b2, b3 });
    }

    public static final int unsignedShortToInt(byte[] b)
    {
        // Only indices 0 and 1 are read: {0x12,0x34} gives 0x1234, which is 4660.
        int i = 0;
        i |= b[0] & 0xFF;
        i <<= 8;
        i |= b[1] & 0xFF;
        return i;
    }

    public static int convertByteToInt(byte[] bytes)
    {
        int i = 0;
        // Arrays of any other length return 0. Adding the shifted bytes equals OR-ing them because
        // each byte occupies its own 8 bits.
        if (bytes.length == 4)
        {
            i = convertByteToInt(bytes[0]) << 24;
            i += convertByteToInt(bytes[1]) << 16;
            i += convertByteToInt(bytes[2]) << 8;
            i += convertByteToInt(bytes[3]);
        }
        else if (bytes.length == 2)
        {
            i = convertByteToInt(bytes[0]) << 8;
            i += convertByteToInt(bytes[1]);
        }

        return i;
    }

    public static int convertByteToInt(byte b)
    {
        return b & 0xFF;
    }

    public static byte[] changeEndian(byte[] bytes)
    {
        byte tmp = 0;
        // A 2-byte array is swapped in place and the same array is returned. A 4-byte array gets a
        // reversed copy and the input is left unchanged. Any other length is returned untouched.
        if (bytes.length == 2)
        {
            tmp = bytes[0];
            bytes[0] = bytes[1];
            bytes[1] = tmp;
        }
        else if (bytes.length == 4)
        {
            byte[] temp = new byte[4];

            int j = 3;
            for (int i = 0; i < 4; i++)
            {
                temp[i] = bytes[j];
                j--;
            }

            return temp;
        }

        return bytes;
    }

    public static float bytes2float(byte b0, byte b1, byte b2, byte b3)
    {
        byte[] arr = new byte[4];
        arr[0] = b0;
        arr[1] = b1;
        arr[2] = b2;
        arr[3] = b3;

        /*
         * Convert byte to an unsigned int first. Then check bit by bit, if it is 1, add to an
         * integer. Lastly, use intBitsToFloat to convert the integer to float.
         */
        long x = 0;
        // k steps through 0, 8, 16 and 24 while i steps through 0 to 3, so b0 is least
        // significant: bytes 00 00 80 3F give bits 0x3F800000, which is 1.0f.
        for (int k = 0, i = 0; k < 32; k += 8, i++)
        {
            x |= (long)((arr[i]) & 0xff) << k;
        }

        return Float.intBitsToFloat((int)x);

    }

    public static float arr2float(byte[] arr, int index)
    {
        // The four bytes from index to index+3 must lie inside the array. Otherwise the result is
        // 0.0f, which looks the same as an encoded zero.
        if ((index >= 0) && (index + 3 < arr.length))
            return bytes2float(arr[index], arr[index + 1], arr[index + 2], arr[index + 3]);

        return 0.0f;
    }

    public static void setUIntValue(byte[] arr, int index, long uint32)
    {
        // Writes the low 32 bits little-endian and drops anything above bit 31. The caller must
        // leave room up to index+3.
        arr[index] = (byte)(uint32 & 0x00000000000000FFL);
        arr[index + 1] = (byte)((uint32 >> 8) & 0x00000000000000FFL);
        arr[index + 2] = (byte)((uint32 >> 16) & 0x00000000000000FFL);
        arr[index + 3] = (byte)((uint32 >> 24) & 0x00000000000000FFL);
    }

    // -------------------------------------------------------------------- shortToByteArray
    public static byte[] shortToByteArray(short value)
    {
         // Puts the low byte first: 0x1234 yields {0x34,0x12}.
         return new byte[] { (byte)(value & 0xFF), (byte)((value >> 8) & 0xFF)
        };
    }
}

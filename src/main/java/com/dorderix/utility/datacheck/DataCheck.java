/*
 * Computes checksums over integers or text and turns them into check values. Each getChecksum sums
 * its input and masks the total to 16 bits for FILE or to 8 bits for EVENT and LINE. getDataCheck
 * masks its input the same way, rotates each byte left by three bits and XORs a per-type constant,
 * so it accepts either a getChecksum result or a raw sum.
 */
package com.dorderix.utility.datacheck;

import java.util.List;

public class DataCheck
{
    private static final int EIGHT_BIT_MASK = 0xFF;
    private static final int SIXTEEN_BIT_MASK = 0xFFFF;
    private static final int EIGHT_BITS = 8;
    private static final int SIXTEEN_BITS = 16;
    private static final int NUMBER_OF_BITS_TO_ROTATE = 3;
    private static final int EVENT_XOR = 0xC3;
    private static final int FILE_XOR = 0x969C;
    private static final int LINE_XOR = 0x96;

    /**
     * Always uses FILE width; int overflow in the sum does not change the low 16 bits that are
     * kept. A null element throws on unboxing.
     */
    public static int getChecksum(List<Integer> dataValues)
    {
        int returnValue = 0;
        for (Integer i : dataValues)
        {
            returnValue += i;
        }
        returnValue = formatCheckSum(returnValue, DataCheckType.FILE);
        return returnValue;
    }

    public static int getChecksum(List<String> data, DataCheckType type)
    {
        int returnValue = 0;
        for (String s : data)
        {
            for (int i = 0; i < s.length(); i++)
            {
                // Characters other than 1-9 and letters add nothing, so spaces, punctuation and
                // '0' do not affect the sum.
                returnValue += getDecimal(s.charAt(i));
            }
        }
        returnValue = formatCheckSum(returnValue, type);
        return returnValue;
    }

    public static int getChecksum(String dataToCheck, DataCheckType type)
    {
        int returnValue = 0;
        for (int i = 0; i < dataToCheck.length(); i++)
        {
            returnValue += getDecimal(dataToCheck.charAt(i));
        }
        returnValue = formatCheckSum(returnValue, type);
        return returnValue;
    }

    private static int formatCheckSum(int checkSum, DataCheckType type)
    {
        // Example: a sum of 0x1234 stays 0x1234 for FILE but becomes 0x34 for EVENT or LINE.
        return type == DataCheckType.FILE ? checkSum & SIXTEEN_BIT_MASK : checkSum & EIGHT_BIT_MASK;
    }

    public static int getDataCheck(int checkSum, DataCheckType type)
    {
        int returnValue = 0;
        checkSum = formatCheckSum(checkSum, type);
        // A null type makes the switch throw NullPointerException, which is caught below, and the
        // method then returns 0.
        try
        {
            switch (type)
            {
                case EVENT:
                    // Rotates the byte left by three: 0x34 gives 0x1A1, masked below to 0xA1, then
                    // 0xA1 ^ 0xC3 = 0x62.
                    returnValue = checkSum << NUMBER_OF_BITS_TO_ROTATE | checkSum >> (EIGHT_BITS - NUMBER_OF_BITS_TO_ROTATE);
                    returnValue &= EIGHT_BIT_MASK;
                    returnValue = returnValue ^ EVENT_XOR;
                    break;
                case LINE:
                    returnValue = checkSum << NUMBER_OF_BITS_TO_ROTATE | checkSum >> (EIGHT_BITS - NUMBER_OF_BITS_TO_ROTATE);
                    returnValue &= EIGHT_BIT_MASK;
                    returnValue = returnValue ^ LINE_XOR;
                    break;
                case FILE:
                    // Each byte is rotated on its own, so bits never cross between the high and
                    // low bytes.
                    int highOrderByte = checkSum >> EIGHT_BITS & EIGHT_BIT_MASK;
                    int lowOrderByte = checkSum & EIGHT_BIT_MASK;

                    highOrderByte = highOrderByte << NUMBER_OF_BITS_TO_ROTATE |
                            highOrderByte >> (EIGHT_BITS - NUMBER_OF_BITS_TO_ROTATE);
                    lowOrderByte = lowOrderByte << NUMBER_OF_BITS_TO_ROTATE |
                            lowOrderByte >> (EIGHT_BITS - NUMBER_OF_BITS_TO_ROTATE);

                    highOrderByte &= EIGHT_BIT_MASK;
                    lowOrderByte &= EIGHT_BIT_MASK;

                    returnValue = highOrderByte << EIGHT_BITS;
                    returnValue = returnValue | lowOrderByte;
                    returnValue = returnValue ^ FILE_XOR;
                    break;
            }
        } catch (Exception ex)
        {
            System.err.println(ex.getMessage());
        }

        returnValue = formatDataCheck(returnValue, type);
        return returnValue;
    }

    private static int formatDataCheck(int dataCheck, DataCheckType type)
    {
        return type == DataCheckType.FILE ? dataCheck & SIXTEEN_BIT_MASK : dataCheck & EIGHT_BIT_MASK;
    }

    private static int getDecimal(char value)
    {
        // Letters count as their offset from '0', so 'A' adds 17 and 'a' adds 49; every other
        // character adds 0.
        if ((value >= '1' && value <= '9') || (value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z'))
        {
            return value - '0';
        }
        else
        {
            return 0;
        }
    }

    public enum DataCheckType
    {
        EVENT, LINE, FILE;
    }
}

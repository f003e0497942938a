package com.dorderix.utility;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VehicleIdNumberUtils
{
    /**
     * NONE means the VIN passed every check. The other values say which check failed first.
     */
    @IntDef(value = { NONE, INCORRECT_CHECKSUM, INVALID_CHECK_DIGIT, INVALID_CHARACTERS, INVALID_LENGTH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface VinError {}

    public static final int NONE   	                = 0;
    public static final int INCORRECT_CHECKSUM 	    = 1;
    public static final int INVALID_CHECK_DIGIT		= 2;
    public static final int INVALID_CHARACTERS		= 3;
    public static final int INVALID_LENGTH			= 4;

    private static final int INVALID_CHARACTER 	    = -1;
    private static final int CHECK_DIGIT_POSITION   = 8;
    public static final int DEFAULT_VIN_LENGTH      = 17;

    public static final String DEFAULT_MISSING_VIN = "11111111111111111";

    /**
     * Letter values indexed by letter minus 'A'. I, O and Q map to 0, which marks them as invalid.
     */
    private static final int VIN_CROSSWALK[] =
    {
        // A B C D E F G H  I J K L M N O P Q R  S T U V W X Y Z
           1,2,3,4,5,6,7,8, 0,1,2,3,4,5,0,7,0,9, 2,3,4,5,6,7,8,9
    };

    /**
     * One weight per position. Position 8, the check digit, has weight 0, so its own value never
     * affects the sum.
     */
    private static final int INT_WEIGHTS[]	= { 8,7,6,5,4,3,2,10,0,9,8,7,6,5,4,3,2 };

    /**
     * The input is trimmed and upper-cased first, so a lower-case VIN is accepted. Null or any
     * length other than 17 gives INVALID_LENGTH.
     */
    public static @VinError int isValidVIN(final String vin)
    {
        if (vin != null)
        {
            String cleanVIN = vin.trim().toUpperCase();
            int length = cleanVIN.length();

            if (length == DEFAULT_VIN_LENGTH)
            {
                int checkSum = 0;

                for (int idx = 0; idx < length; ++idx)
                {
                    int checkChar = (int)cleanVIN.charAt(idx);
                    int calcValue;

                    // Compute checksum component for digit
                    if (Character.isDigit((char)checkChar))
                    {
                        calcValue = checkChar - '0';
                    }
                    else if (checkChar >= 'A' && checkChar <= 'Z')
                    {
                        // This index assumes the letter is in the range A to Z.
                        calcValue = VIN_CROSSWALK[checkChar - 'A'];

                        // I, O and Q are not allowed in a VIN
                        if (calcValue == 0)
                        {
                            return INVALID_CHARACTERS;
                        }
                    }
                    else
                    {
                        return INVALID_CHARACTERS;
                    }

                    checkSum += (calcValue * INT_WEIGHTS[idx]);
                }

                /* validate the check-digit, which is based on the computed checksum */
                int checkChar = (int)cleanVIN.charAt(CHECK_DIGIT_POSITION);

                // The check digit must equal the weighted sum mod 11. For example, a sum of 351
                // gives 351 % 11 = 10, so the check digit must be 'X'.
                if (checkChar == 'X')
                {
                    if (checkSum % 11 != 10) /* 10 means 'X' in VIN checksum math */
                    {
                        return INCORRECT_CHECKSUM;
                    }
                }
                else if (Character.isDigit((char)checkChar))
                {
                    if (checkSum % 11 != checkChar - '0')
                    {
                        return INCORRECT_CHECKSUM;
                    }
                }
                else
                {
                    return INVALID_CHECK_DIGIT;
                }

                return NONE;
            }
        }

        return INVALID_LENGTH;
    }

    /**
     * Checks a VehicleIdNumber for validity and matches against known invalid VIN's.
     * @param vehicleIdNumber VehicleIdNumber to test.
     * @return Returns true if the VehicleIdNumber is invalid
     */
    public static boolean isInvalidVin(@Nullable String vehicleIdNumber)
    {
        // Null and empty both count as invalid, so callers need no null check of their own.
        if (vehicleIdNumber == null || vehicleIdNumber.isEmpty())
        {
            return true;
        }

        // Only one leading '-' is removed before the checks.
        if (vehicleIdNumber.startsWith("-"))
        {
            vehicleIdNumber = vehicleIdNumber.substring(1);
        }

        // The VIN is invalid if it fails validation, equals "sb" exactly, or contains the all-ones
        // placeholder. Because of the placeholder test, a VIN of seventeen 1s is invalid even if
        // its checksum would pass.
        return (isValidVIN(vehicleIdNumber) != NONE) ||
                (vehicleIdNumber.compareTo("sb") == 0) ||
                (vehicleIdNumber.contains(DEFAULT_MISSING_VIN));
    }
}

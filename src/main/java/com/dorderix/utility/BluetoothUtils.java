package com.dorderix.utility;

import android.util.Log;

public class BluetoothUtils
{

    private static final String LOG_TAG = "BluetoothUtils";

    /**
     * Remove all characters from an address except 0-9, a-z and A-Z.
     *
     * @param btAddress the Bluetooth address to compact.
     * @return {@code String} the compacted address.
     */
    public static String compactBtAddress(String btAddress)
    {
        StringBuilder compactedBtAddress = new StringBuilder();

        for (int i = 0; i < btAddress.length(); i++)
        {
            char currentChar = btAddress.charAt(i);

            // Keeps letters and digits only, so "00:1A:7D" becomes "001A7D"; a null address
            // throws.
            if (Character.isDigit(currentChar) || Character.isLowerCase(currentChar) || Character.isUpperCase(currentChar))
            {
                compactedBtAddress.append(currentChar);
            }
        }

        return compactedBtAddress.toString();
    }

    /**
     * Compact both addresses and compare them (ignorecase).
     *
     * @param compactedBtAdress1 the first address.
     * @param btAddress2         the second Bluetooth address to compare to.
     * @return {@code true} if the two compacted addresses are the same ignoring case.
     */
    public static boolean isSameBtAddress(String compactedBtAdress1, String btAddress2)
    {

        // Either address null counts as different, even when both are null.
        if ((compactedBtAdress1 != null) && (btAddress2 != null))
        {
            // Case is ignored so "aa:bb" and "AABB" match.
            return (compactBtAddress(compactedBtAdress1).equalsIgnoreCase(compactBtAddress(btAddress2)));
        }
        else
        {
            return false;
        }
    }

    /**
     * Insert dot separator and thereby normalize the addresses.
     *
     * @param btAddress with or without separators.
     * @return {@code String} the normalized address.
     */
    public static String normalizeBtAddress(String btAddress)
    {
        StringBuilder normalizedBtAddress = new StringBuilder();

        try
        {

            if (btAddress == null)
            {
                btAddress = "";
            }

            // Colons become dots first, so an address that already has separators passes through
            // unchanged.
            btAddress = btAddress.replace(':', '.');

            if (btAddress.indexOf('.') == -1)
            {
                // Pairs are split every two characters, so "001A7D" becomes "00.1A.7D"; an odd
                // trailing character is dropped.
                for (int i = 0; i < (btAddress.length() - 1); i += 2)
                {
                    normalizedBtAddress.append(btAddress.substring(i, i + 2));

                    // The dot is added only when another full pair follows, so no trailing
                    // separator appears.
                    if ((i + 2) < (btAddress.length() - 1))
                    {
                        normalizedBtAddress.append('.');
                    }
                }
            }
            else
            {
                normalizedBtAddress.append(btAddress);
            }
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "normalizeBtAddress(): Exception", e);
        }

        return normalizedBtAddress.toString();
    }

    /**
     * Insert colon separator and thereby normalize the addresses, BluetoothDevice wants colon to
     * create a RemoteDevice.
     *
     * @param btAddress with or without separators.
     * @return {@code String} the normalized address.
     */
    public static String normalizeBtAddressForConnection(String btAddress)
    {
        StringBuilder normalizedBtAddress = new StringBuilder();

        try
        {
            if (btAddress == null)
            {
                btAddress = "";
            }

            // Dots become colons first, as BluetoothDevice expects colon separated addresses.
            btAddress = btAddress.replace('.', ':');

            if (btAddress.indexOf(':') == -1)
            {
                // Same pairing as normalizeBtAddress but with ':' between pairs: "001A7D" becomes
                // "00:1A:7D".
                for (int i = 0; i < (btAddress.length() - 1); i += 2)
                {
                    normalizedBtAddress.append(btAddress.substring(i, i + 2));

                    if ((i + 2) < (btAddress.length() - 1))
                    {
                        normalizedBtAddress.append(':');
                    }
                }
            }
            else
            {
                normalizedBtAddress.append(btAddress);
            }
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "normalizeBtAddressForConnection(): Exception", e);
        }

        return normalizedBtAddress.toString();
    }

    /**
     * Convert Bluetooth address to a 6 octet long, network byte order.
     *
     * @param btAddress * The Bluetooth address.
     * @return {@code long} the Bluetooth address in network byte order, -1 if error.
     */
    public static long convertBtAddressToLong(String btAddress)
    {
        String compactBtAddress = compactBtAddress(btAddress);

        // Only a compacted address of exactly twelve characters, six octets, is converted;
        // anything else returns -1.
        if (compactBtAddress.length() == 12)
        {
            char[] compactAddressAsArray = new char[12];
            long[] btAddressBytes = new long[6];
            int addressIndex = 0;

            compactBtAddress.getChars(0, compactBtAddress.length(), compactAddressAsArray, 0);

            for (int i = 0; i < 6; i++)
            {
                byte upperNibble = GenUtils.hex2Byte(compactAddressAsArray[addressIndex++]);
                byte lowerNibble = GenUtils.hex2Byte(compactAddressAsArray[addressIndex++]);
                // Each octet is built from two hex characters, high nibble first.
                btAddressBytes[i] = (upperNibble << 4) + (lowerNibble);
            }

            // The first octet lands in the highest byte, so "00:00:00:00:01:02" gives 0x0102.
            return (btAddressBytes[0] << 40) + (btAddressBytes[1] << 32) + (btAddressBytes[2] << 24) + (btAddressBytes[3] << 16) + (btAddressBytes[4] << 8) + (btAddressBytes[5]);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Convert Bluetooth address to long to a normalized address with '.' as separator.
     *
     * @param btAddressAsLong in network byte order.
     * @return {@code String} the normalized address.
     */
    public static String convertLongToBtAddress(long btAddressAsLong)
    {
        // Keeps the last 17 characters, six octets with five separators, so leading octets of the
        // long are cut off.
        String btAddress = StringUtils.right(StringUtils.long2HexString(btAddressAsLong, "."), 17);

        return btAddress;
    }

}

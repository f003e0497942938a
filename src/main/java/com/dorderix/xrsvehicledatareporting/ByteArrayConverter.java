/*
 * Converts byte arrays to and from single-line Base64 text; NO_WRAP keeps line breaks out of the
 * encoded string.
 */
package com.dorderix.xrsvehicledatareporting;

import android.util.Base64;

class ByteArrayConverter {

    static byte[] deserialize(String byteArrayString) {
        return Base64.decode(byteArrayString, Base64.NO_WRAP);
    }

    static String serialize(byte[] byteArray) {
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

}

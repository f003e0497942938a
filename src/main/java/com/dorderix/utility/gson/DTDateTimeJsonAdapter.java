/*
 * Converts DTDateTime values to and from JSON strings in one of two ISO-like layouts chosen at
 * construction: seconds precision, or a UTC form with three millisecond digits and a Z suffix. On
 * the way in, the T separator becomes a space and, in the millisecond mode, the fraction and Z are
 * stripped before the DTDateTime string constructor parses the text.
 */
package com.dorderix.utility.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;

public class DTDateTimeJsonAdapter implements JsonDeserializer<DTDateTime>, JsonSerializer<DTDateTime> {
    /**
     * Source-retention marker on the constructor parameter, naming it as taking one of the
     * constants below; nothing enforces it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConversionType {}

    public static final int ISO_DATE = 1;
    public static final int ISO_DATE_UTC_MILLISECOND = 2;

    private int mConversionType;

    /**
     * Defaults to the seconds-precision layout without milliseconds.
     */
    public DTDateTimeJsonAdapter() {
        mConversionType = ISO_DATE;
    }

    public DTDateTimeJsonAdapter(@ConversionType int conversionType) {
        mConversionType = conversionType;
    }

    @Override
    public DTDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String dateTimeAsString = json.getAsJsonPrimitive().getAsString();
        // Any value other than ISO_DATE_UTC_MILLISECOND, including ISO_DATE, takes the plain
        // branch; replaceFirst removes only a fraction of exactly three digits followed by Z.
        if (mConversionType == ISO_DATE_UTC_MILLISECOND) {
            // remove the encoding of a calendar string and the milliseconds
            dateTimeAsString = dateTimeAsString.replace('T', ' ').replaceFirst("\\.\\d\\d\\dZ", "");
        } else {
            // remove the encoding of a calendar string
            dateTimeAsString = dateTimeAsString.replace('T', ' ');
        }
        return new DTDateTime(dateTimeAsString);
    }

    @Override
    public JsonElement serialize(DTDateTime src, Type typeOfSrc, JsonSerializationContext context) {
        if (mConversionType == ISO_DATE_UTC_MILLISECOND) {
            return new JsonPrimitive(src.toString("yyyy-MM-ddTHH:mm:ss.000Z"));
        } else {
            return new JsonPrimitive(src.toString("yyyy-MM-ddTHH:mm:ss"));
        }
    }
}

package com.dorderix.utility;

import android.util.Patterns;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StringUtils
{
    public static final String STRING_SPACE     = " ";
    public static final String STRING_EMPTY     = "";
    public static final String STRING_COMMA     = ",";
    public static final String STRING_SEMICOLON = ";";
    public static final String CHAR_UNDERSCORE  = "_";

    public static final int DEF_STARTING_POSITION_FOR_MASKING_STRING  = 1;

    private static final char REPLACEMENT_CHARACTER    = 'x';

    /**
     * Frequently used character and string constants.
     */
    public static final char CHAR_COMMA = ',';
    public static final char CHAR_DASH  = '-';
    public static final char CHAR_COLON = ':';
    public static final String FALSE      = "false";
    public static final String TRUE       = "true";

    public static final String String_ValidMinute  = "--:--";


    /**
     * Checks a string is null or empty.
     * @param str the string to check for null
     * @return true if the string is null or empty; otherwise false.
     */
    public static boolean isEmpty( String str )
    {
        return str == null || str.length() == 0;
    }


    /**
     * Checks a string isn't null and has at least one character in it.
     * @param str the string to check for null
     * @return true if the string is not null and contains at least one character; otherwise false.
     * @note Same as isEmpty but more readable when testing for positive condition.
     */
    public static boolean hasContent( String str )
    {
        return !isEmpty( str );
    }


    /**
     * Returns non-null string, either itself or empty string.
     * @param str the string to check for null
     * @return string itself if not null, otherwise empty string.
     */
    public static String notNullStr(String str)
    {
        // Callers can rely on a non-null result, which may be the empty string.
        return str==null ?STRING_EMPTY :str;
    }


    /**
     * Eliminate Junk from a string caused by accents, etc. and convert to zero based, standard US character set.
     * This is particularly useful in conversion to 7bit ASCII.
     * @param sourceStr the string with the non-standard characters.
     * @return string with the non-standard characters converted, dropped or replaced.
     */
    public static String normalizeString(String sourceStr)
    {
        sourceStr = notNullStr( sourceStr );

        // first thing is to convert all combined chars to simplest chars
        sourceStr = Normalizer.normalize(sourceStr, Normalizer.Form.NFD)
                              .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        // start reformatting the decomposed forms
        StringBuilder targetStr = new StringBuilder( sourceStr.length() );

        for(char ch : sourceStr.toCharArray() )
        {
            boolean bOK = true;
            // Anything still above 7-bit after decomposition becomes 'x', so the output has the
            // same number of characters as the visible input. Control characters and DEL are
            // dropped instead.
            if( ch > 0x7f)                      // 0x20..0x7e are normal characters
                ch = REPLACEMENT_CHARACTER;     // unknown is given an 'x'
            else if( ch < 0x20 || ch == 0x7f )  // low-end of this range are non-printable
               bOK = false;                     // and better to remove them as well

            if( bOK )
                targetStr.append( ch );         // include what will be standard US characters
        }

        return targetStr.toString();
    }


    /**
     * Converts a string to an int.
     * @param str string containing the int
     * @param def default value if conversion fails
     * @return int parsed from string, or default value.
     */
    public static int toInt( String str, int def )
    {
        if( isEmpty(str) )
            return def;

        // Unparseable text such as "12a" or out-of-range values return def. Surrounding whitespace
        // is not trimmed, so " 5" also returns def.
        int x = def;
        try
        {
            x = Integer.parseInt(str);
        }
        catch( NumberFormatException e )
        {   // return the default
        }
        return x;
    }


    /**
     * Converts a string to a long.
     * @param str string containing the long
     * @param def default value if conversion fails
     * @return long parsed from string, or default value.
     */
    public static long toLong( String str, long def )
    {
        if( isEmpty(str) )
            return def;

        long x = def;
        try
        {
            x = Long.parseLong(str);
        }
        catch( NumberFormatException ignored )
        {   // return the default
        }
        return x;
    }


    /**
     * Converts a string to a byte.
     * @param str string containing the byte
     * @param def default value if conversion fails
     * @return byte parsed from string, or default value.
     * @note Conversion routes through an integer so any value outside the byte range will be
     * truncated (check length before conversion).
     */
    public static byte toByte( String str, byte def )
    {
        // The int is narrowed to a byte, so "200" gives -56. The default passes through unchanged
        // because it is already a byte.
        return (byte)toInt(str,def);
    }


    /**
     * Converts a string to a float.
     * @param str string containing the float
     * @param def default value if conversion fails
     * @return float parsed from string, or default value.
     */
    public static float toFloat( String str, float def )
    {
        if( isEmpty(str) )
            return def;

        float x = def;
        try
        {
            x = Float.parseFloat(str);
        }
        catch( NumberFormatException ignored )
        {   // return the default
        }
        return x;
    }


    /**
     * Converts a string to a double.
     * @param str string containing the double
     * @param def default value if conversion fails
     * @return double parsed from string, or default value.
     */
    public static double toDouble( String str, double def )
    {
        if( isEmpty(str) )
            return def;

        double x = def;
        try
        {
            x = Double.parseDouble(str);
        }
        catch( NumberFormatException ignored )
        {   // return the default
        }
        return x;
    }


    /**
     * Converts a string to a boolean.
     * @param str string containing the boolean
     * @param def default value if conversion fails
     * @return boolean parsed from string, or default value.
     * @note the check performs against yes, true, ok, and significant numbers as TRUE
     * and no, false and zero all meaning false.
     */
    public static boolean toBoolean( String str, boolean def )
    {
        boolean bOK = def;

        if( isEmpty(str) )
            return bOK;

        // An exact "0" or "1" is handled before parsing. Only "0" forces false among the numbers;
        // "-1" falls to the keyword checks and keeps the default.
        switch( str )
        {
            case "0":
                bOK = false;
                break;
            case "1":
                bOK = true;
                break;
            default:
                // Any positive integer counts as true, so "2" is true. Negative numbers and text
                // that is not an integer fall through to the keyword checks. Unrecognised words
                // keep the default.
                if( toInt(str,0) > 0 )
                    bOK = true;
                else
                {
                    // Matching ignores case, so "Yes", "yes" and "YES" are all true. "OK" has no
                    // false counterpart.
                    str = str.toUpperCase();
                    if( str.equals("TRUE") || str.equals("YES") || str.equals("OK") )
                        bOK = true;
                    else if (str.equals("FALSE") || str.equals("NO"))
                        bOK = false;
                }
                break;
        }
        return bOK;
    }


    /**
     * Replaces occurances of a string within.
     * @param str    string to operate on.
     * @param old    string to replaced if found.
     * @param rep    new replacement string.
     * @return translated string
     */
    public static String replace( String str, String old, String rep )
    {
        // A null or empty old, or a null replacement, returns the input unchanged. An empty old is
        // rejected because it would match at every position.
        if( str==null || old==null || old.length()==0 || rep==null )
            return str;

        int start = str.indexOf(old);

        if( start < 0 )
            return str;

        StringBuilder neu = new StringBuilder();

        while( start >= 0 )
        {
            neu.append(str.substring(0,start))
               .append(rep);
            // Searching resumes after the inserted replacement's source position, so a replacement
            // that contains old is never re-scanned.
            str = str.substring(start+old.length());

            start = str.indexOf(old);
        }

        neu.append(str);

        return neu.toString();
    }


    /**
     * char specific split function that doesn't use RegEx.
     * @param src    source string
     * @param delim  delimiter (comma, space, etc.).
     * @return split strings packaged in a partitioned array of strings.
     * @note remember elements may be missing between delimiter pairs for the
     * parsing application to cope; - also a last trailing delimiter would not be noted
     * in the built-in split(). - e.g. split("ABCDE",'C') == { "AB", "DE" }.
     */
    public static String[] split( String src, char delim )
    {
        if (isEmpty(src))
        {
            // An empty or null source yields one empty element, not a zero-length array, so
            // callers can always read element 0.
            return new String[]{""};
        }

        int len = src.length();
        int start, i;
        List<String> strings = new ArrayList<>();

        // Adjacent delimiters produce empty elements. For example, "A,,B" gives { "A", "", "B" }.
        for (i = start = 0; i < len; ++i)
        {
            if (src.charAt(i) == delim)
            {
                strings.add(src.substring(start, i));
                start = i + 1;
            }
        }

        // If characters remain after the last delimiter, they form the final element. If the
        // string ends with the delimiter, an empty last element is added. So "AB," gives { "AB",
        // "" } and ",A" gives { "", "A" }.
        if (i > start)
        {
            strings.add(src.substring(start));
        }
        else if (src.charAt(len - 1) == delim)
        {
            strings.add("");
        }

        String[] result = new String[strings.size()];
        strings.toArray(result);
        return result;
    }


    /**
     * Merges an array of objects into a delimited list.
     * @param arr    if objects.
     * @param delim  delimiter.
     * @return given delimited list.
     */
    @SuppressWarnings("unused")
    public static String merge( Object[] arr, String delim )
    {
        StringBuilder str = new StringBuilder();

        if( arr != null && arr.length > 0 )
        {
            for( int i=0; i<arr.length; ++i )
            {
                // Null elements leave an empty slot but still get their delimiter. For example,
                // {a, null, b} with "," gives "a,,b".
                if( arr[i] != null)
                    str.append(arr[i].toString());
                if( i < arr.length-1 )
                    str.append(delim);
            }
        }

        return str.toString();
    }


    /**
     * Merges a list of strings into a delimited list.
     * @param arr    list of strings.
     * @param delim  delimiter.
     * @return given delimited list.
     */
    public static String merge( List<String> arr, String delim )
    {
        StringBuilder str = new StringBuilder();

        if( arr != null && arr.size() > 0 )
        {
            for( int i=0; i<arr.size(); ++i )
            {
                if( arr.get(i) != null)
                    str.append(arr.get(i));
                if( i < arr.size()-1 )
                    str.append(delim);
            }
        }

        return str.toString();
    }


    /**
     * Return the value in a string terminated by a delim delimiter found
     * immediately after the value starting with a given argument substr.
     * @param arg    argument string.
     * @param substr sub-string to parse for.
     * @param delim  delimiter.
     * @return found value or @param def if not found.
     */
    public static String getValueStartingWith( String arg, String substr, String delim, String def )
    {
        if( isEmpty(arg) )
            return def;

        // Any runtime exception, such as a null substr or delim, is reported on stderr and turns
        // into the default value.
        try
        {
            int at = arg.indexOf(substr);
            // This is a case-insensitive fallback, tried only when the exact-case search fails.
            // The index comes from the upper-cased copy and is applied to the original, which
            // relies on upper-casing keeping the string length.
            if( at < 0 )
                at = arg.toUpperCase().indexOf(substr.toUpperCase());
            if( at >= 0 )
            {
                int start = at + substr.length();
                int save  = arg.indexOf(delim,start);
                // If no delimiter follows the name, the value runs to the end of the string. For
                // example, "x=5" with delimiter ";" yields "5".
                return( save >= start ? arg.substring(start, save) :arg.substring(start) );
            }
        }
        catch (Exception e)
        {
            System.err.println( e.getMessage() );
        }

        return def;
    }


    /**
     * Return the integer value in a string terminated by a semicolon delimiter
     * immediately following the integer value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return integer associated with the given name
     */
    public static int getParseValue( String str, String name, int def )
    {
        // The name is accepted with or without its trailing '=', so "speed" and "speed=" look up
        // the same key.
        String name1 = name.endsWith("=") ?name :name+"=";

        // A leading ';' is added to the source and to the name so only whole names match at the
        // start of a field. For example, "id=" does not match inside "pid=5". With "a=1;id=7", the
        // value found after ";id=" is "7".
        str = getValueStartingWith( ";"+str, ";"+name1, ";", "" );

        return( !isEmpty(str) ?toInt(str,def) :def );
    }


    /**
     * Return the long value in a string terminated by a semicolon delimiter
     * immediately following the long value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return long associated with the given name
     */
    public static long getParseValue( String str, String name, long def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?toLong(str,def) :def );
    }


    /**
     * Return the float value in a string terminated by a semicolon delimiter
     * immediately following the float value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return float associated with the given name
     */
    public static float getParseValue( String str, String name, float def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?toFloat(str,def) :def );
    }


    /**
     * Return the double value in a string terminated by a semicolon delimiter
     * immediately following the double value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return double associated with the given name
     */
    public static double getParseValue( String str, String name, double def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?toDouble(str,def) :def );
    }


    /**
     * Return the boolean value in a string terminated by a semicolon delimiter
     * immediately following the boolean value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return boolean associated with the given name
     * @see StringUtils.toBoolean.
     */
    public static boolean getParseValue( String str, String name, boolean def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?toBoolean(str,def) :def );
    }


    /**
     * Like getParseValue(str, name, def) but for space-terminated values whose name is used as given.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return boolean associated with the given name
     * @see StringUtils.getParseValue
     */
    public static boolean getParseSingleValue( String str, String name, boolean def )
    {
        str = getValueStartingWith( str, name, " ", "" );

        return( !isEmpty(str) ?toBoolean(str,def) :def );
    }


    /**
     * Return the byte value in a string terminated by a semicolon delimiter
     * immediately following the byte value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return byte associated with the given name
     */
    public static byte getParseValue( String str, String name, byte def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?toByte(str,def) :def );
    }


    /**
     * Return the DateTime value in a string terminated by a semicolon delimiter
     * immediately following the DateTime value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return DateTime associated with the given name
     */
    public static DTDateTime getParseValue( String str, String name, DTDateTime def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?new DTDateTime(str) :def );
    }


    /**
     * Returns the String value in a string terminated by a semicolon delimiter
     * immediately following the string value starting with a given argument substr.
     * @param str string to search
     * @param name token name
     * @param def default value to return if not found
     * @return string associated with the given name
     */
    public static String getParseValue( String str, String name, String def )
    {
        String name1 = name.endsWith("=") ?name :name+"=";

        str = getValueStartingWith( str, name1, ";", "" );

        return( !isEmpty(str) ?str :def );
    }


    /*
     *  These functions append the given name value pair ("name=value") on to the provided
     *  string builder, separated from previous content by a semicolon.
     */
    public static void appendParameter(StringBuilder sb, String name, String value)
    {
        // A null name appends nothing, not even a separator.
        if (name == null) // argument is mandatory
        {
            return;
        }

        // whether the existing content already ends with a semicolon
        boolean semicolonTerminated = false;

        // separate from existing content with a single semicolon
        int len = sb.length();
        // A single ';' separates a new pair from existing content. If the builder already ended in
        // ';', the terminator is re-added after the pair. For example, "a=1;" becomes "a=1;b=2;",
        // while "a=1" becomes "a=1;b=2".
        if (len > 0)
        {
            semicolonTerminated = sb.charAt(len-1) == ';';
            if (!semicolonTerminated)
                sb.append(";");
        }

        // append name, the equals sign and the value
        sb.append(name);
        if (!name.endsWith("="))
        {
            sb.append("=");
        }
        if (value != null) // a null value leaves just "name="
        {
            sb.append(value);
        }

        // maintain SC termination if required
        if (semicolonTerminated)
            sb.append(";");
    }
    public static String appendParameter( String awtBegun, String name, String value )
    {   /*
         * To the begun string object the given name value pair is built
         *  and the results returned.
         */
        StringBuilder str = new StringBuilder(awtBegun);
        appendParameter( str, name, value );
        return str.toString();
    }
    public static void appendParameter(StringBuilder sb, String name, long value)
    {
        appendParameter( sb, name, String.valueOf(value) );
    }
    public static void appendParameter(StringBuilder sb, String name, int value)
    {
        appendParameter( sb, name, String.valueOf(value) );
    }
    public static void appendParameter(StringBuilder sb, String name, float value)
    {
        appendParameter( sb, name, String.valueOf(value) );
    }
    public static void appendParameter(StringBuilder sb, String name, double value)
    {
        appendParameter( sb, name, String.valueOf(value) );
    }
    public static void appendParameter(StringBuilder sb, String name, boolean value)
    {
        // Booleans are written as "1" or "0", which toBoolean reads back through its exact-match
        // cases.
        appendParameter( sb, name, (value?"1":"0") );
    }
    @SuppressWarnings("unused")
    public static void appendParameter(StringBuilder sb, String name, DTDateTime value)
    {
        appendParameter( sb, name, value.toUniversalString() );
    }


    /**
     * Converts a number of seconds to a hh:mm:ss as a string.
     * @param from number of seconds
     * @return hh:mm:ss as a string
     */
    public static String secondsToPretty( long from )
    {
        StringBuilder str  = new StringBuilder();

        int  hours = 0,
             min   = 0;
        long secs  = from;

        // Negative input is rendered with a leading '-' and then formatted as its magnitude. For
        // example, -61 gives "-00:01:01".
        if( secs < 0 )
        {
            str.append("-");
            secs = -from;
        }

        // calculate
        while( secs >= 60L )
        {
            secs -= 60L;
            ++min;
            if( secs >= 60L )
            {
                secs -= 60L;
                ++min;
            }
            // Minutes roll over into hours when they reach 60, so 3661 seconds gives "01:01:01".
            // The hours are not capped at 24.
            if( min >= 60 )
            {
                min -= 60;
                ++hours;
            }
        }

        // format
        str.append(twoDigit(hours)).append(":")
           .append(twoDigit(min)).append(":")
           .append(twoDigit(secs));

        return str.toString();
    }


    /**
     * Converts a number of minutes to a hh:mm as a string.
     * @param from number of minutes
     * @return hh:mm as a string
     */
    public static String minutesToPretty( long from, boolean bDays )
    {
        return minutesToPretty(from, bDays, true);
    }


    /**
     * Converts a number of minutes to a hh:mm as a string.
     * @param from number of minutes
     * @return hh:mm as a string
     */
    public static String minutesToPretty( long from, boolean bDays, boolean bColon )
    {
        StringBuilder str  = new StringBuilder();

        long mins = from;

        if( mins < 0 )
        {
            str.append('-');
            mins = -from;
        }

        // might be days converted
        if( bDays )
        {
            // With days enabled, whole 1440-minute days are written as "Nd " and only the
            // remainder goes into hh:mm. For example, 1505 gives "1d 01:05". With days disabled,
            // the hours may exceed 24.
            int days = (int)(mins/1440.0);
            if( days > 0 )
            {
                str.append(days).append("d ");
            }
            // remainder remains in mins to be rendered below
            mins %= 1440L;
        }

        int min2, hours = (int)(mins/60.0);
        min2  = (int)(mins%60.0);

        // format
        str.append(twoDigit(hours));
        // Without the colon, the output is a bare hhmm, such as "0105".
        if( bColon )
            str.append(":");
        str.append(twoDigit(min2));

        return str.toString();
    }


    /**
     * Converts a number of seconds to a rounded hh:mm as a string.
     * @param from number of seconds
     * @return hh:mm as a string
     */
    public static String secondsToRoundedMinutesPretty( long from )
    {
        // Negative seconds are clamped to zero before rounding, so negative input always shows
        // "00:00". secondsToNegativeMinutesPretty keeps the sign instead.
        int mins = DTUtils.getRoundedMinutes( (from>0? (int)from : 0) );
        return minutesToPretty( mins, false );
    }


    /**
     * Converts a number of seconds to a truncated minutes hh:mm as a string.
     * @param from number of seconds
     * @return hh:mm as a string
     */
    public static String secondsToTruncatedMinutesPretty( long from )
    {
        int mins = DTUtils.getTruncatedMinutes( (from>0? (int)from : 0) );
        return minutesToPretty( mins, false );
    }


    /**
     * Converts a number of seconds to a negative truncated minutes hh:mm as a string.
     * @param from number of seconds
     * @return hh:mm as a string
     */
    public static String secondsToNegativeMinutesPretty( long from )
    {
        // The sign is kept here, so negative seconds can render with a leading '-' through
        // minutesToPretty.
        int mins = DTUtils.getTruncatedMinutes( (int)(from) );
        return minutesToPretty( mins, false );
    }


    /**
     * Converts a number of seconds to a ceiling minutes hh:mm as a string.
     * @param from number of seconds
     * @return hh:mm as a string
     */
    public static String secondsToCeilingMinutesPretty( long from )
    {
        int mins = DTUtils.getCeilingMinutes( (from>0? (int)from : 0 ) );
        return minutesToPretty( mins, false );
    }


    /**
     * Converts a number of hours to a hh:mm:ss as a string.
     * @param hours number of hours
     * @return hh:mm:ss as a string
     */
    public static String hoursToPretty( int hours )
    {
        // The multiplication is done in long so that large hour counts do not overflow int before
        // the seconds are formatted.
        return secondsToPretty(hours * 3600L);
    }


    // lookup tables for hex conversion
    private static final char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final byte[] hexBytes = { 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf };

    /**
     * @param h hexadecimal character to convert to byte.
     * @return byte equivalent: 0..F => 0h..0Fh, or -1 on error.
     */
    public static byte hex2Byte( char h )
    {
        return switch (h)
        {
            case '0' -> hexBytes[0x0];
            case '1' -> hexBytes[0x1];
            case '2' -> hexBytes[0x2];
            case '3' -> hexBytes[0x3];
            case '4' -> hexBytes[0x4];
            case '5' -> hexBytes[0x5];
            case '6' -> hexBytes[0x6];
            case '7' -> hexBytes[0x7];
            case '8' -> hexBytes[0x8];
            case '9' -> hexBytes[0x9];
            case 'A', 'a' -> hexBytes[0xa];
            case 'B', 'b' -> hexBytes[0xb];
            case 'C', 'c' -> hexBytes[0xc];
            case 'D', 'd' -> hexBytes[0xd];
            case 'E', 'e' -> hexBytes[0xe];
            case 'F', 'f' -> hexBytes[0xf];
            // Any character outside 0-9, A-F and a-f yields -1. Callers must check for it, since
            // -1 is also the byte 0xFF.
            default -> (byte) -1;
        };
    }

    /**
     * @param ba given byte array to convert to hex string.
     * @return string of hex characters (0..F) for each byte of ba.
     */
    public static String bytes2HexString( byte[] ba, String delimiter )
    {
        if( ba != null )
        {
            StringBuilder str = new StringBuilder(ba.length * 2);
            for( int i=0; i<ba.length; ++i)
            {
                // The mask is applied before the unsigned shift, so negative bytes map to their
                // two hex digits. For example, (byte)0xAB gives "AB".
                str.append(hexChars[(ba[i] & 0xf0) >>> 4]);
                str.append(hexChars[(ba[i] & 0x0f)]);

                // The delimiter goes only between bytes, never after the last. For example, {1, 2}
                // with ":" gives "01:02".
                if( !isEmpty(delimiter) && i < ba.length-1 )
                    str.append(delimiter);
            }
            return str.toString();
        }
        return "";
    }

    /**
     * @param ba given byte array to convert to hex string.
     * @return string of hex characters (0..F) for each addressed byte of ba.
     */
    public static String bytes2HexString( byte[] ba, int start, int length, String delimiter )
    {
        if( ba != null )
        {
            int last = (start+length-1);
            // The end is clamped to the array, so a length running past the end prints only the
            // bytes that exist.
            if( last >= ba.length ) // keep within bounds
                last = ba.length-1;

            StringBuilder str = new StringBuilder(length * 2);
            for( int i=start; i <= last; ++i)
            {
                str.append(hexChars[(ba[i] & 0xf0) >>> 4]);
                str.append(hexChars[(ba[i] & 0x0f)]);

                if( !isEmpty(delimiter) && i < last )
                    str.append(delimiter);
            }
            return str.toString();
        }
        return "";
    }

    /**
     * @param x integer to convert to hex string.
     * @return string of hex characters (0..F) for each byte of x.
     */
    public static String int2HexString( int x, String delimiter )
    {
        byte[] ba = new byte[4];
        // The bytes are stored most significant first, so the hex reads in normal order. For
        // example, 0x12345678 gives "12345678".
        ba[3] = (byte)(x & 0x000000ff);
        ba[2] = (byte)((x & 0x0000ff00) >> 8);
        ba[1] = (byte)((x & 0x00ff0000) >> 16);
        ba[0] = (byte)((x & 0xff000000) >> 24);

        return bytes2HexString( ba, delimiter );
    }

    /**
     * @param x long to convert to hex string.
     * @return string of hex characters (0..F) for each byte of x.
     */
    public static String long2HexString( long x, String delimiter )
    {
        byte[] ba = new byte[8];
        // This uses the same big-endian byte order as int2HexString, with eight bytes.
        ba[7] = (byte)(0x00000000000000ffL & x);
        ba[6] = (byte)((0x000000000000ff00L & x) >> 8);
        ba[5] = (byte)((0x0000000000ff0000L & x) >> 16);
        ba[4] = (byte)((0x00000000ff000000L & x) >> 24);
        ba[3] = (byte)((0x000000ff00000000L & x) >> 32);
        ba[2] = (byte)((0x0000ff0000000000L & x) >> 40);
        ba[1] = (byte)((0x00ff000000000000L & x) >> 48);
        ba[0] = (byte)((0xff00000000000000L & x) >> 56);

        return bytes2HexString( ba, delimiter );
    }


    /**
     * Produces text with a leading '0' character giving numbers 0..9 an equal number of
     * display characters as 10..90 (like a time display minute output).
     * @param x number to display.
     * @return two digit string representation of x.
     */
    public static String twoDigit( long x )
    {
        // Only 0-9 gain a leading zero. Negative values and values of 10 or more are printed as
        // is, so 100 stays "100".
        return (x >=0 && x < 10 ? "0"+x : ""+x);
    }


    /**
     * Produces text with spaces between groupings of digits.
     * @param x number to display.
     * @return digits of x in groups of three separated by spaces.
     */
    public static String longToPretty( long x )
    {
        StringBuilder str  = new StringBuilder();
        String      aString = String.valueOf(x);
        // The leading group holds length % 3 digits and the rest are full triples. For example,
        // 1234567 gives "1 234 567". The sign counts as a digit position, so -123 gives "- 123".
        int         remain  = (aString.length() % 3);

        // pre-def leader is first set of 1-2 digits with no space leading them.
        if( remain > 0 )
            str.append(aString.substring(0,remain));

        // insert the core groups of three while formatting a space for each
        for( int i=0; i<(aString.length()/3); ++i)
            str.append(' ').append(aString.substring(remain+(i*3), remain+((i+1)*3)));

        // The trim removes the leading space added when the length is an exact multiple of three.
        return str.toString().trim();
    }


    /**
     * Replace non-printable byte characters.  Standard (x20..x7e) versus non-standard.
     * @param this_array : byte array containing the characters of interest
     * @param offset    : index of the first byte to process
     * @param len 		: number of bytes to process
     * @param defChar 	: optional, if not null or empty, is inserted in place of a non-printable character
     *                    (if empty, the character is omitted).
     * @return string of the printable characters, non-printable ones replaced by defChar or omitted
     */
    public static String bytes2PrintableString(byte[] this_array, int offset, int len, String defChar)
    {
        if( this_array == null )
            return "";

        int l = len;
        // The count is reduced so reading stops at the end of the array when offset + len overruns
        // it.
        if( offset+len > this_array.length )
            l = this_array.length - offset;

        StringBuilder this_str = new StringBuilder(l);
        int start = Math.max(0, offset);
        for (int i=0; i<l; ++i)
        {
            byte b = this_array[start+i];
            // Bytes are signed, so values of 0x80 and above are negative and fall outside
            // 0x20..0x7e. They are treated as non-printable.
            if( ( b >= 0x20 ) && ( b <= 0x7e ) )
                this_str.append((char)b);
            else if( hasContent(defChar) )
                this_str.append(defChar);
        }
        return this_str.toString();
    }

    /**
     * Replace non-printable byte characters.  Standard (x20..x7e) versus non-standard.
     * @param this_array : byte array containing the characters of interest
     * @param defChar 	: optional, if not null or empty, is inserted in place of a non-printable character
     *                    (if empty, the character is omitted).
     * @return string of the printable characters, non-printable ones replaced by defChar or omitted
     */
    public static String bytes2PrintableString(byte[] this_array, String defChar)
    {
        if( this_array == null )
            return "";

        return bytes2PrintableString( this_array, 0, this_array.length, defChar );
    }


    /**
     * Produce a binary representation of the given byte, high bit first, e.g. 00000000, or
     * 0000 0000 with space separated nibbles (if bSpace is true).
     * @param b byte to reflect to binary.
     * @return optionally space separated nibbles.
     */
    public static String byte2BinString(byte b, boolean bSpace)
    {
        StringBuilder str = new StringBuilder();

        for(int i=7; i>=0; --i)
        {   // do hi-lo
            boolean bSet = NumberUtils.isBitSet(b,i);
            str.append((bSet) ?"1" :"0");
            // A space is inserted after the high nibble. For example, 0xA5 gives "1010 0101".
            if( bSpace && i==4 )
                str.append(" ");
        }

        return str.toString();
    }


    /**
     * Convenience method to convert byte array into a string of characters.
     * @param array given array to convert
     * @param numBytes the number of bytes in the array to include in the string.
     * @return string representation of the given array.
     * @throws UnsupportedEncodingException for character encoding not supporting UTF8
     */
    public static String byteArrayToString( byte[] array, int numBytes ) throws UnsupportedEncodingException
    {
        if( array == null )
            return "";

        // numBytes is capped at the array length. The bytes are decoded as UTF-8, so a multi-byte
        // character cut at the limit is decoded as a replacement character.
        numBytes = ( numBytes < array.length ?numBytes :array.length );

        return new String(array, 0, numBytes, "UTF-8");
    }

    /**
     * Convenience method less language goofy.
     * @param b the boolean data type to convert to string character
     * @return "1" string character for true and "0" for false
     */
    public static String bTo01Str( boolean b )
    {
        return( b ? "1" : "0" );
    }

    /**
     * Convenience method less language goofy.
     * @param b the boolean data type to convert to string
     * @return "yes" for true and "no" for false
     */
    public static String bToYesNo( boolean b )
    {
        return( b ? "yes" : "no" );
    }

    /**
     * Convenience method less language goofy.
     * @param s the string to convert from "null" to the string 'null'
     * @return s or the string 'null' if s is the null object.
     */
    public static String nullStr2Str( String s )
    {
        return( s == null ? "null" : s );
    }


    /**
     * Trims leading and trailing whitespace and newlines.
     * @param in_str : the string to trim
     * @return trimmed string, or empty string if in_str is null.
     */
    public static String trimAll(String in_str)
    {
        String lStr = "";
        if (in_str != null)
        {
            lStr = in_str.trim() ;
            // After the standard trim, leading newline characters are stripped as well.
            while( lStr.length() > 0 && lStr.charAt(0) == '\n' )
                lStr = lStr.substring(1);
            while( lStr.length() > 0 && lStr.charAt( lStr.length()-1 ) == '\n' )
                lStr = lStr.substring(0,lStr.length());
        }
        return lStr;
    }


    // VB-style sub-string functions;
    // chops chunk of left side-
    public static String left(String this_str, int this_argument)
    {
        String left_str = "";
        if( this_str != null )
        {
            // Negative counts are treated as zero, giving an empty string. A count at or beyond
            // the length returns the whole string.
            int max = Math.max(0, this_argument);
            left_str = ( max < this_str.length() ? this_str.substring(0,max) : this_str) ;
        }
        return left_str ;
    }

    // chops chunk from the right;
    public static String right(String this_str, int this_argument)
    {
        String right_str = "" ;
        if( this_str != null )
        {
            int max = Math.max(0, this_argument);
            right_str = ( max < this_str.length() ? this_str.substring(this_str.length()-this_argument) : this_str) ;
        }
        return right_str ;
    }

    // chops chunk from starting position as substring;
    public static String from(String this_str, int this_argument)
    {
        String substr_str = "" ;
        if( this_str != null )
        {
            int max = Math.max(0, this_argument);
            substr_str = ( max < this_str.length() ? this_str.substring(max) : this_str) ;
        }
        return substr_str ;
    }


    public static String insert(String str, String ins, int pos)
    {
        if( pos<=0 )
            return ins+str;
        if( pos>=str.length() )
            return str+ins;
        // This splits at pos and places ins between the two halves. For example, insert("abcd",
        // "X", 2) gives "abXcd". Out-of-range positions prepend or append instead.
        return left(str,pos)+ins+right(str,str.length()-pos);
    }
    public static String delTrailingChar(String str, char del)
    {
        // This strips every trailing del, not just one. For example, "a,,," with ',' gives "a".
        for(int i=str.length(); i>0; i=str.length())
        {
            if( str.charAt(i-1) == del )
                str = left( str, i-1 );
            else
                break;
        }
        return str;
    }



    public static String padRight(String s, int newSize, char paddingChar)
    {
        // If the string is already at or beyond newSize, it is returned unchanged and never
        // truncated. padLeft follows the same rule.
        int numPadding = newSize-s.length();
        if( numPadding <= 0 )
        {
            return s;
        }
        StringBuilder padded = new StringBuilder(s);
        char[] chars = new char[numPadding];
        Arrays.fill(chars, paddingChar);
        padded.append(chars);
        return padded.toString();
    }


    public static String padLeft(String s, int newSize, char paddingChar)
    {
        int numPadding = newSize-s.length();
        if( numPadding <= 0 )
        {
            return s;
        }
        StringBuilder padded = new StringBuilder(s);
        char[] chars = new char[numPadding];
        Arrays.fill(chars, paddingChar);
        padded.insert(0, chars);
        return padded.toString();
    }


    /**
     * Adds two lists together; a null list is treated as having no elements.
     * @param to : list to add to
     * @param from : list of the stuff
     **/
    public static <T> void addToList( List<T> to, List<T> from )
    {
        if( to != null && from != null )
            to.addAll(from);
    }

    private static final Random rnd = new Random();

    public static String randomString(int len, String validChars)
    {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
        {
            // validChars must be non-empty, because nextInt requires a positive bound. This Random
            // is not suitable for secrets.
            int idx = rnd.nextInt(validChars.length());
            char ch = validChars.charAt(idx);
            sb.append(ch);
        }
        return sb.toString();
    }


    /**
     * Escapes the delimiting characters of a data field so they are kept as payload.
     * <pre>
     * char    value   escaped
     * ------------------------
     * '%'     25h     %25
     * ';'     3Bh     %3B
     * '/'     2Fh     %2F
     * '#'     23h     %23
     * ','     2Ch     %2C
     * </pre>
     **/
    public static String escapeField(String rawStr)
    {
        // Percent must be escaped before the other characters, because every escape sequence
        // begins with '%'. Doing it later would turn "%3B" into "%253B".
        String ouch = replace(rawStr,"%","%25"); // do first since others start with this
        ouch  = replace(ouch,";","%3B");
        ouch  = replace(ouch,"/","%2F");
        ouch  = replace(ouch,"#","%23");
        return replace(ouch,",","%2C");
    }

    public static String unescapeField(String baggage)
    {
        // Both upper and lower case hex forms are accepted for each delimiter. Only the upper case
        // forms are produced by escapeField.
        baggage = replace(baggage,"%2F","/");
        baggage = replace(baggage,"%2f","/");
        baggage = replace(baggage,"%23","#");
        baggage = replace(baggage,"%2C",",");
        baggage = replace(baggage,"%2c",",");
        baggage = replace(baggage,"%3B",";");
        baggage = replace(baggage,"%3b",";");
        // Percent is restored last so that a payload "%253B" comes back as "%3B" and is not
        // decoded a second time into ';'. Example: "a%253Bb" becomes "a%3Bb".
        return replace(baggage,"%25","%"); // do last since earlier start with this
    }



    /**
     * Checks if a string contains only numeric digits.
     * @param str the string to check for numeric digits
     * @return true if the string contains only numeric digits; otherwise false.
     */
    public static boolean hasNumericDigits(String str)
    {
        if (isEmpty(str))
        {
            return false;
        }
        int length = str.length();
        for (int offset = 0; offset < length;)
        {
            // The check works on code points, so surrogate pairs are tested as one character.
            // Character.isDigit also accepts non-ASCII digits, such as Arabic-Indic numerals.
            int codePoint = Character.codePointAt(str, offset);
            if (!Character.isDigit(codePoint))
            {
                return false;
            }
            offset += Character.charCount(codePoint);
        }
        return true;
    }

    public static boolean isValidEmail( String email )
    {
        // The address is lower-cased before matching against the platform email pattern. A null
        // email throws.
        return Patterns.EMAIL_ADDRESS.matcher(email.toLowerCase()).matches();
    }

    public static void appendCommaSeparated(StringBuilder sb, String s)
    {
        // A comma is inserted only when the builder already has content, so the first item has no
        // leading comma.
        if (sb.length() > 0)
        {
            sb.append(CHAR_COMMA);
        }
        sb.append(s);
    }

    public static String maskString(String str)
    {
        return maskString(str, DEF_STARTING_POSITION_FOR_MASKING_STRING);
    }

    public static String maskString(String str, int start)
    {
        return maskString(str, start, REPLACEMENT_CHARACTER);
    }

    /**
     * Characters before start are kept and every later character is replaced. For example,
     * "secret" with the defaults gives "sxxxxx". A start at or beyond the length returns the input
     * unchanged.
     */
    public static String maskString(String str, int start, char replacement)
    {
        int strLength = str.length();
        if( start >= strLength )
        {
            return str;
        }
        StringBuilder maskedString = new StringBuilder();
        maskedString.append(str.substring(0,start));
        for(int counter = start; counter < strLength; counter++)
        {
            maskedString.append(replacement);
        }
        return maskedString.toString();
    }

    public static String formatAddress( String addr1, String addr2,
                                    String city, String state )
    {
        StringBuilder sb = new StringBuilder();
        if( StringUtils.hasContent(addr1) )
            sb.append(addr1);
        if( StringUtils.hasContent(addr2) )
        {
            if( sb.length() > 0 )
                sb.append(" ");
            // A comma follows addr2 only, so addr1, addr2, city and state come out as "1 Main Apt
            // 2, Town ST". When addr2 is absent, no comma appears.
            sb.append(addr2).append(",");
        }
        if( StringUtils.hasContent(city) )
        {
            if( sb.length() > 0 )
                sb.append(" ");
            sb.append(city);
        }
        if( StringUtils.hasContent(state) )
        {
            if( sb.length() > 0 )
                sb.append(" ");
            sb.append(state);
        }

        return sb.toString();
    }
}

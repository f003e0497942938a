/*
 * Holds over-the-air update info: a version, URL and checksum for the app, for the main and co
 * processor firmware and for two databases, plus the versions currently installed. save() and
 * restore() copy every declared String and int field to and from a private SharedPreferences file
 * by reflection, keyed by field name, so adding or renaming a field changes the stored keys.
 * String getters pass each value through StringUtils.notNullStr and trim it. Two lookups map an
 * update key to its checksum or URL, and toString dumps the same reflected fields as name:value
 * pairs.
 */
package com.pelrarel.ignition.application.ota;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;

import java.lang.reflect.Field;

public class OTAInfo {

    /**
     * Name of the preferences file. This static field is a declared String field too, so save()
     * also writes it under the key PREF_NAME.
     */
    private static final String PREF_NAME = "com.pelrarel.ignition.ota.info";

    //the initial lib version
    private String mCurrentMainProVer;
    /**
     * The four current-version fields carry no serialization annotation and are the only fields
     * with setters; save() and restore() still handle them like every other field.
     */
    private String mCurrentCoProVer;
    private String mCurrentTollRoadDbVer;
    private String mCurrentJurisdictionDbVer;

    //app update info
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 1)
    private String mAppVer;
    /**
     * Annotation indexes run 1 to 16, one for each annotated field. This is the only int among
     * them, so save() stores it with putInt and restore() defaults it to 0.
     */
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Int, actualType = Integer.class, index = 2)
    private int mAppVerCode;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 3)
    private String mAppUrl;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 4)
    private String mAppCheckSum;

    //main pro
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 5)
    private String mObcMainProVer;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 6)
    private String mObcMainProUrl;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 7)
    private String mObcMainProCheckSum;

    //co pro
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 8)
    private String mObcCoProVer;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 9)
    private String mObcCoProUrl;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 10)
    private String mObcCoProCheckSum;

    //db
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 11)
    private String mObcJurisdictionDbVer;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 12)
    private String mObcJurisdictionDbUrl;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 13)
    private String mObcJurisdictionDbCheckSum;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 14)
    private String mObcTollRoadDbProVer;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 15)
    private String mObcTollRoadDbProUrl;
    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.String, actualType = String.class, index = 16)
    private String mObcTollRoadDbProCheckSum;

    /**
     * Each String getter trims the field after StringUtils.notNullStr, so stored padding is
     * dropped; for example, " 2.1.0 " reads back as "2.1.0".
     */
    public String getAppVer() {
        return StringUtils.notNullStr(mAppVer).trim();
    }

    /**
     * Not normalized; it reads 0 after restore() when nothing was saved under its name.
     */
    public int getAppVerCode() {
        return mAppVerCode;
    }

    public String getAppUrl() {
        return StringUtils.notNullStr(mAppUrl).trim();
    }

    public String getAppCheckSum() {
        return StringUtils.notNullStr(mAppCheckSum).trim();
    }

    public String getObcMainProVer() {
        return StringUtils.notNullStr(mObcMainProVer).trim();
    }

    public String getObcMainProUrl() {
        return StringUtils.notNullStr(mObcMainProUrl).trim();
    }

    public String getObcMainProCheckSum() {
        return StringUtils.notNullStr(mObcMainProCheckSum).trim();
    }

    public String getObcCoProVer() {
        return StringUtils.notNullStr(mObcCoProVer).trim();
    }

    public String getObcCoProUrl() {
        return StringUtils.notNullStr(mObcCoProUrl).trim();
    }

    public String getObcCoProCheckSum() {
        return StringUtils.notNullStr(mObcCoProCheckSum).trim();
    }

    public String getObcJurisdictionDbVer() {
        return StringUtils.notNullStr(mObcJurisdictionDbVer).trim();
    }

    public String getObcJurisdictionDbUrl() {
        return StringUtils.notNullStr(mObcJurisdictionDbUrl).trim();
    }

    public String getObcJurisdictionDbCheckSum() {
        return StringUtils.notNullStr(mObcJurisdictionDbCheckSum).trim();
    }

    public String getObcTollRoadDbProVer() {
        return StringUtils.notNullStr(mObcTollRoadDbProVer).trim();
    }

    public String getObcTollRoadDbProUrl() {
        return StringUtils.notNullStr(mObcTollRoadDbProUrl).trim();
    }

    public String getObcTollRoadDbProCheckSum() {
        return StringUtils.notNullStr(mObcTollRoadDbProCheckSum).trim();
    }

    public String getCurrentMainProVer() {
        return StringUtils.notNullStr(mCurrentMainProVer).trim();
    }

    /**
     * Stores the value as given, untrimmed; the getter trims it on read.
     */
    public void setCurrentMainProVer(String currentMainProVer) {
        mCurrentMainProVer = currentMainProVer;
    }

    public String getCurrentCoProVer() {
        return StringUtils.notNullStr(mCurrentCoProVer).trim();
    }

    public void setCurrentCoProVer(String currentCoProVer) {
        mCurrentCoProVer = currentCoProVer;
    }

    public String getCurrentTollRoadDbVer() {
        return StringUtils.notNullStr(mCurrentTollRoadDbVer).trim();
    }

    public void setCurrentTollRoadDbVer(String currentTollRoadDbVer) {
        mCurrentTollRoadDbVer = currentTollRoadDbVer;
    }

    public String getCurrentJurisdictionDbVer() {
        return StringUtils.notNullStr(mCurrentJurisdictionDbVer).trim();
    }

    public void setCurrentJurisdictionDbVer(String currentJurisdictionDbVer) {
        mCurrentJurisdictionDbVer = currentJurisdictionDbVer;
    }

    public void save() {
        // getDeclaredFields covers the private and static fields of this class only, not those of
        // a superclass, and its order is unspecified.
        Field[] fields = this.getClass().getDeclaredFields();
        SharedPreferences.Editor editor = IgnitionApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Required because every field is private.
            field.setAccessible(true);
            try {
                if (StringUtils.isEmpty(field.getName()))
                    continue;

                // Only null Strings are skipped, since an int field is boxed by get and is never
                // null. A field left null keeps whatever value an earlier save wrote, because its
                // key is not removed.
                if (field.get(this) == null)
                    continue;

                // Fields of any other type are ignored.
                if (field.getType() == String.class) {
                    editor.putString(field.getName(), (String) field.get(this));
                } else if (field.getType() == int.class) {
                    editor.putInt(field.getName(), (int) field.get(this));
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // restore() that follows sees the new values.
        editor.apply();
    }

    public void restore() {
        Field[] fields = this.getClass().getDeclaredFields();
        SharedPreferences sharedPreferences = IgnitionApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < fields.length; i++) {

            Field field = fields[i];
            field.setAccessible(true);
            try {
                if (field.getType() == String.class) {
                    // Missing keys give "" for Strings and 0 for ints, so restored fields differ
                    // from a new instance, whose unset Strings are null.
                    field.set(this, sharedPreferences.getString(field.getName(), ""));
                } else if (field.getType() == int.class) {
                    field.set(this, sharedPreferences.getInt(field.getName(), 0));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        Field[] fields = this.getClass().getDeclaredFields();
        String result = "";
        for (int i = 0; i < fields.length; i++) {

            Field field = fields[i];
            field.setAccessible(true);
            try {
                // An unset String prints as "null", and each pair ends with a semicolon, for
                // example "mAppVerCode:0;".
                result += field.getName() + ":" + field.get(this) + ";";
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps one of five update keys to its checksum. An unknown key returns null, and a null key
     * throws NullPointerException from key.equals.
     */
    public String getFileMd5InConfigByKey(String key) {
        if (key.equals("update_xrs_app"))
            return getAppCheckSum();

        if (key.equals("update_xrs_relay_main"))
            return getObcMainProCheckSum();

        if (key.equals("update_xrs_relay_co"))
            return getObcCoProCheckSum();

        if (key.equals("update_xrs_relay_jurisdiction"))
            return getObcJurisdictionDbCheckSum();

        if (key.equals("update_xrs_relay_toll"))
            return getObcTollRoadDbProCheckSum();
        return null;
    }

    /**
     * Uses the same five keys as getFileMd5InConfigByKey and returns the matching URL; a new
     * update type has to be added to both methods.
     */
    public String getFileUrlByKey(String key) {
        if (key.equals("update_xrs_app"))
            return getAppUrl();

        if (key.equals("update_xrs_relay_main"))
            return getObcMainProUrl();

        if (key.equals("update_xrs_relay_co"))
            return getObcCoProUrl();

        if (key.equals("update_xrs_relay_jurisdiction"))
            return getObcJurisdictionDbUrl();

        if (key.equals("update_xrs_relay_toll"))
            return getObcTollRoadDbProUrl();
        return null;
    }

}

/*
 * Holds the list of driver settings as key/value pairs. Gson writes and reads the list under the
 * JSON name "settings", and each pair's key and value are fixed when the pair is constructed.
 */
package com.pelrarel.ignition.http.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateDriverSettingsRequestData {
    /**
     * With Expose, Gson still includes this field when it is set to serialize only exposed fields.
     */
    @SerializedName("settings")
    @Expose
    private List<UpdateDriverSetting> mSettings;

    public List<UpdateDriverSetting> getSettings() {
        // Returns the stored list reference itself, so changes made by callers show up in this
        // object.
        return mSettings;
    }

    public void setSettings(List<UpdateDriverSetting> settings) {
        mSettings = settings;
    }

    public static class UpdateDriverSetting {
        private final String mKey;
        private final String mValue;

        public UpdateDriverSetting(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }
}

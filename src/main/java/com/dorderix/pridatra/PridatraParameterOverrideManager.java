/*
 * Reads an optional properties file at the path and filename that the configuration names, and
 * copies up to four of its values into the parameters, writing each one only when it is non-empty.
 * apply loads the file once through getProperties. getProperties returns an empty Properties when
 * no file is named or the file is absent, so in those cases the parameters come back unchanged.
 */
package com.dorderix.pridatra;

import android.text.TextUtils;

import com.dorderix.container.Logger;
import com.dorderix.pridatra.contract.PridatraConfiguration;
import com.dorderix.pridatra.contract.PridatraParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Replaces selected Pridatra parameters with values from an optional properties file named by the
 * configuration.
 */
public class PridatraParameterOverrideManager {
    private static final String LOG_TAG = PridatraParameterOverrideManager.class.getSimpleName();

    private final PridatraParameters mParameters;
    private final PridatraConfiguration mConfiguration;

    PridatraParameterOverrideManager(PridatraConfiguration configuration, PridatraParameters parameters) {
        mParameters = parameters;
        mConfiguration = configuration;
    }

    /**
     * Mutates and returns the parameters given to the constructor. Example: a file holding
     * fleetId=F9 and an empty userToken= line changes only the fleet ID, because TextUtils.isEmpty
     * treats both null and "" as empty.
     */
    public PridatraParameters apply() {
        Properties props = getProperties();

        String resellerId = getValue("resellerId", props);
        if (!TextUtils.isEmpty(resellerId)) {
            Logger.get().v(LOG_TAG, "Overriding reseller ID with " + resellerId);
            mParameters.setResellerId(resellerId);
        }

        String fleetId = getValue("fleetId", props);
        if (!TextUtils.isEmpty(fleetId)) {
            Logger.get().v(LOG_TAG, "Overriding fleet ID with " + fleetId);
            mParameters.setFleetId(fleetId);
        }

        String userId = getValue("userId", props);
        if (!TextUtils.isEmpty(userId)) {
            Logger.get().v(LOG_TAG, "Overriding user ID with " + userId);
            mParameters.setUserId(userId);
        }

        String userToken = getValue("userToken", props);
        if (!TextUtils.isEmpty(userToken)) {
            // The token value is kept out of the log, unlike the three IDs.
            Logger.get().v(LOG_TAG, "Overriding user token");
            mParameters.setUserToken(userToken);
        }
        
        return mParameters;
    }

    private String getValue(String key, Properties props) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        
        // Returns null for a key absent from the file, which apply treats as no override.
        return props.getProperty(key);
    }

    private Properties getProperties() {
        Properties props = new Properties();
        InputStream inputStream = null;

        try {
            File configFile = getConfigFile(mConfiguration.getOverrideFilePath(), mConfiguration.getOverrideFilename());
            if (configFile == null) {
                return props;
            }

            // An IOException from opening or loading is caught below and props is returned as it
            // stands; the stream is closed in finally either way.
            inputStream = new FileInputStream(configFile);
            props.load(inputStream);


        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return props;
    }

    private File getConfigFile(String overrideFilePath, String overrideFilename) {
        // Both parts are required; File(parent, child) joins them, e.g. /sdcard/cfg and
        // over.properties give /sdcard/cfg/over.properties.
        if (TextUtils.isEmpty(overrideFilePath) || TextUtils.isEmpty(overrideFilename)) {
            return null;
        }

        File configFile = new File(overrideFilePath, overrideFilename);
        if (!configFile.exists()) {
            return null;
        }

        return configFile;
    }
}

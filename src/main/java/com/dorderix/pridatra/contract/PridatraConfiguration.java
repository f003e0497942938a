package com.dorderix.pridatra.contract;

/**
 * Pridatra configuration values.
 */
public class PridatraConfiguration
{
    /**
     * The getter below always returns this name; setOverrideFilePath does not change it.
     */
    private static final String DEFAULT_OVERRIDES_FILENAME = "pridatra.properties";

    /**
     * Off unless setUseSdkIntegration(true) is called.
     */
    private boolean mUseSdkIntegration = false;
    /**
     * Empty until set; setting it to null is not rejected.
     */
    private String mOverrideFilePath = "";

    /**
     * @return True if the Pridatra SDK integration should be used. False otherwise.
     */
    public boolean useSdkIntegration()
    {
        return mUseSdkIntegration;
    }

    /**
     * @param useSdkIntegration True if the Pridatra SDK integration should be used. False otherwise.
     */
    public PridatraConfiguration setUseSdkIntegration(boolean useSdkIntegration)
    {
        mUseSdkIntegration = useSdkIntegration;
        return this;
    }

    /**
     * @return The pridatra overridable properties file path.
     */
    public String getOverrideFilePath()
    {
        return mOverrideFilePath;
    }

    /**
     * @param overrideFilePath the pridatra overridable properties file path.
     */
    public PridatraConfiguration setOverrideFilePath(String overrideFilePath)
    {
        mOverrideFilePath = overrideFilePath;
        return this;
    }

    /**
     * @return The default Pridatra overrides file name.
     */
    public String getOverrideFilename()
    {
        return DEFAULT_OVERRIDES_FILENAME;
    }
}

package com.pelrarel.ignition.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.module.VehicleDataReportingModule;
import com.pelrarel.ignition.session.DeviceSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/*
 * DeviceUtils
 * Location: com/pelrarel/ignition/common
 * Description: Contains static variables and methods for getting information about the device such as phone number
 * and paired Bluetooth hardware address.
 */
public class DeviceUtils
{
    private static final String LOG_TAG = DeviceUtils.class.getSimpleName();
    /**
     * Resolved once when the class is loaded, so IgnitionApp must already hold its context before
     * any member of this class is first touched.
     */
    private static final Context mAppContext = IgnitionApp.getContext();

    // The minimum Device ID length.
    public static final int DEVICE_ID_MINIMUM_LENGTH = 6;
    /**
     * Length kept from a line number; longer values are cut to their last ten characters, e.g.
     * "+15551234567" (12 chars) becomes "5551234567".
     */
    public static final int TEN_DIGIT_DIALING_LENGTH = 10;

    private static String mDeviceIdTextRegex;
    /**
     * Zero until setDeviceIdMaximumLength is called; this class never checks or enforces it.
     */
    private static int mDeviceIdMaximumLength = 0;

    private static boolean mIsDeviceCellularCapable;
    /**
     * Starts true, so determineCellularCapability reports cellular-capable and skips the property
     * file and the network checks until setForceCellularCapable(false) is called.
     */
    private static boolean mForceCellularCapable = true;

    /**
     * Cached IVG ABB capability indicator.
     */
    private static boolean mIsDeviceIvgAbbCapable;

    /**
     * Empty private constructor to prevent instantiating the class
     */
    private DeviceUtils()
    {
    }

    // Class Properties

    public static void setDeviceIdMaximumLength(int deviceIdMaximumLength)
    {
        mDeviceIdMaximumLength = deviceIdMaximumLength;
    }

    public static int getDeviceIdMaximumLength()
    {
        return mDeviceIdMaximumLength;
    }

    public static void setDeviceIdTextRegex(String deviceIdTextRegex)
    {
        mDeviceIdTextRegex = deviceIdTextRegex;
    }

    public static String getDeviceIdTextRegex()
    {
        return mDeviceIdTextRegex;
    }

    // Class Methods

    /**
     * Method to get the phone's cellular number if available and validate it. If invalid, the empty string
     * will be returned.
     *
     * @return the cellular phone number
     */
    public static String getPhoneNumber()
    {
        String phoneNumber = "";

        // The SIM line number is not read when that app is installed or on an emulator; the result
        // then stays the empty string.
        if (!IgnitionGlobals.isMilesAheadAppInstalled() && !GenUtils.isEmulator())
        {
            String localPhoneNumber = "";

            try
            {
                TelephonyManager manager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                // May return null, which the branch below treats as invalid rather than letting it
                // fail.
                localPhoneNumber = manager.getLine1Number();

                boolean isValidNumber;
                if (localPhoneNumber == null)
                {
                    isValidNumber = false;
                }
                else
                {
                    // Keep only the last 10 digits, dropping any country code prefix.
                    int localPhoneNumberLength = localPhoneNumber.length();
                    if (localPhoneNumberLength > TEN_DIGIT_DIALING_LENGTH)
                    {
                        localPhoneNumber = localPhoneNumber.substring(localPhoneNumberLength - TEN_DIGIT_DIALING_LENGTH, localPhoneNumberLength);
                    }

                    // Validation runs on the trimmed value, so a prefix longer than ten characters
                    // never reaches the pattern check.
                    isValidNumber = validatePhoneNumber(localPhoneNumber);
                }

                if (isValidNumber)
                {
                    phoneNumber = localPhoneNumber;
                }
            }
            catch (SecurityException ex)
            {
                // Logged at info level and the empty string returned, so callers without
                // phone-state permission get "" instead of an exception.
                Logger.get().i(LOG_TAG, "getPhoneNumber(): SecurityException: " + ex);
            }
            catch (Exception ex)
            {
                Logger.get().i(LOG_TAG, "getPhoneNumber(): Exception: " + ex);
            }
        }
        else
        {
            Logger.get().d(LOG_TAG, "getPhoneNumber(): isMilesAheadAppInstalled() || GenUtils.isEmulator(). Skipping hardware (SIM card) check...");
        }

        return phoneNumber;
    }

    /**
     * Method to get bluetooth Address as a String.
     *
     * @return the phone's bluetooth address
     */
    public static String getBluetoothAddress()
    {
        long deviceBluetoothAddress = Container.getInstance().resolve(IBluetoothConfig.class).getBtAddress();

        String deviceBluetoothAddressStringVersion = "";

        // Zero and one are both treated as no address assigned and give the empty string.
        if (deviceBluetoothAddress > 1) // Verify a valid device address is assigned
        {
            // Decimal form of the long, not the usual colon-separated hex; use
            // getBluetoothAddressHexVersion for hex.
            deviceBluetoothAddressStringVersion = String.valueOf(deviceBluetoothAddress);
        }

        Logger.get().d(LOG_TAG, "getBluetoothAddress(): Bluetooth address: " + deviceBluetoothAddressStringVersion);
        return deviceBluetoothAddressStringVersion;
    }

    /**
     * Method to get the Bluetooth address in a hex format.
     *
     * @return the Bluetooth address in a hex format, as provided by the Bluetooth configuration.
     */
    public static String getBluetoothAddressHexVersion()
    {
        IBluetoothConfig bluetoothConfig =  Container.getInstance().resolve(IBluetoothConfig.class);
        return bluetoothConfig.getBtAddressHexVersion();
    }

    /**
     * Validates that parameter is a valid phone number (and not the empty string)
     *
     * @param phoneNumberVal - phone number to validate
     * @return Returns true if phone number was deemed valid
     */
    private static boolean validatePhoneNumber(String phoneNumberVal)
    {
        boolean isValid = false;

        if (StringUtils.hasContent(phoneNumberVal))
        {
            // Android's loose phone pattern; the string must match in full, not just contain a
            // number.
            isValid = Patterns.PHONE.matcher(phoneNumberVal).matches();
        }

        return isValid;
    }

    /**
     * This method returns if the device is Cellular Capable
     *
     * @return (boolean) returns True if the device is Cellular Capable. Otherwise false.
     */
    public static boolean isDeviceCellularCapable()
    {
        // Only as current as the last determineCellularCapability or
        // toggleDeviceCellularCapability call; false before either has run.
        return mIsDeviceCellularCapable;
    }

    public static boolean deviceRequiresWifiHotspot()
    {
        return !isDeviceCellularCapable();
    }

    public static boolean isOT1Environment()
    {
        return VehicleDataReportingModule.isSupported();
    }

    /**
     * This method returns if the device is IVGAbb Capable. The value is taken from the singleton DeviceSession
     * and stored in a static local variable in this class.
     *
     * @return (boolean) Returns true if DeviceSession reports the device as IVGA. Otherwise, returns false.
     */
    public static boolean isDeviceIvgAbbCapable()
    {
        // Each call overwrites the cached value from DeviceSession, so a toggle made by
        // toggleIvgAbbConnectionCapability lasts only until the next call here.
        return mIsDeviceIvgAbbCapable = DeviceSession.getInstance().isIvga();
    }

    /**
     * This method WILL NOT RETURN IvgAbb capability result! It actually TOGGLES this capability to either false OR true.
     * The new IvgAbb connection capability indicator is stored in memory and NOT persisted.
     * NOTE that DeviceSession.getInstance().isIvga() indicates whether or not XRS is currently connected to IVGA.
     */
    public static void toggleIvgAbbConnectionCapability()
    {
        // Flips the cached value only; isDeviceIvgAbbCapable will replace it with the session
        // value when next called.
        mIsDeviceIvgAbbCapable = !mIsDeviceIvgAbbCapable;
        Logger.get().d(LOG_TAG, String.format("toggleIVGABBConnectionCapability(): Capability manually toggled via Hidden Diagnostic to %1$b", mIsDeviceIvgAbbCapable));
    }

    /**
     * Gets the current SIM card status.
     * -1	If there was an exception thrown while attempting to access the TelephonyManager.
     * Otherwise one of the TelephonyManager.SIM_STATE_* values, for example:
     * 0	(TelephonyManager.SIM_STATE_UNKNOWN)	The state of the SIM card is unknown.
     * 1	(TelephonyManager.SIM_STATE_ABSENT)	No SIM card is inserted in the device.
     * 2	(TelephonyManager.SIM_STATE_PIN_REQUIRED)	The SIM card requires the user's PIN to unlock.
     * 3	(TelephonyManager.SIM_STATE_PUK_REQUIRED)	The SIM card requires the user's PUK to unlock.
     * 4	(TelephonyManager.SIM_STATE_NETWORK_LOCKED)	The SIM's network is locked.
     * 5	(TelephonyManager.SIM_STATE_READY)	Normal, SIM ready state.
     * 6	(TelephonyManager.SIM_STATE_NOT_READY)	The SIM card is not ready.
     * 7	(TelephonyManager.SIM_STATE_PERM_DISABLED)	The SIM card is permanently disabled.
     * 8	(TelephonyManager.SIM_STATE_CARD_IO_ERROR)	The SIM card is present but faulty.
     * 9	(TelephonyManager.SIM_STATE_CARD_RESTRICTED)	The SIM card is restricted.
     */
    public static int getSimCardStatus()
    {
        // Stays -1 only when the TelephonyManager call throws, which keeps it apart from every
        // SIM_STATE_* value.
        int simCardStatus = -1; // assume an error

        try
        {
            simCardStatus = ((TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        }
        catch (Exception simStateException)
        {
            Logger.get().e(LOG_TAG, "getSimCardStatus(): Exception", simStateException);
        }

        return simCardStatus;
    }

    public static int getSimCardStatus(int slotIndex)
    {
        int simCardStatus = -1; // assume an error

        try
        {
            // The per-slot getSimState overload needs API 26; older releases fall back to the
            // default SIM, whatever slot is asked for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                simCardStatus = ((TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimState(slotIndex);
            }
            else
            {
                simCardStatus = getSimCardStatus();
            }
        }
        catch (Exception simStateException)
        {
            Logger.get().e(LOG_TAG, String.format(Locale.US, "getSimCardStatus(): Exception, slot=%1$d", slotIndex), simStateException);
        }

        return simCardStatus;
    }

    /**
     * Check if there is a transport type of TRANSPORT_CELLULAR to determine if the model contains a cellular device.
     */
    public static void determineCellularCapability()
    {
        try
        {
            if (mForceCellularCapable)
            {
                Logger.get().v(LOG_TAG, "determineCellularCapability(): Forcing cellular-capable");
                mIsDeviceCellularCapable = true;
                return;
            }

            String isDeviceCellularCapableStr = getProperties().getProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE);

            if (StringUtils.hasContent(isDeviceCellularCapableStr))
            {
                /*
                 * Use isDeviceCellularCapable property in case automatic detection of cellular-capability is not correct.
                 */
                Logger.get().v(LOG_TAG, "determineCellularCapability(): Overriding " + KEY_IS_DEVICE_CELLULAR_CAPABLE + " to " + isDeviceCellularCapableStr);

                // Any text other than "true" (ignoring case) parses to false.
                mIsDeviceCellularCapable = Boolean.parseBoolean(isDeviceCellularCapableStr);
                return;
            }

            ConnectivityManager cm = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null)
            {
                Logger.get().d(LOG_TAG, "determineCellularCapability(): ConnectivityManager is null. Device will be treated as NOT cellular-capable.");
                mIsDeviceCellularCapable = false;
                return;
            }

            Network[] allNetworks = cm.getAllNetworks();

            for (Network network : allNetworks)
            {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                if ((networkCapabilities != null) && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    Logger.get().d(LOG_TAG, "determineCellularCapability(): Device is cellular-capable");
                    mIsDeviceCellularCapable = true;
                    return;
                }
            }

            // Covers devices whose cellular network is not up right now but which have a ready SIM
            // with service.
            int phoneCount = getActivePhoneCount();
            if (phoneCount >= 1)
            {
                // No cellular network was found, but there is an active phone with a ready SIM card.
                Logger.get().d(LOG_TAG, "determineCellularCapability(): Network not found but at least 1 phone was found. Device is cellular-capable");
                mIsDeviceCellularCapable = true;
                return;
            }

            Logger.get().d(LOG_TAG, "determineCellularCapability(): Device is NOT cellular-capable");

            mIsDeviceCellularCapable = false;
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "determineCellularCapability(): An exception occurred. Device will be treated as NOT cellular-capable:", ex);
            mIsDeviceCellularCapable = false;
        }
    }

    public static int getActivePhoneCount()
    {
        int phoneCount = 0;

        try
        {
            TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);

            // getActiveModemCount replaces getPhoneCount from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                phoneCount = tm.getActiveModemCount();
            }
            else
            {
                phoneCount = tm.getPhoneCount();
            }

            if (phoneCount > 0)
            {
                boolean hasSim = false;

                for (int i = 0; i < phoneCount; i++)
                {
                    if (DeviceUtils.getSimCardStatus(i) == TelephonyManager.SIM_STATE_READY)
                    {
                        hasSim = true;
                        break;
                    }
                }

                // Also check if device has service.
                if (hasSim)
                {
                    // An unknown network type is taken as no service, even when the SIM is ready.
                    if (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                    {
                        // Reuses phoneCount as the result, so the modem count is discarded at this
                        // point.
                        phoneCount = 0;
                    }
                    else
                    {
                        phoneCount = 1;
                    }
                }
                else
                {
                    phoneCount = 0;
                }
            }
        }
        catch (Exception ignored)
        {
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US, "getActivePhoneCount(): phoneCount=%1$d", phoneCount));

        return phoneCount;
    }

    public static void toggleDeviceCellularCapability()
    {
        Properties properties = getProperties();
        String propertyValue = properties.getProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE);

        if (StringUtils.hasContent(propertyValue))
        {
            boolean isDeviceCellularCapable = !Boolean.parseBoolean(propertyValue);
            properties.setProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE, Boolean.toString(isDeviceCellularCapable));
            setProperties(properties);
            Logger.get().d(LOG_TAG, String.format("toggleDeviceCellularCapability(): %1$s property manually toggled via Hidden Diagnostic to %2$b", KEY_IS_DEVICE_CELLULAR_CAPABLE, isDeviceCellularCapable));

            mIsDeviceCellularCapable = isDeviceCellularCapable;
        }
        else
        {
            Logger.get().d(LOG_TAG, String.format("toggleDeviceCellularCapability(): %1$s property doesn't exist.", KEY_IS_DEVICE_CELLULAR_CAPABLE));
        }
    }

    public static void createDeviceCapableProperty()
    {
        Properties properties = getProperties();
        String propertyValue = properties.getProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE);

        if (StringUtils.isEmpty(propertyValue))
        {
            properties.setProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE, Boolean.toString(mIsDeviceCellularCapable));
            setProperties(properties);
            Logger.get().d(LOG_TAG, String.format("createDeviceCapableProperty(): %1$s property created.", KEY_IS_DEVICE_CELLULAR_CAPABLE));
        }
        else
        {
            Logger.get().d(LOG_TAG, String.format("createDeviceCapableProperty(): %1$s property already exists.", KEY_IS_DEVICE_CELLULAR_CAPABLE));
        }
    }

    public static void deleteDeviceCapableProperty()
    {
        Properties properties = getProperties();
        String propertyValue = properties.getProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE);

        if (StringUtils.hasContent(propertyValue))
        {
            properties.remove(KEY_IS_DEVICE_CELLULAR_CAPABLE);
            setProperties(properties);
            Logger.get().d(LOG_TAG, String.format("deleteDeviceCapableProperty(): %1$s was deleted", KEY_IS_DEVICE_CELLULAR_CAPABLE));

            // Determine the default cellular capability
            DeviceUtils.determineCellularCapability();
        }
        else
        {
            Logger.get().d(LOG_TAG, String.format("deleteDeviceCapableProperty(): %1$s property doesn't exist", KEY_IS_DEVICE_CELLULAR_CAPABLE));
        }
    }

    public static boolean deviceCellularCapablePropertyExist()
    {
        Properties properties = getProperties();
        String propertyValue = properties.getProperty(KEY_IS_DEVICE_CELLULAR_CAPABLE);

        return StringUtils.hasContent(propertyValue);
    }

    private static final String DEFAULT_FILENAME = "device.properties";
    private static final String KEY_IS_DEVICE_CELLULAR_CAPABLE = "isDeviceCellularCapable";

    /**
     * Gets properties in config file on SD card
     *
     * @return device properties
     */
    private static Properties getProperties()
    {
        Properties props = new Properties();

        try
        {
            File dorderixFolder = PermissionUtils.getFolder("");
            File xrsFolder = new File(dorderixFolder, "Dorderix/XRS");
            File configFile = getConfigFile(xrsFolder.getAbsolutePath());
            if (configFile == null)
            {
                return props;
            }
            // From Android Q the file is read through StorageAccess by relative folder and name;
            // configFile serves only to check that the file exists.
            if(PermissionUtils.isAndroidQOrGreater())
            {
                StorageAccess storageAccess = new StorageAccess(mAppContext);
                ParcelFileDescriptor fileDescriptor = storageAccess.getReadFileDescriptor("Dorderix/XRS", DEFAULT_FILENAME, false);
                try (FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor()))
                {
                    props.load(inputStream);
                }
            }
            else
            {
                try (FileInputStream inputStream = new FileInputStream(configFile))
                {
                    props.load(inputStream);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "getProperties(): Exception: " + e);
        }

        return props;
    }

    /**
     * Sets properties in config file on SD card
     *
     * @param props properties
     */
    private static void setProperties(Properties props)
    {
        try
        {
            File dorderixFolder = PermissionUtils.getFolder("");
            File xrsFolder = new File(dorderixFolder, "Dorderix/XRS");
            File configFile = getConfigFile(xrsFolder.getAbsolutePath());
            if(configFile == null)
            {
                // The legacy path creates the file here when it does not exist yet.
                configFile = new File(xrsFolder, DEFAULT_FILENAME);
            }
            if(PermissionUtils.isAndroidQOrGreater())
            {
                StorageAccess storageAccess = new StorageAccess(mAppContext);
                ParcelFileDescriptor fileDescriptor = storageAccess.getWriteFileDescriptor("Dorderix/XRS", DEFAULT_FILENAME, false);
                try (OutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                    props.store(outputStream, null);
                }
            }
            else
            {
                try (OutputStream outputStream = new FileOutputStream(configFile))
                {
                    props.store(outputStream, null);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(LOG_TAG, "setProperties(): Exception: " + e);
        }
    }

    /**
     * Gets the configuration file on the SD card
     *
     * @param folderPath absolute path of the configuration file's parent directory
     * @return File object of config file. Will return null if the folder path is empty or the config file does not exist
     */
    private static File getConfigFile(String folderPath)
    {
        if (TextUtils.isEmpty(folderPath))
        {
            return null;
        }

        File configFile = new File(folderPath, DEFAULT_FILENAME);

        if (!configFile.exists())
        {
            return null;
        }

        return configFile;
    }

    /**
     * Sets the device to act like a cellular capable device regardless of the default behavior.
     *
     * @param forceCellularCapable - True to force this device to act like a cellular capable device.
     */
    public static void setForceCellularCapable(boolean forceCellularCapable)
    {
        mForceCellularCapable = forceCellularCapable;
        Logger.get().v(LOG_TAG, "setForceCellularCapable(): Setting forceCellularCapable to " + forceCellularCapable);
    }
}

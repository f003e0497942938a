/*
 * Keeps one process-wide record of a device's registration details, backed by a JSON map file in
 * shared storage plus a separate private preference store for single-sign-on values. getInstance
 * builds the object once; the constructor loads the JSON map and, when that yields null, copies
 * the legacy preference values into it, renames the old phone-number key and writes the file. Each
 * getter caches its value in a field and reads the map or preferences again while that field is
 * empty; each setter skips work when the value is unchanged and otherwise writes through at once,
 * so every map change saves the whole file. Consent and force-logout flags live in their own
 * preference files and are read fresh on each call.
 */
package com.pelrarel.ignition.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.Objects;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.file.JsonMapUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.lib.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Optional;

/**
 * Device Session.
 */
public class DeviceSession
{
    /**
     * LOG TAG
     */
    private static final String LOG_TAG = "DeviceSession";
    /**
     * Resolved once at class load from the folder PermissionUtils gives for an empty name, so the
     * absolute location is fixed for the process; removeSessionFile deletes this whole folder, not
     * just the file.
     */
    private static final String LOCAL_STORAGE = PermissionUtils.getFolder("") + File.separator + "Dorderix" + File.separator + "XRS";
    /**
     * Relative form of the same folder, passed to JsonMapUtils next to the absolute FILE_PATH on
     * every load and save.
     */
    private static final String LOCAL_STORAGE_PATH = "Dorderix" + File.separator + "XRS";
    private static final String HIDDEN_FILE =  "devsess.json";
    private static final String FILE_PATH = LOCAL_STORAGE + File.separator + HIDDEN_FILE;

    /**
     * Instance variable for an application context.
     */
    private final Context mApplicationContext;

    /**
     * Instance variable for singleton instance.
     */
    private static volatile DeviceSession mInstance;

    /**
     * Only set during migration, and set back to null right after the legacy values are copied and
     * cleared.
     */
    private SharedPreferences mLegacyPreferences;
    
    // device_customer : Company Name
    private static final String DEVICE_KEY_CUSTOMER = "device_customer";
    private static final String DEVICE_KEY_CELLULAR_CARRIER = "device_cellular_carrier";
    private static final String DEVICE_KEY_ID = "device_identifier";
    private static final String DEVICE_KEY_TYPE = "device_type";
    private static final String DEVICE_KEY_BLUETOOTH_ADDRESS = "device_bluetooth_address";
    private static final String DEVICE_KEY_OS_INFO = "device_operating_system_info";
    private static final String DEVICE_KEY_COMPANY_ID = "device_company_id";
    private static final String DEVICE_KEY_SECONDARY_COMPANY_ID = "device_secondary_company_id";
    private static final String DEVICE_KEY_ORGANIZATION_NAME = "device_organization_name";
    private static final String DEVICE_KEY_ORGANIZATION_ID = "device_organization_id";
    private static final String DEVICE_KEY_FORCE_LOGOUT = "device_force_logout";
    private static final String DEVICE_KEY_IVGA = "device_ivga";
    /**
     * Per-field caches: an empty value means not yet loaded, so the getter reads the backing store
     * again, and a value stored as empty is re-read on every call.
     */
    private String mCompanyName;
    private String mCellularCarrier;
    private String mDeviceType;
    private String mDeviceId;
    private String mBluetoothAddress;
    private String mOsInfo;
    private String mCompanyId;
    private String mSecondaryCompanyId;
    private String mOrganizationName;
    private String mOrganizationId;
    private boolean mIsIvga;
    private boolean mForceLogout;
    /**
     * Backing map mirrored to FILE_PATH; it can be null after a reload, in which case reads return
     * null or false and the first setAttrByKey creates a fresh map.
     */
    private HashMap<String, Object> mHashMap;
    private static final String DEVICE_KEY_TENANT_ID = "device_tenant_id";
    private static final String DEVICE_KEY_FEDERATED_URL = "device_federated_url";
    private static final String DEVICE_KEY_CLIENT_SECRET = "device_client_secret";
    private String mTenantId;
    private String mFederatedUrl;
    private String mClientSecret;
    /**
     * Tenant ID, federated URL and client secret are kept here rather than in the JSON map, so
     * removeSessionFile leaves them in place while clear() wipes them.
     */
    private final SharedPreferences mSsoPreferences;

    /**
     * Create an instance.
     */
    private DeviceSession()
    {
        // The Context must already be registered in the container before the first getInstance
        // call, since every load, save and preference lookup below depends on it.
        mApplicationContext = Container.getInstance().resolve(Context.class);
        // Try to load JSON version first
        mHashMap = JsonMapUtils.retrieveMapFromFile(FILE_PATH, LOCAL_STORAGE_PATH, mApplicationContext);

        // A null map is the signal to migrate: legacy values are copied, the old phone-number key
        // is renamed, the legacy store is emptied and the result is written as JSON. For example,
        // legacy {device_phone_number: 555} becomes {device_identifier: 555} in the file.
        if (mHashMap == null)
        {
            // Move the values from the legacy preference to the new JSON file.
            mLegacyPreferences = mApplicationContext.getSharedPreferences("DeviceInformation2", Context.MODE_PRIVATE);
            // getAll returns every legacy entry; the cast is unchecked, so values keep the types
            // they were stored with, such as Boolean for flags.
            mHashMap = Objects.uncheckedCast(mLegacyPreferences.getAll());
            // Migrate phone_number to device_identifier if present
            if (mHashMap.containsKey("device_phone_number")) {
                Object phoneValue = mHashMap.remove("device_phone_number");
                mHashMap.put(DEVICE_KEY_ID, phoneValue);
            }
            // Clearing after the copy means a later migration finds no legacy values to bring over
            // again.
            mLegacyPreferences.edit().clear().apply();  //removes old data from preference
            mLegacyPreferences = null;  //LEGACY preference no longer used
            save();
        }
        mSsoPreferences = mApplicationContext.getSharedPreferences("SsoDeviceSession", Context.MODE_PRIVATE);
    }

    /**
     * Gets an instance.
     *
     * @return Instance.
     */
    public static DeviceSession getInstance()
    {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads from both
        // constructing one.
        if (mInstance == null)
        {
            synchronized (DeviceSession.class)
            {
                if (mInstance == null)
                {
                    Log.d(LOG_TAG, "Instantiating DeviceSession class");
                    mInstance = new DeviceSession();
                }
            }
        }
        return mInstance;
    }

    /**
     * Replaces the in-memory map with whatever the file yields now, without the legacy migration;
     * cached getter fields are not reset, so already-loaded non-empty values keep being returned.
     */
    public void performMigrationForDeviceSessionFile() {
        Logger.get().d(LOG_TAG, "Trying to access devsess.json and migrate");

        mHashMap = JsonMapUtils.retrieveMapFromFile(FILE_PATH, LOCAL_STORAGE_PATH, mApplicationContext);
    }

    /**
     * Clears instance.
     */
    public void clear()
    {
        // Saving the emptied map overwrites the file rather than deleting it.
        if (mHashMap != null) {
            mHashMap.clear();
            save();
        }
        if (mLegacyPreferences != null) {
            mLegacyPreferences.edit().clear().apply();
            mLegacyPreferences = null;
        }
        mSsoPreferences.edit().clear().apply();
        // Dropping the singleton makes the next getInstance build a new object that reloads from
        // storage; callers still holding this instance keep its cached field values.
        mInstance = null;
    }

    /**
     * Gets company name.
     *
     * @return Company name.
     */
    public String getCompanyName()
    {
        // TextUtils.isEmpty treats null and zero-length alike, so the map is consulted until a
        // non-empty value is cached.
        if (TextUtils.isEmpty(mCompanyName))
        {
            mCompanyName = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_CUSTOMER));
        }

        return mCompanyName;
    }

    /**
     * Sets company name.
     *
     * @param companyName Company name.
     */
    public void setCompanyName(String companyName)
    {
        companyName = StringUtils.notNullStr(companyName);
        // Comparing through the getter first loads the stored value, so an unchanged name causes
        // no map write or file save.
        if (!getCompanyName().equals(companyName))
        {
            setAttrByKey(DEVICE_KEY_CUSTOMER, companyName);
            mCompanyName = companyName;
        }
    }

    /**
     * Gets Cellular Carrier.
     *
     * @return Cellular Carrier.
     */
    public String getCellularCarrier()
    {
        if( TextUtils.isEmpty( mCellularCarrier ) )
        {
            mCellularCarrier = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_CELLULAR_CARRIER));
        }

        return mCellularCarrier;
    }

    /**
     * Sets Cellular Carrier.
     *
     * @param cellularCarrier Cellular Carrier.
     */
    public void setCellularCarrier(String cellularCarrier)
    {
        cellularCarrier = StringUtils.notNullStr(cellularCarrier);
        if( !getCellularCarrier().equals(cellularCarrier) )
        {
            setAttrByKey(DEVICE_KEY_CELLULAR_CARRIER, cellularCarrier);
            mCellularCarrier = cellularCarrier;
        }
    }

    /**
     * Gets Device Type.
     *
     * @return Device Type.
     */
    public String getDeviceType()
    {
        if( TextUtils.isEmpty( mDeviceType ) )
        {
            mDeviceType = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_TYPE));
        }

        return mDeviceType;
    }

    /**
     * Sets Device Type.
     *
     * @param deviceType Device Type.
     */
    public void setDeviceType(String deviceType)
    {
        deviceType = StringUtils.notNullStr(deviceType);
        if( !getDeviceType().equals(deviceType) )
        {
            setAttrByKey(DEVICE_KEY_TYPE, deviceType);
            mDeviceType = deviceType;
        }
    }

    /**
     * Gets Device ID.
     *
     * @return Device ID.
     */
    public String getDeviceId()
    {
        if( TextUtils.isEmpty( mDeviceId ) )
        {
            mDeviceId = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_ID));
        }

        return mDeviceId;
    }

    /**
     * Sets Device ID.
     *
     * @param deviceId Device ID.
     */
    public void setDeviceId(String deviceId)
    {
        deviceId = StringUtils.notNullStr(deviceId);
        // Unlike the other map-backed setters this compares with the raw field instead of the
        // getter, so the first call on a fresh instance always writes, even when the stored
        // identifier is the same.
        if( mDeviceId == null || !mDeviceId.equals(deviceId) )
        {
            setAttrByKey(DEVICE_KEY_ID, deviceId);
            mDeviceId = deviceId;
        }
    }

    /**
     * Gets Bluetooth Address.
     *
     * @return Bluetooth Address.
     */
    public String getBluetoothAddress()
    {
        if( TextUtils.isEmpty( mBluetoothAddress ) )
        {
            mBluetoothAddress = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_BLUETOOTH_ADDRESS));
        }

        return mBluetoothAddress;
    }

    /**
     * Sets Bluetooth Address.
     *
     * @param bluetoothAddress Bluetooth Address.
     */
    public void setBluetoothAddress(String bluetoothAddress)
    {
        bluetoothAddress = StringUtils.notNullStr(bluetoothAddress);
        if( !getBluetoothAddress().equals(bluetoothAddress) )
        {
            setAttrByKey(DEVICE_KEY_BLUETOOTH_ADDRESS, bluetoothAddress);
            mBluetoothAddress = bluetoothAddress;
        }
    }

    /**
     * Gets Company ID.
     *
     * @return Company ID.
     */
    public String getCompanyId()
    {
        if( TextUtils.isEmpty( mCompanyId ) )
        {
            mCompanyId = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_COMPANY_ID));
        }

        return mCompanyId;
    }

    /**
     * Sets Company ID.
     *
     * @param companyId Company ID.
     */
    public void setCompanyId(String companyId)
    {
        // The comparison uses the normalized argument, but the argument as given is what gets
        // stored and cached; a null argument is written into the map as null, and the next getter
        // call re-reads the map because the cached field is null.
        if( !getCompanyId().equals( StringUtils.notNullStr(companyId) ) )
        {
            setAttrByKey(DEVICE_KEY_COMPANY_ID, companyId);
            mCompanyId = companyId;
        }
    }

    /**
     * Gets Secondary Company ID.
     *
     * @return Secondary Company ID.
     */
    public String getSecondaryCompanyId()
    {
        if( TextUtils.isEmpty( mSecondaryCompanyId ) )
        {
            mSecondaryCompanyId = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_SECONDARY_COMPANY_ID));
        }

        return mSecondaryCompanyId;
    }

    /**
     * Sets Secondary Company ID.
     *
     * @param secondaryCompanyId Secondary Company ID.
     */
    public void setSecondaryCompanyId(String secondaryCompanyId)
    {
        // Same pattern as setCompanyId: the normalized argument is compared while the raw one is
        // stored.
        if( !getSecondaryCompanyId().equals( StringUtils.notNullStr(secondaryCompanyId) ) )
        {
            setAttrByKey(DEVICE_KEY_SECONDARY_COMPANY_ID, secondaryCompanyId);
            mSecondaryCompanyId = secondaryCompanyId;
        }
    }

    /**
     * Gets Tenant ID.
     *
     * @return Tenant ID.
     */
    public String getTenantId()
    {
        if( TextUtils.isEmpty( mTenantId ) )
        {
            // Read from the SSO preference store with an empty default, so a missing key yields an
            // empty string rather than null.
            mTenantId = mSsoPreferences.getString(DEVICE_KEY_TENANT_ID, "");
        }

        return mTenantId;
    }

    /**
     * Sets Tenant ID.
     *
     * @param tenantId Tenant ID
     */
    public void setTenantId(String tenantId)
    {
        tenantId = StringUtils.notNullStr(tenantId);
        if( !getTenantId().equals(tenantId) )
        {
            // apply() writes to disk in the background while the cached field is updated at once,
            // so reads through this object see the new value immediately.
            mSsoPreferences.edit().putString(DEVICE_KEY_TENANT_ID, tenantId).apply();
            mTenantId = tenantId;
        }
    }

    public String getFederatedUrl() {
        if( TextUtils.isEmpty( mFederatedUrl ) )
        {
            mFederatedUrl = mSsoPreferences.getString(DEVICE_KEY_FEDERATED_URL, "");
        }

        return mFederatedUrl;
    }

    public void setFederatedUrl(String federatedUrl) {
        federatedUrl = StringUtils.notNullStr(federatedUrl);
        if( !getFederatedUrl().equals(federatedUrl) )
        {
            mSsoPreferences.edit().putString(DEVICE_KEY_FEDERATED_URL, federatedUrl).apply();
            mFederatedUrl = federatedUrl;
        }
    }

    public String getClientSecret() {
        if( StringUtils.isEmpty(mClientSecret) )
        {
            mClientSecret = mSsoPreferences.getString(DEVICE_KEY_CLIENT_SECRET, "");
        }

        return mClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        clientSecret = StringUtils.notNullStr(clientSecret);
        if( !getClientSecret().equals(clientSecret) )
        {
            mSsoPreferences.edit().putString(DEVICE_KEY_CLIENT_SECRET, clientSecret).apply();
            mClientSecret = clientSecret;
        }
    }

    /**
     * Gets OS Info.
     *
     * @return OS Info.
     */
    public String getOsInfo()
    {
        // The value comes from IgnitionGlobals.getPlatformName() rather than from the map, and is
        // recomputed whenever the cached field is empty.
        if( TextUtils.isEmpty( mOsInfo ))
        {
            mOsInfo = IgnitionGlobals.getPlatformName();
            if ( !TextUtils.isEmpty(mOsInfo)) {
                setOsInfo( mOsInfo );
            }
        }

        return mOsInfo;
    }

    /**
     * Sets OS Info.
     *
     * @param osInfo OS Info.
     */
    public void setOsInfo(String osInfo)
    {
        // Compares with the cached field directly; while that field is still null every call
        // writes, because equals against null is false.
        if( !StringUtils.notNullStr(osInfo).equals(mOsInfo) )
        {
            setAttrByKey(DEVICE_KEY_OS_INFO, osInfo);
            mOsInfo = osInfo;
        }
    }

    /**
     * Gets Organization Name.
     *
     * @return Organization Name.
     */
    public String getOrganizationName()
    {
        if( TextUtils.isEmpty( mOrganizationName ) )
        {
            mOrganizationName = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_ORGANIZATION_NAME));
        }

        return mOrganizationName;
    }

    /**
     * Sets Organization Name.
     *
     * @param organizationName Organization Name.
     */
    public void setOrganizationName(String organizationName)
    {
        // Same compare-normalized, store-raw pattern as setCompanyId.
        if( !getOrganizationName().equals(StringUtils.notNullStr(organizationName)) )
        {
            setAttrByKey(DEVICE_KEY_ORGANIZATION_NAME, organizationName);
            mOrganizationName = organizationName;
        }
    }

    /**
     * Gets Organization ID.
     *
     * @return Organization ID.
     */
    public String getOrganizationId()
    {
        if( TextUtils.isEmpty( mOrganizationId ) )
        {
            mOrganizationId = StringUtils.notNullStr(getAttrByKey(DEVICE_KEY_ORGANIZATION_ID));
        }

        return mOrganizationId;
    }

    /**
     * Sets Organization ID.
     *
     * @param organizationId Organization ID.
     */
    public void setOrganizationId(String organizationId)
    {
        // Same compare-normalized, store-raw pattern as setCompanyId.
        if( !getOrganizationId().equals(StringUtils.notNullStr(organizationId)) )
        {
            setAttrByKey(DEVICE_KEY_ORGANIZATION_ID, organizationId);
            mOrganizationId = organizationId;
        }
    }

    /**
     * Returns Cached Info Available.
     *
     * @return true when Bluetooth Address & Company Name is present from cached data; otherwise false.
     */
    public boolean isCachedInfoAvailable()
    {
        // The result depends only on those two stored values; both getters may fill their caches
        // from the map as a side effect.
        return StringUtils.hasContent(getBluetoothAddress()) && StringUtils.hasContent(getCompanyName());
    }

    public boolean isCachedSsoInfoAvailable()
    {
        // Only the tenant ID is checked; the federated URL and client secret play no part.
        return StringUtils.hasContent(getTenantId());
    }

    /**
     * Removes the device session folder.
     */
    public void removeSessionFile()
    {
        try
        {
            // The folder is deleted, and the consent flags reset, only when the JSON file itself
            // exists; any exception is logged at info level and swallowed.
            File localStorageFile = new File(FILE_PATH);
            if( localStorageFile.exists() )
            {
                Logger.get().i(LOG_TAG, "Device Session file removed.");
                // Deletes the whole storage folder, so any other files placed there go too. The
                // in-memory map and cached fields are untouched, so a later setter passes them to
                // save again.
                FileUtils.deleteDirectoryRecursive(new File(LOCAL_STORAGE));
                // Reset consent flags
                setPrivacyPolicyConsentConfirmed(false);
                setBackgroundLocationConsentConfirmed(false);
            }
        }
        catch (Exception ex)
        {
            Logger.get().i(LOG_TAG, "Remove Device Session file failed.");
        }
    }

    /**
     * Checks if the privacy policy consent is confirmed by the user.
     *
     * @return true if the user has confirmed the privacy policy consent; otherwise, false.
     */
    public boolean isPrivacyPolicyConsentConfirmed() {
        // Reads a flag kept in a separate preference file, defaulting to false when it was never
        // set; it is independent of the JSON map.
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
        return preferencesFiles.getBoolean("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.PRIVACY_POLICY_CONSENT_DONE", false);
    }

    /**
     * Set the privacy policy consent to be confirmed
     */
    public void setPrivacyPolicyConsentConfirmed(boolean isConsent) {
        // Shares its file and key with isPrivacyPolicyConsentConfirmed; apply() writes in the
        // background.
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("DvirApplication.INSPECTION_STATE_PREFERENCES_NAME", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesFiles.edit();
        editor.putBoolean("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.PRIVACY_POLICY_CONSENT_DONE", isConsent);
        editor.apply();
    }

    /**
     * Checks if the background location consent is confirmed by the user.
     *
     * @return true if the user has confirmed the background location consent; otherwise, false.
     */
    public boolean isBackgroundLocationConsentConfirmed() {
        // Same pattern as the privacy flag, but in its own preference file with its own key,
        // defaulting to false.
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("BackgroundPermissionConfiguration", Context.MODE_PRIVATE);
        return preferencesFiles.getBoolean("com.pelrarel.ignition.view.InitializeActivity.BACKGROUND_PERMISSION_CONSENT_DONE", false);
    }

    /**
     * Set the Background Location consent to be confirmed
     */
    public void setBackgroundLocationConsentConfirmed(boolean isConsent) {
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("BackgroundPermissionConfiguration", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesFiles.edit();
        editor.putBoolean("com.pelrarel.ignition.view.InitializeActivity.BACKGROUND_PERMISSION_CONSENT_DONE", isConsent);
        editor.apply();
    }

    /**
     * Repeats the constructor's load-and-migrate step on demand, replacing the in-memory map;
     * cached getter fields keep their values.
     */
    public void saveDeviceIdentifier() {
        // Try to load JSON version first
        mHashMap = JsonMapUtils.retrieveMapFromFile(FILE_PATH, LOCAL_STORAGE_PATH, mApplicationContext);

        if (mHashMap == null) {
            // migrate from Preferences to JSON file
            mLegacyPreferences = mApplicationContext.getSharedPreferences("DeviceInformation2", Context.MODE_PRIVATE);
            mHashMap = Objects.uncheckedCast(mLegacyPreferences.getAll());
            // Migrate phone_number to device_identifier if present
            if (mHashMap.containsKey("device_phone_number")) {
                Object phoneValue = mHashMap.remove("device_phone_number");
                mHashMap.put(DEVICE_KEY_ID, phoneValue);
            }
            mLegacyPreferences.edit().clear().apply();  //removes old data from preference
            mLegacyPreferences = null;  //LEGACY preference no longer used
            save();
        }
    }

    /**
     * This compares against the stored value read through isIvga(), so a write happens only when
     * the argument differs from what is stored.
     */
    public void setIsIvga(boolean isIvga) {
        if (isIvga() != isIvga) {
            setAttrByKey(DEVICE_KEY_IVGA, isIvga);
            mIsIvga = isIvga;
        }
    }

    /**
     * Not cached: every call reads the map again, and a missing key or a non-Boolean value comes
     * back as false.
     */
    public boolean isIvga() {
        mIsIvga = getBooleanAttrByKey(DEVICE_KEY_IVGA);

        return mIsIvga;
    }

    public void setForceLogout(boolean isForceLogout) {
        // Kept in its own preference file, not in the JSON map or the SSO store, so neither
        // clear() nor removeSessionFile resets it.
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("ForceLogoutPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesFiles.edit();
        editor.putBoolean("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.FORCE_LOGOUT", isForceLogout);
        editor.apply();
    }

    public boolean isForceLogout() {
        SharedPreferences preferencesFiles = mApplicationContext.getSharedPreferences("ForceLogoutPreference", Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been written, so it reads as forced until
        // setForceLogout has stored a value.
        return preferencesFiles.getBoolean("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.FORCE_LOGOUT", true);
    }

    public boolean isDeviceMigrationNeeded(HashMap<String, String> map, String deviceIdentifier) {
        // A missing company entry counts as no company change.
        String registeredInfoCompanyId = map.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID");
        // deviceIdentifier must not be null, since equals is called on it; the stored ID comes
        // from getDeviceId, which may load it from the map.
        boolean deviceChanged = !deviceIdentifier.equals(getDeviceId());
        // The company comparison ignores case: stored "ab12" and registered "AB12" count as
        // unchanged, while "AB13" makes this true.
        boolean companyChanged = Optional.ofNullable(registeredInfoCompanyId)
                .filter(newCompanyId -> !newCompanyId.equalsIgnoreCase(getCompanyId()))
                .isPresent();

        // Either change alone is enough; for example, the same device ID with a different company
        // ID returns true.
        if (!deviceChanged && !companyChanged) {
            Logger.get().d(LOG_TAG, "No migration needed - device and company match");
            return false;
        }
        
        Logger.get().d(LOG_TAG, "Migration needed - Device ID changed: " + deviceChanged + 
                ", Company changed: " + companyChanged);
        return true;
    }
    
    /**
     * Updates the complete device session from registration response.
     * Saves all available data from registration response.
     *
     * @param registrationData HashMap containing registration response data
     * @param newDeviceId New device ID from registration response
     */
    public void updateCompleteSessionFromRegistration(HashMap<String, String> registrationData, String newDeviceId) {
        // Each setter writes only when its value differs, and each map-backed one saves the file
        // on its own, so one update can rewrite the file several times while the SSO values go to
        // preferences.
        setDeviceId(newDeviceId);
        setCompanyName(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME"));
        setCompanyId(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID"));
        setSecondaryCompanyId(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_SECONDARY_COMPANY_ID"));
        setOrganizationName(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME"));
        setOrganizationId(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_ID"));
        setTenantId(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_TENANT_ID"));
        setFederatedUrl(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FEDERATED_URL"));
        setClientSecret(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_CLIENT_SECRET"));
        setBluetoothAddress(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_BLUETOOTH_ADDRESS"));
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
        // value stores false.
        setForceLogout(Boolean.parseBoolean(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FORCE_LOGOUT")));
        // Passed through setOsInfo, which compares with the cached field rather than the stored
        // value.
        setOsInfo(registrationData.get("com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_OS_INFO"));
        Logger.get().d(LOG_TAG, "updateCompleteSessionFromRegistration(): Complete session updated with new environment data");
    }

    /**
     * Saves the map to JSON file
     */
    private void save() {
        // Passes the whole current map each time, not just the changed key.
        JsonMapUtils.saveMapToFile(mHashMap, FILE_PATH, LOCAL_STORAGE_PATH, mApplicationContext);
    }

    /**
     * Gets attr by key.
     *
     * @param key The key in JSON to be returned.
     * @return A String according to the key input.
     */
    private String getAttrByKey(String key)
    {
        try
        {
            // Any failure yields null: a null map raises NullPointerException and a non-String
            // value a ClassCastException, both caught here.
            return (String) Objects.uncheckedCast(mHashMap.get(key));
        }
        catch (Exception e)
        {

        }
        return null;
    }

    private boolean getBooleanAttrByKey(String key)
    {
        try
        {
            // Unboxing a missing entry throws NullPointerException and a non-Boolean value throws
            // ClassCastException; both are caught and reported as false, so absence and a stored
            // false look the same.
            return (Boolean) Objects.uncheckedCast(mHashMap.get(key));
        }
        catch (Exception e)
        {

        }
        return false;
    }

    /**
     * Sets attr by key.
     *
     * @param key       the key to be set in JSON.
     * @param jsonEntry the value of the key in JSON.
     */
    private void setAttrByKey(String key, Object jsonEntry)
    {
        // The map can be null after a reload produced nothing; a fresh map then holds only this
        // key, and the save below writes just that.
        if (mHashMap == null)
        {
            mHashMap = new HashMap<>();
        }
        mHashMap.put(key, jsonEntry);
        // Saving on every put keeps the file in step with memory, at the cost of one full file
        // write per changed attribute.
        save();
    }
}

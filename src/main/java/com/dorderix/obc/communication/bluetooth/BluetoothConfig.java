/*
 * Holds the settings for the Bluetooth link to the OBC (serial number, custom AVL data, connect
 * retries, service-discovery threshold, continuous-mode flags) and reads or switches the local
 * Bluetooth adapter. On the emulator the adapter is never touched and a fixed address is returned.
 * On a device, asking for the address first tries to switch Bluetooth on, and every adapter call
 * is gated by hasBluetoothConnectPermission. Only the setters for the serial number, AVL data and
 * retry count filter their input; the other setters store values unchanged.
 */
package com.dorderix.obc.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.utility.BluetoothUtils;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;

import java.util.Arrays;

public class BluetoothConfig implements IBluetoothConfig
{
    private static final String LOG_TAG = BluetoothConfig.class.getSimpleName();
    // Fixed address used on the emulator
    private static final long EMULATOR_BT_ADDRESS = 0x020000000000L;
    /**
     * Stays "1" until setObcSerialNo receives a value that StringUtils.hasContent accepts.
     */
    private String mObcSerialNo = "1";
    private String mCustomAvlData = "";
    /**
     * Starts at 3 tries; setMaxConnectAttempts raises anything below 1 to 1.
     */
    private int mMaxConnectAttempts = 3;
    // Positive value sets the number of errors after which a new ACL connection will be preceded by
    // a service discovery. Negative value disables service discovery.
    private int mConnDiscoveryAfterErrors = -1;

    /**
     * Continuous mode starts off, while OBC support for it starts on; both are changed only
     * through their setters.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mContinuousMode = false;

    @SuppressWarnings("FieldCanBeLocal")
    private boolean mObcSupportsContinuousMode = true;

    @Override
    public long getBtAddress()
    {
        long btAddress;
        if (GenUtils.isEmulator()) {
            btAddress = EMULATOR_BT_ADDRESS;
        } else {
            // On a device the address comes from getBtAddressHexVersion, so this call can switch
            // Bluetooth on as a side effect.
            btAddress = BluetoothUtils.convertBtAddressToLong(getBtAddressHexVersion());
        }
        // Any zero or negative result from the conversion, including whatever it yields for the
        // empty string returned when the adapter is unavailable, becomes the single sentinel -1.
        return (btAddress <= 0) ? -1 : btAddress;
    }

    @Override
    public String getBtAddressHexVersion()
    {
        // Only this branch calls getBtAddress, and getBtAddress does not call back into this
        // method on the emulator, so the two methods never recurse.
        if (GenUtils.isEmulator()) {
            StringBuilder btAddress = new StringBuilder(Long.toHexString(this.getBtAddress()));
            int btAddressEndIndex = btAddress.length();
            // Long.toHexString drops leading zeros: 0x020000000000 gives "20000000000" (11
            // digits), so one '0' is prepended to reach 12 digits.
            if (btAddress.length() < 12) {
                char[] chars = new char[12 - btAddressEndIndex];
                Arrays.fill(chars, '0');
                btAddress.insert(0, chars);
            }
            // Colons are inserted from the right (indexes 10, 8, 6, 4, 2) so earlier indexes are
            // not shifted; "020000000000" becomes "02:00:00:00:00:00".
            for (int i = 10; i > 0; i -= 2) {
                btAddress.insert(i, ':');
            }
            return btAddress.toString();
        } else {
            // The adapter is switched on first so that isBluetoothEnabled can succeed.
            this.switchBluetooth(true);
            if (this.isBluetoothEnabled()) {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(btAdapter != null) {
                    if (hasBluetoothConnectPermission()) {
                        return btAdapter.getAddress();
                    } else {
                        Logger.get().w(LOG_TAG, "getBtAddressHexVersion(): Missing BLUETOOTH_CONNECT permission");
                    }
                }
            }
            // An empty string means the adapter is off or missing, or permission was lacking.
            return "";
        }
    }

    private boolean hasBluetoothConnectPermission()
    {
        // Before Android 12 (API S) BLUETOOTH_CONNECT is not a runtime permission, so it is
        // treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // The Context comes from the app's dependency container; without one, the permission is
        // reported as missing.
        Context context = Container.getInstance().resolve(Context.class);
        if (context == null) {
            Logger.get().w(LOG_TAG, "hasBluetoothConnectPermission(): Context unavailable");
            return false;
        }
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void switchBluetooth(boolean state)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null) {
            // Any exception from the adapter is logged and swallowed, so callers must check
            // isBluetoothEnabled to learn the outcome.
            try {
                if (!hasBluetoothConnectPermission()) {
                    Logger.get().w(LOG_TAG, "switchBluetooth(): Missing BLUETOOTH_CONNECT permission");
                    return;
                }
                // enable() or disable() is called only when the adapter's state differs from the
                // requested one.
                if (state) {
                    if (!btAdapter.isEnabled()) {
                        btAdapter.enable();
                    }
                } else {
                    if (btAdapter.isEnabled()) {
                        btAdapter.disable();
                    }
                }
            } catch(Exception e) {
                Logger.get().e(LOG_TAG, "switchBluetooth(): Exception: state: " + state, e);
            }
        }
    }

    @Override
    public boolean isBluetoothEnabled()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter != null) {
            if (!hasBluetoothConnectPermission()) {
                Logger.get().w(LOG_TAG, "isBluetoothEnabled(): Missing BLUETOOTH_CONNECT permission");
                return false;
            }
            return btAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public String getObcSerialNo()
    {
        return this.mObcSerialNo;
    }

    @Override
    public void setObcSerialNo(final String obcSerialNo)
    {
        // Null or blank input leaves the previous serial number in place; accepted input is
        // trimmed.
        if (StringUtils.hasContent(obcSerialNo)) {
            this.mObcSerialNo = obcSerialNo.trim();
        }
    }

    @Override
    public void setCustomAvlData(String customAvlData)
    {
        // Passed through StringUtils.notNullStr before storing, so the getter returns that result
        // and not the raw argument.
        mCustomAvlData = StringUtils.notNullStr(customAvlData);
    }

    @Override
    public String getCustomAvlData()
    {
        return mCustomAvlData;
    }

    @Override
    public int getMaxConnectAttempts()
    {
        return mMaxConnectAttempts;
    }

    /**
     * @param maxConnectAttempts The number of attempts should be at least one. 1 means
     *                           there will be no retries and one attempt.
     */
    @Override
    public void setMaxConnectAttempts(int maxConnectAttempts)
    {
        // Example: 0 or -5 becomes 1, which means a single attempt with no retry, and 4 is kept as
        // 4.
        mMaxConnectAttempts = maxConnectAttempts <= 0 ? 1 : maxConnectAttempts;
    }

    @Override
    public int getConnDiscoveryAfterErrors()
    {
        return mConnDiscoveryAfterErrors;
    }

    /**
     * Positive value sets the number of errors after which a new ACL connection will
     * be preceded by a service discovery. Negative value disables service discovery.
     */
    @Override
    public void setConnDiscoveryAfterErrors(int connDiscoveryAfterErrors)
    {
        // Stored without checks, including zero.
        mConnDiscoveryAfterErrors = connDiscoveryAfterErrors;
    }

    @Override
    public boolean isContinuousMode()
    {
        return mContinuousMode;
    }

    @Override
    public void setContinuousMode(boolean continuousMode)
    {
        mContinuousMode = continuousMode;
    }

    @Override
    public boolean isObcSupportsContinuousMode()
    {
        return mObcSupportsContinuousMode;
    }

    @Override
    public void setObcSupportsContinuousMode(boolean obcSupportsContinuousMode)
    {
        mObcSupportsContinuousMode = obcSupportsContinuousMode;
    }
}

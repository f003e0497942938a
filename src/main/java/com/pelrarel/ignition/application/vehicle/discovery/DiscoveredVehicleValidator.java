/*
 * Decides whether a device found by a Bluetooth scan is a vehicle the driver may pick, and builds
 * a DiscoveredVehicle if so; null means rejected. In mode 7 the scan name itself is parsed: its
 * prefix picks the device type, and its dash-separated parts give the vehicle name and a trailing
 * secondary company id, which must match the configured one. In every other mode the fleet is
 * searched by address first. If that finds no tractor available to the driver, the scan name is
 * tried as a numeric serial number. The fleet paths accept only black-box device types unless the
 * phone is cellular capable.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.obc.contract.type.IObc.TelematicsDeviceType;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.common.inspect.IFleet;
import com.pelrarel.ignition.common.inspect.Tractor;

import java.util.Locale;

public class DiscoveredVehicleValidator implements IDiscoveredVehicleValidator
{
    private static final String LOG_TAG;

    private static final String AMGC_NAME_DELIMITER = "-";
    private static final String AMGC_UNKNOWN_VEHICLE_NAME = "null";
    private static final int AMGC_MIN_NUMBER_OF_NAME_PARTS = 4;
    private static final int VEHICLE_ID_INDEX = 2;
    /**
     * Digit count of Long.MAX_VALUE, which is 19. Longer scan names are never tried as serial
     * numbers.
     */
    private static final int MAX_SERIAL_NUMBER_LENGTH;

    /**
     * Only the value 7 selects scan-name parsing; any other value selects the fleet lookup.
     */
    private final int mMode;
    /**
     * Blocks only the address-matched path; the serial-number fallback ignores it.
     */
    private final boolean mIsDemo;
    private final String mSecondaryCompanyId;
    private final IFleet mFleet;

    /**
     * When false, only black-box device types are accepted on the fleet paths.
     */
    private final boolean mIsDeviceCellularCapable;

    static
    {
        LOG_TAG = DiscoveredVehicleValidator.class.getSimpleName();
        MAX_SERIAL_NUMBER_LENGTH = String.valueOf(Long.MAX_VALUE).length();
    }

    public DiscoveredVehicleValidator(int mode, String secondaryCompanyId, boolean isDemo, boolean isDeviceCellularCapable)
    {
        mMode = mode;
        mIsDemo = isDemo;
        mSecondaryCompanyId = secondaryCompanyId;
        // The fleet is resolved from the container once, at construction.
        mFleet = Container.getInstance().resolve(IFleet.class);
        mIsDeviceCellularCapable = isDeviceCellularCapable;
    }

    @Override
    public IDiscoveredVehicle getVehicleForDiscoveredDevice(String friendlyName, String address)
    {
        Logger.get().v(LOG_TAG, "getVehicleForDiscoveredDevice(): Validating discovered device");

        if (mMode == 7)
        {
            Logger.get().v(LOG_TAG, String.format("getVehicleForDiscoveredDevice(): evaluating Bluetooth address: %1$s, scan name: %2$s", address, friendlyName));

            if (friendlyName != null && isFriendlyNameParsable(friendlyName))
            {
                String secondaryId = parseSecondaryCompanyId(friendlyName);
                // The id is empty when the name has fewer than four parts, so such names match
                // only an empty configured id. The vehicle name can still come back empty and the
                // vehicle is created anyway.
                if (secondaryId.contentEquals(mSecondaryCompanyId))
                {
                    String name = parseVehicleName(friendlyName);
                    TelematicsDeviceType deviceType = parseDeviceType(friendlyName);
                    return createDiscoveredVehicle(friendlyName, name, address, deviceType);
                }
            }
        }
        else
        {
            Logger.get().v(LOG_TAG, String.format("getVehicleForDiscoveredDevice(): evaluating Bluetooth address: %1$s, scan name: %2$s", address, friendlyName));

            Tractor tractor = mFleet.getTractorByAddress(address);

            if (tractor != null && tractor.isAvailableToDriver())
            {
                String tractorName = tractor.getFullName();

                ILog logger = Logger.get();
                String logMessage = String.format(
                        Locale.US,
                        "getVehicleForDiscoveredDevice(): tractorName length: %1$d, tractorName: %2$s, serialNumber: %3$d",
                        tractorName.length(),
                        tractorName,
                        mFleet.getSerialNumber(address));
                logger.v(LOG_TAG, logMessage);

                // Demo mode and an empty tractor name both end in null here, with no fallback to
                // the serial-number path.
                if (StringUtils.hasContent(tractorName) && !mIsDemo)
                {
                    TelematicsDeviceType deviceType = tractor.getTelematicsDeviceType();
                    if (mIsDeviceCellularCapable ||
                        TelematicsDeviceType.isBlackBox(deviceType))
                    {
                        return createDiscoveredVehicle(friendlyName, tractorName, address, deviceType);
                    }
                }
            }
            else if (StringUtils.hasContent(friendlyName) && StringUtils.hasNumericDigits(friendlyName) &&
                     friendlyName.length() <= MAX_SERIAL_NUMBER_LENGTH)
            {
                try
                {
                    //the scan name could be the vehicle's serial number
                    long serialNumber = Long.parseLong(friendlyName);
                    tractor = mFleet.getTractor(serialNumber);
                    if (tractor != null && tractor.isAvailableToDriver())
                    {
                        String tractorName = tractor.getFullName();
                        // An unnamed tractor is shown under its scan name, which here is the
                        // serial number.
                        if (!StringUtils.hasContent(tractorName))
                        {
                            tractorName = friendlyName;
                        }
                        TelematicsDeviceType deviceType = tractor.getTelematicsDeviceType();
                        if (mIsDeviceCellularCapable ||
                            TelematicsDeviceType.isBlackBox(deviceType))
                        {
                            return createDiscoveredVehicle(friendlyName, tractorName, address, deviceType);
                        }
                    }
                }
                catch (NumberFormatException ex)
                {
                    Logger.get().w(LOG_TAG,
                                             String.format("getVehicleForDiscoveredDevice(): scan name is not a valid serial number, Bluetooth address: %1$s, scan name: %2$s",
                                                           address, friendlyName), ex);
                }
            }
        }

        return null;
    }

    /**
     * These prefixes are the only ones accepted in mode 7. Any other name is rejected before
     * parsing.
     */
    private boolean isFriendlyNameParsable(String friendlyName)
    {
        return (StringUtils.hasContent(friendlyName) &&
                (friendlyName.startsWith("OTABB") || friendlyName.startsWith("AMGC") ||
                 friendlyName.startsWith("IVGB") || friendlyName.startsWith("SR4") ||
                 friendlyName.startsWith("SR5") || friendlyName.startsWith("Reserved")));
    }

    /**
     * The last dash-separated part is taken, provided there are at least four. For example,
     * "SR5-a-b-C" gives "C". Trailing empty parts are dropped by String.split, so "AMGC-a-b-" has
     * three parts and gives "".
     */
    private String parseSecondaryCompanyId(String friendlyName)
    {
        String secondaryId = "";
        if (isFriendlyNameParsable(friendlyName))
        {
            String[] friendlyNameParts = friendlyName.split(AMGC_NAME_DELIMITER);
            if (friendlyNameParts.length >= AMGC_MIN_NUMBER_OF_NAME_PARTS)
            {
                secondaryId = friendlyNameParts[friendlyNameParts.length - 1];
            }
        }

        return secondaryId;
    }

    /**
     * With more than four parts, the parts from index 2 up to the second-to-last are joined with
     * dashes: "IVGB-1-TRUCK-7-XYZ" gives "TRUCK-7". With exactly four parts, part 2 is used unless
     * it is the literal "null". Fewer parts give "".
     */
    private String parseVehicleName(String friendlyName)
    {
        String vehicleName = "";
        if (isFriendlyNameParsable(friendlyName))
        {
            String[] friendlyNameParts = friendlyName.split(AMGC_NAME_DELIMITER);
            if (friendlyNameParts.length > AMGC_MIN_NUMBER_OF_NAME_PARTS)
            {
                StringBuilder builder = new StringBuilder();
                for (int i = VEHICLE_ID_INDEX; i < friendlyNameParts.length - 1; i++)
                {
                    if (i != VEHICLE_ID_INDEX)
                    {
                        builder.append(AMGC_NAME_DELIMITER);
                    }
                    builder.append(friendlyNameParts[i]);
                }
                vehicleName = builder.toString();
            }
            else if (friendlyNameParts.length == AMGC_MIN_NUMBER_OF_NAME_PARTS &&
                     !friendlyNameParts[VEHICLE_ID_INDEX].equals(AMGC_UNKNOWN_VEHICLE_NAME))
            {
                vehicleName = friendlyNameParts[VEHICLE_ID_INDEX];
            }
        }

        return vehicleName;
    }

    /**
     * OTABB and AMGC both map to AMGC, and Reserved maps to SR5. Any other prefix leaves Unknown.
     */
    private TelematicsDeviceType parseDeviceType(String friendlyName)
    {
        TelematicsDeviceType deviceType = TelematicsDeviceType.Unknown;

        if (friendlyName.startsWith("OTABB") || friendlyName.startsWith("AMGC"))
        {
            deviceType = TelematicsDeviceType.AMGC;
        }
        else if (friendlyName.startsWith("IVGB"))
        {
            deviceType = TelematicsDeviceType.IVGB;
        }
        else if (friendlyName.startsWith("SR4"))
        {
            deviceType = TelematicsDeviceType.SR4;
        }
        else if (friendlyName.startsWith("SR5") || friendlyName.startsWith("Reserved"))
        {
            deviceType = TelematicsDeviceType.SR5;
        }

        return deviceType;
    }

    /**
     * Returns null unless both the scan name and the address have content. An address-matched
     * tractor whose device broadcast no name is therefore dropped.
     */
    private IDiscoveredVehicle createDiscoveredVehicle(String friendlyName, String name, String address, TelematicsDeviceType deviceType)
    {
        IDiscoveredVehicle discoveredVehicle = null;

        if (StringUtils.hasContent(friendlyName) && StringUtils.hasContent(address))
        {
            String logMessage = String.format(
                    "createDiscoveredVehicle(): friendly name: %1$s, name: %2$s, address: %3$s, deviceType: %4$s",
                    friendlyName,
                    name,
                    address,
                    deviceType);
            Logger.get().v(LOG_TAG, logMessage);

            discoveredVehicle = new DiscoveredVehicle(friendlyName, name, address, deviceType);
        }

        return discoveredVehicle;
    }
}

package com.pelrarel.ignition.http.response;

import static org.junit.Assert.assertEquals;

import com.pelrarel.ignition.http.collector.DeviceTypeHandle;
import com.pelrarel.ignition.http.collector.DeviceTypes;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * A device registration check reply of an unregistered device (status 3) carries the device types
 * the driver picks from; written out and read back, it still holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationCheckResponseTest
{
    @Test
    public void deviceTypesOfAnUnregisteredDeviceAreWrittenOut()
    {
        ProgramStart.container();
        DeviceTypeHandle tablet = new DeviceTypeHandle();
        tablet.setTypeId(3L);
        tablet.setTypeName("Tablet");
        DeviceTypes deviceTypes = new DeviceTypes();
        deviceTypes.setDeviceTypeList(Collections.singletonList(tablet));
        PhoneRegistrationCheckResponse response = new PhoneRegistrationCheckResponse();
        response.setResponseStatus(HttpResponse.STATUS_DEVICE_NOT_REGISTERED);
        response.setDeviceTypes(deviceTypes);

        PhoneRegistrationCheckResponse readBack = new PhoneRegistrationCheckResponse();
        readBack.fromBytes(response.toBytes());

        assertEquals("[3=Tablet]", readBack.getDeviceTypes().toString());
    }
}

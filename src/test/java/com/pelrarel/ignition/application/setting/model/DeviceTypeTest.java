package com.pelrarel.ignition.application.setting.model;

import static org.junit.Assert.assertEquals;

import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device types that the host's registration check names fill the device setup screen's
 * picker, whose first entry is the select entry it hides.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTypeTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void theSelectEntryStaysFirstAboveATypeWhoseNameSortsBeforeIt() throws Exception
    {
        ProgramStart.initialized();
        DeviceType.addDeviceTypeModels(new ArrayList<DeviceType>(Arrays.asList(new DeviceType(2, "Tablet"), new DeviceType(1, "Android phone"))));

        List<DeviceType> models = DeviceType.getDeviceTypeModels();
        assertEquals(-1, models.get(0).getID());
        assertEquals("Android phone", models.get(1).getName());
        assertEquals("Tablet", models.get(2).getName());
    }
}

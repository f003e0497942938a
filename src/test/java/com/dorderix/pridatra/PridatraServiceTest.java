package com.dorderix.pridatra;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.pridatra.contract.PridatraParameters;
import com.pridatra.AbstractDriveManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Partner drive service (job 38): the start intent the program sends brings up the drive manager
 * on the partner SDK for the given driver and vehicle; destroying the service stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class PridatraServiceTest
{
    @Test
    public void startIntentStartsDrivingAndDestroyStopsIt() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        while (!Container.getInstance().canResolve(Context.class))
        {
            Thread.sleep(50);
        }
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PridatraParameters parameters = new PridatraParameters().setResellerId("R1").setFleetId("F1").setDriverId("D1")
                .setVehicleId("V1").setUserId("U1").setUserToken("T1");
        Intent start = PridatraService.createStartIntent(application, parameters);

        ServiceController<PridatraService> service = Robolectric.buildService(PridatraService.class, start).create().startCommand(0, 1);

        assertTrue(PridatraService.isRunning());
        AbstractDriveManager driveManager = AbstractDriveManager.getInstance();
        assertNotNull(driveManager);
        assertEquals("true", driveManager.getProperty("started"));

        service.destroy();

        assertFalse(PridatraService.isRunning());
        assertEquals("false", driveManager.getProperty("started"));
    }
}

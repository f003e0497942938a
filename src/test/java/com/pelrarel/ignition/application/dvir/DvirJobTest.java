package com.pelrarel.ignition.application.dvir;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.dvir.view.form.InspectionPreviousReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 19: inspections. The driver opens the inspections from the DVIR application's menu and picks
 * the pre-trip inspection; the inspection has the driver select the truck to inspect among those
 * found around, connects to it and associates it, and shows the truck's previous inspection for
 * review.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class DvirJobTest
{
    @Test
    public void thePreTripInspectionConnectsTheSelectedTruckAndShowsItsPreviousInspection() throws Exception
    {
        final List<String> opened = new ArrayList<>();
        DvirJobSupport.inspect("dvir19", host -> { }, () -> opened.contains(InspectionPreviousReviewActivity.class.getSimpleName()), screen -> opened.add(screen.getClass().getSimpleName()));
    }

}

package com.pelrarel.ignition.application.trip;

import android.app.Activity;
import android.content.Intent;

import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchScreensTest
{
    private void start(Class<? extends Activity> cls) {
        try {
            Robolectric.buildActivity(cls, new Intent()).setup();
            System.out.println("SCRATCH OK " + cls.getSimpleName());
        } catch (Throwable t) {
            System.out.println("SCRATCH FAIL " + cls.getSimpleName() + " : " + t);
            Throwable c = t; int n = 0;
            while (c != null && n < 4) { for (StackTraceElement e : c.getStackTrace()) { if (e.getClassName().startsWith("com.")) { System.out.println("SCRATCH   at " + e); } } c = c.getCause(); n++; }
        }
    }

    @Test
    public void screens() throws Exception
    {
        ProgramStart.initialized();
        SettingModule settings = Config.getInstance().getSettingModule();
        settings.setIsTripAppEnabled(true);
        settings.setEnableSmartFormApp(true);
        ApplicationManager.getInstance().enableApp(69649);
        ApplicationManager.getInstance().enableApp(65537);
        LoginApplication login = LoginApplication.getInstance();
        login.driverLogin(new Driver("drv1", "Driver One", "secret", true), login.getSessionGeneration(true));
        start(com.pelrarel.ignition.application.dvir.view.DvirActivity.class);
        start(com.pelrarel.ignition.application.dvir.view.InspectionActivity.class);
        start(com.pelrarel.ignition.application.dvir.view.InspectionTrailerSelectorActivity.class);
        start(com.pelrarel.ignition.application.dvir.view.SelectRepairActivity.class);
        start(com.pelrarel.ignition.application.dvir.view.CertifyRepairActivity.class);
        start(com.pelrarel.ignition.application.vehicle.view.VehicleActivity.class);
        start(com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity.class);
        start(com.pelrarel.ignition.application.trip.view.TripApplicationActivity.class);
        start(com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.class);
        start(com.pelrarel.ignition.application.trip.view.EnterRouteIdActivity.class);
        start(com.pelrarel.ignition.application.trip.view.TripDelayActivity.class);
        start(com.pelrarel.ignition.application.schedule.view.ScheduleSelectActivity.class);
    }
}

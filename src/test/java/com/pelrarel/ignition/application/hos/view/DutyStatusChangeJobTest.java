package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The driver picks Change Duty Status on the HOS menu, taps On Duty on the HOS screen and
 * enters the location that the program asks for; the new duty status, with the location, is in
 * the driver log and the driver's session. Then the driver adds a remark from the HOS menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DutyStatusChangeJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverGoesOnDutyFromTheHosMenu() throws Exception
    {
        HosTestSupport.startWithDriver("hos7", "");
        HosTestSupport.awaitHosResults();
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        assertEquals(DutyStatus.OFFDUTY, log.getCurrentDutyStatus());

        assertTrue(HosTestSupport.goOnDuty("Depot 4"));
        IDutyStatusDriverLogEntry entry = log.getCurrentDutyStatusDriverLogEntry();
        assertEquals("Depot 4", entry.getManualLocation());
        assertEquals(DutyStatus.ONDUTY, LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus());

        // the driver adds the host's remark Fuel (2) from the HOS menu and confirms it
        HosTestSupport.openHosMenu();
        assertTrue(ProgramStart.followScreens(() -> log.getLastDriverLogEntry(45) != null, screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 4);
            }
            else if (screen instanceof HOSRemarkActivity)
            {
                HosTestSupport.pick(screen, 2);
                ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn_ok).performClick();
            }
        }, 10000L));
        IRemarkDriverLogEntry remark = (IRemarkDriverLogEntry) log.getLastDriverLogEntry(45);
        assertEquals("Fuel", remark.getText());
        assertEquals(2, remark.getRemarkSubType());
    }
}

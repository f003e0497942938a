package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.ui.logdayscalc.HosCalculationChangeResultActivity;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The driver, allowed to override sleeper berth pairing, picks Will Pair on the HOS menu and
 * cancels; then picks it again, turns it on and confirms, and accepts the recalculated changes;
 * they are in the driver log and the setting is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class WillPairJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverTurnsOnWillPairAndAcceptsTheChanges() throws Exception
    {
        HosTestSupport.startWithDriver("hos17", "");
        HosTestSupport.awaitHosResults();
        Driver driver = LoginApplication.getInstance().getDriver();
        driver.setAllowSBPairOverride(true);
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        IHos hos = ProgramStart.container().resolve(IHos.class);
        // an invalid deferral remark (10) that the calculation does not give, so it is to be deleted
        ProgramStart.container().resolve(IDriverLogUtils.class).createRemarkDriverLogEntryTypeDetail(log,
                DTDateTime.now().getDateOffsetBySeconds(-60L), 10, 110, "");
        assertEquals(1, hos.hosCalculateForLogPeriod(DTDateTime.now(), log, 0).getRemarksToDelete().size());

        HosTestSupport.openHosMenu();
        // the driver opens Will Pair and cancels; the screen's view model's thread ends with it
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof HOSOptionsActivity && Thread.getAllStackTraces()
                .keySet().stream().noneMatch(thread -> thread.getName().equals("WillPairViewModel")), screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 17);
            }
            else if (screen instanceof WillPairActivity)
            {
                screen.findViewById(R.id.cancel_button).performClick();
            }
        }, 20000L));

        HosTestSupport.pick(ProgramStart.topScreen(), 17);
        assertTrue(ProgramStart.followScreens(HosTestSupport.asTimePasses(driver::getSBWillPair), screen -> {
            if (screen instanceof WillPairActivity)
            {
                ((CheckBox) screen.findViewById(R.id.change_willpair_checkbox)).setChecked(true);
                screen.findViewById(R.id.confirm_button).performClick();
            }
            else if (screen instanceof HosCalculationChangeResultActivity)
            {
                screen.findViewById(R.id.lhos_calculation_change_result_continue_button).performClick();
            }
        }, 20000L));
        assertTrue(hos.hosCalculateForLogPeriod(DTDateTime.now(), log, 0).getRemarksToDelete().isEmpty());
    }
}

package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.login.view.ActiveDriverAuthenticationActivity;
import com.pelrarel.ignition.application.login.view.LoginActivity;
import com.pelrarel.ignition.application.login.view.LogoutConfirmActivity;
import com.pelrarel.ignition.application.login.worker.OfflineCheckTask;
import com.pelrarel.ignition.application.login.worker.ValidateDriverTask;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Login from the program's start: the login screen that the application manager's
 * start opens takes the driver's ID and password, the host stand-in validates them and the
 * synchronization loads what the host keeps for the company before the dashboard opens; from the
 * dashboard's menu a co-driver logs in the same way and the drivers change seats, and the driver
 * logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest
{
    private final List<String> mSeen = new ArrayList<>();

    @After
    public void tearDown()
    {
        ProgramStart.stop();
        ProgramStart.unlinkVehicle();
    }

    /** The driver's answers on each screen, with the screens seen kept for the failure messages. */
    private ProgramStart.ScreenUser user(String driverId, String password)
    {
        ProgramStart.ScreenUser driver = ProgramStart.driver(driverId, password);
        return screen -> {
            mSeen.add(screen.getClass().getSimpleName());
            if (screen instanceof LogoutConfirmActivity)
            {
                screen.findViewById(R.id.btn_yes).performClick();
            }
            else if (screen instanceof ActiveDriverAuthenticationActivity)
            {
                // the driver now using the device enters the password (both drivers here have the same one)
                ((EditText) screen.findViewById(R.id.driver_authentication_password_field)).setText(password);
                screen.findViewById(R.id.btn_ok).performClick();
            }
            driver.use(screen);
        };
    }

    /** Picks the item of the dashboard's menu (its drawer) with the id given. */
    private static void menu(Activity dashboard, int itemId)
    {
        ListView drawer = dashboard.findViewById(R.id.dashboard_activity_left_drawer);
        int position = ProgramStart.drawerRow(drawer, itemId);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, itemId);
    }

    @Test
    public void aDriverLogsInThroughTheHostAndTheSynchronizationLoadsTheCompanyConfiguration() throws Exception
    {
        ProgramStart.logIn("D100", "pass100");

        LoginApplication login = LoginApplication.getInstance();
        assertTrue(login.isLogin());
        assertEquals("D100", login.getDriverId());
        // what the host answered for the driver and the company (stubs/hoststandin/company.txt)
        assertEquals("C100", login.getOrgId());
        assertEquals(IHosRule.US_8_70_RULE_ID, login.getDriver().getDefaultHosUsRule());
        Config config = Config.getInstance();
        assertEquals(2, config.getHosRules().getRuleCount());
        assertEquals("US 8 Day", config.getHosRules().getRule(IHosRule.US_8_70_RULE_ID).getRuleName());
        assertTrue(config.getHosModule("D100").isAllowCoDriver());
        assertEquals("1414", config.getLoginModule().getExitCode());
        assertTrue(config.getDvirModule().isActive());
        assertEquals("TRUCK01", Fleet.getInstance().getTractorByAddress("00:11:22:33:44:01").getName());

        List<String> asked = ProgramStart.host().getRequestLog();
        for (int type : new int[] { 105, 101, 109, 106, 208, 111, 134, 108, 133 })
        {
            assertTrue("request " + type + " in " + asked, asked.contains("/mg/request " + type + " D100")
                    || asked.contains("/mg/request " + type + " "));
        }
    }

    @Test
    public void theCompanysRuleWrittenOutReadsBackAsTheSameRule() throws Exception
    {
        ProgramStart.logIn("D200", "pass200");

        // the rule's module line, read back as the synchronization reads the host's
        ModHOSRules readBack = new ModHOSRules();
        readBack.initialize(Config.getInstance().getHosRules().getRule(IHosRule.US_8_70_RULE_ID).toString());
        assertTrue(readBack.checkRuleExists(IHosRule.US_8_70_RULE_ID));
    }

    @Test
    public void aCoDriverLogsInFromTheMenuAndTheDriversChangeSeats() throws Exception
    {
        DashboardActivity dashboard = ProgramStart.logIn("D401", "pass401");
        LoginApplication login = LoginApplication.getInstance();

        menu(dashboard, 2);     // co-driver login
        boolean coLogin = ProgramStart.followScreens(
                () -> login.isCoLogin() && ProgramStart.topScreen() instanceof DashboardActivity, user("C401", "pass401"), 60000L);
        assertTrue(mSeen + " top " + ProgramStart.topScreen(), coLogin);
        assertTrue("the co-driver confirmed the change of the driver at the device " + mSeen, mSeen.contains("ActiveDriverAuthenticationActivity"));
        assertEquals("C401", login.getCoDriverId());
        // the host validated the co-driver (105) and the co-driver's log came down (108)
        List<String> asked = ProgramStart.host().getRequestLog();
        assertTrue(asked.toString(), asked.contains("/mg/request 105 C401") && asked.contains("/mg/request 108 C401"));

        menu(ProgramStart.topScreen(), 5);     // change driver
        boolean changed = ProgramStart.followScreens(
                () -> "C401".equals(login.getDriverId()) && ProgramStart.topScreen() instanceof DashboardActivity,
                user("C401", "pass401"), 30000L);
        assertTrue(mSeen + " top " + ProgramStart.topScreen(), changed);
        assertEquals("D401", login.getCoDriverId());
        assertTrue(login.getDriver().isPrimaryDriver());
        assertFalse(login.getCoDriver().isPrimaryDriver());
        assertSame("the new driver is the one at the device", login.getDriverSession(), login.getActiveDriverSession());
    }

    @Test
    public void theDriverLogsOutFromTheMenu() throws Exception
    {
        DashboardActivity dashboard = ProgramStart.logIn("D501", "pass501");
        LoginApplication login = LoginApplication.getInstance();

        menu(dashboard, 3);     // logout
        boolean loggedOut = ProgramStart.followScreens(() -> !login.isLogin(), user("D501", "pass501"), 60000L);
        assertTrue(mSeen + " top " + ProgramStart.topScreen(), loggedOut);
        // the program goes back to its start: the login screen for the next driver
        boolean loginScreen = ProgramStart.followScreensTo(LoginActivity.class, screen -> mSeen.add(screen.getClass().getSimpleName()), 30000L) != null;
        assertTrue(mSeen + " top " + ProgramStart.topScreen(), loginScreen);
        assertTrue(mSeen.toString(), mSeen.contains("LogoutProcessActivity"));
    }

    /**
     * In the connected (ELD) truck the logout asks the driver to certify the previous days once,
     * then ends.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = ShadowObcBluetoothDevice.class)
    public void theDriverInTheTruckCertifiesOnceAndLogsOut() throws Exception
    {
        GenUtils.setIsEmulator(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("02:00:00:00:05:05");
        ShadowObcBluetoothDevice.attach("00:11:22:33:44:01", new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass"));
        HosTestSupport.startWithDriver("D502", "");
        HosTestSupport.awaitHosResults();
        assertTrue(HosTestSupport.connectTruck("00:11:22:33:44:01", "1001", "TRUCK01", () -> VehicleApplication.getLinkedObc().isAssociatedToDriver()));
        LoginApplication login = LoginApplication.getInstance();

        menu(HosTestSupport.toDashboard(), 3);     // logout
        // the OBC is stopped on the way out; the check waits, up to two minutes, for the device's
        // last events while its clock runs on
        boolean loggedOut = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> !login.isLogin()), user("D502", "passD502"), 200000L);
        assertTrue(mSeen + " top " + ProgramStart.topScreen(), loggedOut);
        ProgramStart.followScreensTo(LoginActivity.class, screen -> mSeen.add(screen.getClass().getSimpleName()), 30000L);
        assertEquals(ProgramStart.openings().toString(), Arrays.asList("LogoutConfirmActivity>CertifyPreviousDayLogsActivity"),
                ProgramStart.openings().stream().filter(opening -> opening.startsWith("LogoutConfirmActivity>")).collect(Collectors.toList()));
    }

    /**
     * A co-driver who logged in offline is validated with the host once it is reachable: the
     * offline check queues one validation, not one more on each of its cycles before it has run.
     */
    @Test
    public void theOfflineCoDriverIsValidatedOnceTheHostIsReachable() throws Exception
    {
        DashboardActivity dashboard = ProgramStart.logIn("D403", "pass403");
        LoginApplication login = LoginApplication.getInstance();
        menu(dashboard, 2);     // co-driver login
        assertTrue(mSeen.toString(), ProgramStart.followScreens(
                () -> login.isCoLogin() && ProgramStart.topScreen() instanceof DashboardActivity, user("C403", "pass403"), 60000L));

        IgnitionSession.getInstance().setOffline(true, false);
        OfflineCheckTask check = new OfflineCheckTask();
        check.execute();
        check.execute();
        assertEquals(1, PeriodicTaskManager.getInstance().getTaskList().stream().filter(task -> task instanceof ValidateDriverTask).count());
    }

    /** The driver's log knows the login only in the time around it, not on the day before. */
    @Test
    public void theLogShowsTheLoginOnlyAroundItsTime() throws Exception
    {
        ProgramStart.logIn("D104", "pass104");
        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        DTDateTime now = DTDateTime.now();

        assertTrue(log.isDriverLoggedInBetweenTimes(now.getDateOffsetByDays(-1), now.getDateOffsetByDays(1)));
        assertFalse(log.isDriverLoggedInBetweenTimes(now.getDateOffsetByDays(-2), now.getDateOffsetByDays(-1)));
    }
}

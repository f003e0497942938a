package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.model.InvalidDriverException;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session rules the login, change of driver and logout jobs rest on: who holds the driver and
 * co-driver seats, when a login is refused or taken back, and what a logout or a switch leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginApplicationSessionTest
{
    private LoginApplication mLogin;

    @Before
    public void setUp() throws Exception
    {
        mLogin = LoginTestSupport.startProgram();
    }

    private void logIn(String id, boolean isPrimary) throws Exception
    {
        Driver driver = LoginTestSupport.driver(id, "secret", isPrimary);
        assertTrue(mLogin.driverLogin(driver, mLogin.getSessionGeneration(isPrimary)));
    }

    @Test
    public void seatsAreTakenByTheDriverThenTheCoDriver() throws Exception
    {
        Driver coDriver = LoginTestSupport.driver("co1", "secret", false);
        assertFalse("a co-driver needs a driver", mLogin.driverLogin(coDriver, mLogin.getSessionGeneration(false)));

        logIn("drv1", true);
        assertTrue(mLogin.isLogin());
        assertFalse(mLogin.isCoLogin());
        assertFalse("nobody to switch with", mLogin.switchDriver());
        assertEquals("drv1", mLogin.getDriverId());
        assertTrue(mLogin.isPrimaryDriverActive());

        Driver sameAsDriver = LoginTestSupport.driver("DRV1", "secret", false);
        assertFalse("the driver cannot also be the co-driver", mLogin.driverLogin(sameAsDriver, mLogin.getSessionGeneration(false)));

        logIn("co1", false);
        assertTrue(mLogin.isCoLogin());
        assertEquals("co1", mLogin.getCoDriverId());
        assertSame(mLogin.getCoDriverSession(), mLogin.getDriverSessionById("CO1"));
        assertFalse(mLogin.getCoDriver().isPrimaryDriver());
        assertSame(mLogin.getDriver(), mLogin.getDriverById("drv1"));
    }

    @Test
    public void aDriverWithoutIdIsInvalid() throws Exception
    {
        for (Driver driver : new Driver[] { null, new Driver(true) })
        {
            try
            {
                mLogin.driverLogin(driver, 0L);
                fail("InvalidDriverException expected");
            }
            catch (InvalidDriverException expected)
            {
                assertFalse(mLogin.isLogin());
            }
        }
    }

    @Test
    public void aLogoutOutdatesTheWorkOfTheSession() throws Exception
    {
        long generation = mLogin.getSessionGeneration(true);
        mLogin.beginSessionLogout(true);
        assertFalse(mLogin.isSessionGenerationCurrent(true, generation));
        assertFalse("no login while the seat logs out",
                mLogin.driverLogin(LoginTestSupport.driver("drv1", "secret", true), generation));

        mLogin.cancelSessionLogout(true);
        assertTrue(mLogin.isSessionGenerationCurrent(true, generation));
        logIn("drv1", true);
        mLogin.completeDriverLogin(true);

        mLogin.driverLogout(DTDateTime.now());
        assertFalse(mLogin.isLogin());
        assertFalse("a later login of the same driver is a new session",
                mLogin.isSessionGenerationCurrent(true, generation));
    }

    @Test
    public void theLoginScreensTakeBackALoginThatDidNotComplete() throws Exception
    {
        logIn("drv1", true);
        mLogin.completeDriverLogin(true);
        logIn("co1", false);

        mLogin.endLoginAttempt();
        assertFalse("the co-driver's login did not complete", mLogin.isCoLogin());
        assertTrue("the driver's login completed", mLogin.isLogin());
        assertEquals("drv1", mLogin.getDriverId());
    }

    @Test
    public void theCoDriverLogsOutAlone() throws Exception
    {
        logIn("drv1", true);
        logIn("co1", false);
        mLogin.setActiveDriverSession(mLogin.getCoDriverSession());
        assertFalse(mLogin.isPrimaryDriverActive());

        mLogin.coDriverLogout(DTDateTime.now());
        assertTrue(mLogin.isLogin());
        assertFalse(mLogin.isCoLogin());
        assertTrue("the driver is active again", mLogin.isPrimaryDriverActive());
    }

    @Test
    public void selectingTheOtherDriverAsksForAuthentication() throws Exception
    {
        logIn("drv1", true);
        logIn("co1", false);
        assertFalse(mLogin.isActiveDriverAuthenticated());

        mLogin.setActiveDriverSession(mLogin.getCoDriverSession());
        assertTrue(mLogin.isActiveDriverSessionChanged());
        mLogin.setActiveDriverSessionChanged(false);
        mLogin.refreshAuthentication();
        assertTrue(mLogin.isActiveDriverAuthenticated());
        assertFalse(mLogin.isActiveDriverAuthenticationStale());
        assertFalse("the driver was not authenticated", mLogin.getDriverSession().isAuthenticated());
    }

    @Test
    public void anOfflineLoginNeedsARecentOnlineLogin() throws Exception
    {
        assertTrue("never online on this device", mLogin.isTimeOutForOffline("drv1"));

        Config.getInstance().getLoginModule().initialize("dfnl=24");
        logIn("drv1", true);
        assertFalse(mLogin.isTimeOutForOffline("drv1"));

        Config.getInstance().getLoginModule().initialize("dfnl=0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("past the limit", mLogin.isTimeOutForOffline("drv1"));
    }
}

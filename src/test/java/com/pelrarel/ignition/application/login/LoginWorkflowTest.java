package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login, change of driver and logout workflows that the login application runs for other
 * applications: a co-driver needs a driver to join and another driver ID, drivers switch seats
 * only once both agree, nobody logs out while driving, and the co-driver of a driver who logs out
 * becomes the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWorkflowTest
{
    private LoginApplication mLogin;

    @Before
    public void setUp() throws Exception
    {
        mLogin = LoginTestSupport.startProgram();
        LoginTestSupport.awaitWorkflows(mLogin);
    }

    @After
    public void tearDown()
    {
        mLogin.onDestroy();
    }

    private void logIn(String id, boolean isPrimary) throws Exception
    {
        assertTrue(mLogin.driverLogin(LoginTestSupport.driver(id, "secret", isPrimary), mLogin.getSessionGeneration(isPrimary)));
        mLogin.completeDriverLogin(isPrimary);
    }

    private String api(String command) throws Exception
    {
        return LoginTestSupport.api(mLogin, command);
    }

    private static String failure(int code, int messageId)
    {
        return MobileAPIApplication.buildResponse(code, "text=" + IgnitionApp.getStringByResId(messageId));
    }

    @Test
    public void aCoDriverJoinsALoggedInDriverUnderAnotherId() throws Exception
    {
        assertEquals(failure(13, R.string.login_codriver_no_driver_logged_in),
                api("cmd=integratedlogin;did=co1;pwd=secret;primary=false"));
        assertFalse(mLogin.isLogin());

        logIn("drv1", true);
        assertEquals(failure(13, R.string.login_toast_multiply_driver_pin),
                api("cmd=integratedlogin;did=DRV1;pwd=secret;primary=false"));
        assertFalse(mLogin.isCoLogin());
        assertEquals("the driver keeps the seat", "drv1", mLogin.getDriverId());
        assertFalse(mLogin.isPerformingLoginProcess());
        assertFalse(mLogin.isMobileApiLoggingIn());
    }

    @Test
    public void driversSwitchSeatsOnceTheyConfirm() throws Exception
    {
        logIn("drv1", true);
        assertEquals(failure(58, R.string.login_change_driver_no_codriver_logged_in), api("cmd=changedriver"));

        logIn("co1", false);
        String prompt = api("cmd=changedriver");
        assertTrue(prompt, prompt.startsWith("resp=nack;err=52;data="));
        assertEquals(failure(58, R.string.login_change_driver_canceled_by_user),
                api("cmd=continuechangedriver;buttonpressedid=1"));
        assertEquals("drv1", mLogin.getDriverId());

        api("cmd=changedriver");
        assertEquals(MobileAPIApplication.buildResponse(0, "text=Success"),
                api("cmd=continuechangedriver;buttonpressedid=0"));
        assertEquals("co1", mLogin.getDriverId());
        assertEquals("drv1", mLogin.getCoDriverId());
    }

    @Test
    public void nobodyLogsOutWhileDriving() throws Exception
    {
        logIn("drv1", true);
        long generation = mLogin.getSessionGeneration(true);
        // 2 = driving
        mLogin.getDriverSession().setSelectedDutyStatus(2, DTDateTime.now(), false);

        String response = api("cmd=integratedlogout;primary=true");
        assertTrue(response, response.startsWith("resp=nack;err=14;"));
        assertTrue(mLogin.isLogin());
        assertTrue("the session goes on", mLogin.isSessionGenerationCurrent(true, generation));
        assertFalse(mLogin.isMobileApiLoggingOut());
        assertFalse(mLogin.isIntegratedLogoutInProgress());
    }

    @Test
    public void aDriverLogsOutAndTheCoDriverTakesTheSeat() throws Exception
    {
        logIn("drv1", true);
        logIn("co1", false);

        assertEquals(MobileAPIApplication.buildResponse(0, "text=Success"),
                api("cmd=integratedlogout;primary=true;skipconfirmation=true"));
        assertEquals("co1", mLogin.getDriverId());
        assertTrue(mLogin.getDriver().isPrimaryDriver());
        assertFalse(mLogin.isCoLogin());

        api("cmd=integratedlogout;primary=true;skipconfirmation=true");
        assertFalse(mLogin.isLogin());
        assertNull(mLogin.getActiveDriverSession());
    }
}

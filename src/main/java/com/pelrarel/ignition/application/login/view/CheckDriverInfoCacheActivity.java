package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.ignition.session.SessionCacheManager;

/**
 * This activity does the following:
 * <ul>
 *  <li>Checks to see if there is an unfinished session cached for the last logged in driver.</li>
 *  <li>Starts the {@link LoginActivity} with the intent to either (1) resume the cached session data, or (2) to perform
 *  a regular log in, depending on whether or not a recent cached session was found for the last driver.</li>
 * </ul>
 */
public class CheckDriverInfoCacheActivity extends TitleBarActivity
{
    private static final String LOG_TAG = "CheckDriverInfoCacheActivity";

    public static final String INTENT_EXTRA_FROM_LOGIN =
        "CheckDriverInfoCacheActivity.INTENT_EXTRA_FROM_LOGIN";

    private boolean mIsFromLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.pelrarel.xrsmainlibs.R.layout.common_wait);
        initTitleBar(false, getString(com.pelrarel.xrsmainlibs.R.string.wait_title), null);
        CommonWaitView waitView = (CommonWaitView)findViewById(com.pelrarel.xrsmainlibs.R.id.common_wait_view);
        waitView.updateView(getString(com.pelrarel.xrsmainlibs.R.string.login_wait_txt_check_load_cache));

        Intent intent = getIntent();
        mIsFromLogin = intent.getBooleanExtra(INTENT_EXTRA_FROM_LOGIN, false);

        // Runs only on first creation; a recreated activity does not forward a second time.
        if (savedInstanceState == null)
        {
            // If IgnitionSession is configured to receive auto-resume sessions
            if(Config.getInstance().getLoginModule().isAutoResumeSessions())
            {
                // Despite its name, true here means an unfinished session exists that could be
                // resumed.
                boolean skipResumeProcessing = LoginApplication.getInstance().sessionHasNotFinished();

                SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
                Driver lastDriver = sessionCacheManager.getLastDriver(true);

                /*
                 * If there is an unfinished session for the last driver, resume it
                 * unless the driver was last online more than 12 hours ago.
                 */
                if((skipResumeProcessing) &&
                    (lastDriver != null))
                {
                    String lastDriverId = lastDriver.getId();
                    DTDateTime lastDriverActiveTime = new DTDateTime(sessionCacheManager.getLastOnlineTime(lastDriverId));
                    // Sessions idle for over 12 hours are not resumed; for example a driver last
                    // online at 08:00 gets a regular login at 20:01.
                    DTDateTime timeoutDate = DTDateTime.now().getDateOffsetByHours(-12);

                    // Reused to mean a regular login: true when the last activity is older than
                    // the cutoff.
                    skipResumeProcessing = lastDriverActiveTime.isLess(timeoutDate);

                    Logger.get().d(LOG_TAG,
                        String.format("onCreate(): skipResumeProcessing=%1$b, lastDriverActiveTime: %2$s, timeoutDate: %3$s",
                                       skipResumeProcessing,
                                       lastDriverActiveTime.toString(),
                                       timeoutDate.toString()));

                    forwardToLogin(skipResumeProcessing);
                }
                else
                {
                    // No unfinished session for a cached driver, so launch a regular log in.
                    forwardToLogin(true);
                }
            }
            else
            {
                forwardToLogin(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /*
         * Return false so that even if the home button is enabled, it
         * won't be displayed since it is meaningless on this splash screen.
         */
        return false;
    }

    /**
     * Intercepts the press of the BACK key in order to disable BACK for this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:
            // Absorb the BACK button completely by doing nothing
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Used to forward the driver along to the {@link LoginActivity} to either (1) perform a regular log in, or (2)
     * to be used when resuming a user session.
     *
     * @param isRegularLogin
     *            If <code>true</code>, indicates to the {@link LoginActivity} that a regular log in was intended,
     *            otherwise, indicated session resume processing by passing the appropriate action in the launching
     *            Intent to the {@link LoginActivity}.
     * @see LoginActivity
     */
    private void forwardToLogin(boolean isRegularLogin)
    {
        Intent intent = new Intent(CheckDriverInfoCacheActivity.this, LoginActivity.class);
        if (isRegularLogin)
        {
            // These action strings are literal text, not references to LoginActivity constants, so
            // they must match what LoginActivity checks exactly.
            String actionToUse = mIsFromLogin ?
                "LoginActivity.INTENT_ACTION_PRIMARY_LOGIN_AFTER_LOGOUT" :
                "LoginActivity.INTENT_ACTION_PRIMARY_LOGIN";

            Logger.get().d(LOG_TAG,
                String.format("forwardToLogin(): regular login %1$s %2$s",
                        mIsFromLogin ? "after a logout: " : "with no prior logout: ",
                         actionToUse));
            intent.setAction(actionToUse);

            // A new session is launched only for a regular login; resuming keeps the cached
            // session.
            IgnitionSession.getInstance().launch();
        }
        else
        {
            Logger.get().d(LOG_TAG,
                "forwardToLogin(): resume session: " + LoginActivity.INTENT_ACTION_RESUME);
            intent.setAction(LoginActivity.INTENT_ACTION_RESUME);
        }
        startActivity(intent);
        // Finished so back from LoginActivity never returns to this wait screen.
        finish();
    }

}

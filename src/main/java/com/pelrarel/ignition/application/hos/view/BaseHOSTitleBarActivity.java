/*
 * Base class for HOS screens, bound to the driver session that was active when the screen was
 * created. On each resume it sends the user to the home screen if the active session has changed.
 * During co-login it opens driver authentication when the screen requires it and the driver is not
 * authenticated, or when the authentication is stale or the session changed. It also holds helpers
 * for navigating to the dashboard or to the HOS option list.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ActiveDriverAuthenticationActivity;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.session.DriverSession;

public class BaseHOSTitleBarActivity extends TitleBarActivity
{
    private DriverSession mActivityCreator;
    private LoginApplication mLoginApplication;
    /**
     * Package private and true by default; subclasses turn it off with setRequiresAuthentication.
     * Stale or changed authentication triggers the screen even when this is false.
     */
    boolean mRequiresAuthentication = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Login application id
        mLoginApplication = (LoginApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        // Captured once at creation and compared on each resume.
        mActivityCreator = mLoginApplication.getActiveDriverSession();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A reference comparison, so any other session object, even one for the same driver,
        // counts as a change.
        if (mLoginApplication.getActiveDriverSession() != getActivityCreator()) {
            jumpToHomeScreen();
        } else if (LoginApplication.getInstance().isCoLogin() && ((mRequiresAuthentication && !mLoginApplication.isActiveDriverAuthenticated()) ||
                mLoginApplication.isActiveDriverAuthenticationStale() || mLoginApplication.isActiveDriverSessionChanged())) {
            // Start the authentication screen after onResume() has returned
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted with a 1 ms delay on the main looper, so the start happens after onResume
            // returns.
            handler.postDelayed(() -> startActivity(new Intent(this, ActiveDriverAuthenticationActivity.class)), 1);
        }
    }
    
    
    /**
     * go back dash board screen, it finishes every activity if it's not dash board
     * 
     */
	public void backToDashBoard()
	{
		// Closes the view stack back to the given view model, then this screen.
		AppViewHandler.getInstance().finishViewsUntilGivenView(getBaseViewModel());
		finish();

		// The dashboard is started only when no calling package is known or the caller is this
		// package.
		if(getCallingPackageName() == null || getCallingPackageName().equalsIgnoreCase(getPackageName()))
		{
          // Dashboard application id
          ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD).onStart(this);
		}
	}

    protected void backToHOSOptionsActivity()
    {
        finish();
        // Move up to the hos option list.
        HOSApplication hosApp = (HOSApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS);
        // Finishes first, then opens the option list from the HOS application.
        hosApp.startOptionListActivity(this);
    }
    
    @Override
    public void onBackPressed()
    {
        // Back only finishes this screen and starts no other screen.
        finish();
    }

    private DriverSession getActivityCreator()
    {
        return mActivityCreator;
    }

    protected void setRequiresAuthentication(boolean requiresAuthentication) {
        this.mRequiresAuthentication = requiresAuthentication;
    }
}

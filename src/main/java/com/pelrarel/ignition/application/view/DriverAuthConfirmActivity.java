/*
 * A ConfirmActivity that also watches the active driver session. onCreate records the session in
 * place at start and a flag from the launching intent. On each resume, it goes to the home screen
 * if the session object changed; otherwise, in co-login mode, it opens the active driver
 * authentication screen when the driver is unauthenticated, stale or changed. A canceled
 * authentication ends the display. The flag survives recreation through saved state and is
 * forwarded to the authentication screen.
 */
package com.pelrarel.ignition.application.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ActiveDriverAuthenticationActivity;
import com.pelrarel.ignition.session.DriverSession;

public class DriverAuthConfirmActivity extends ConfirmActivity {
	
	/**
	 * Only its identity matters: onActivityResult matches it against the code passed to
	 * startActivityForResult.
	 */
	public static final int REQUEST_CODE_DRIVER_REQUIRE_AUTH = 0x4B79;
	
	private LoginApplication mLoginApplication;
	
	/**
	 * Compared by reference in onResume.
	 */
	private DriverSession mInitialDriverSession;
	
	private boolean mComesFromMilesAhead;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLoginApplication = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
		mInitialDriverSession = mLoginApplication.getActiveDriverSession();
		
		Bundle extras = getIntent().getExtras();
		// Without extras, the flag stays false.
		if(extras != null){
			mComesFromMilesAhead = extras.getBoolean("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", false);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A reference comparison, so a different session object counts as a change even if its
		// content is equal. On the first resume after onCreate, the two match.
		if(mLoginApplication.getActiveDriverSession() != mInitialDriverSession){
			/* The active driver session has changed, so go back to the home screen */
			
			jumpToHomeScreen();
		}
		else if(LoginApplication.getInstance().isCoLogin()		// check whether it is in CoLogin mode.
				&& (!mLoginApplication.isActiveDriverAuthenticated()					// Check whether the active driver is unauthenticated.
					|| mLoginApplication.isActiveDriverAuthenticationStale() || mLoginApplication.isActiveDriverSessionChanged())){
			
			// It is in CoLogin mode, and the active driver session has been not authenticated or become stale, or the active driver session has changed, 
			// update the active driver session.
			Intent intent = new Intent(this, ActiveDriverAuthenticationActivity.class);
			// Forwards the flag under the same key used for the intent extra and saved state.
			intent.putExtra("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", mComesFromMilesAhead);
			startActivityForResult(intent, REQUEST_CODE_DRIVER_REQUIRE_AUTH);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", mComesFromMilesAhead);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the saved value overrides the one read from the intent.
		mComesFromMilesAhead = savedInstanceState.getBoolean("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", false);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a canceled authentication is handled here. Any other result leaves the screen up,
		// and the next onResume repeats the checks, which may open authentication again.
		if(requestCode == REQUEST_CODE_DRIVER_REQUIRE_AUTH && resultCode == Activity.RESULT_CANCELED){
			finishDisplay(resultCode);
		}
	}


	public void backToDashBoard(){
		// Closes the views stacked above the base view model and this activity. When the calling
		// package is a different package, it stops there; when the caller is this package or none,
		// the dashboard app is started.
		AppViewHandler.getInstance().finishViewsUntilGivenView(getBaseViewModel());
		finish();
		if (getCallingPackageName() != null && !getCallingPackageName().equalsIgnoreCase(getPackageName()))
		{
			return;
		}

		ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD).onStart(this);
	}
}

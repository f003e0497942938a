/*
 * Shows a wait screen while a LoginValidationPresenter checks the login for a driver passed in by
 * the caller. The driver and an earlier connectivity-failure flag come from the launching intent,
 * and create() hands both to the presenter. The presenter reports back through showWaitText for
 * progress and finishDisplay for the outcome. The Back key is swallowed, so the screen closes only
 * through finishDisplay or the missing-driver exit.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.pelrarel.ignition.application.login.view.presenter.LoginValidationPresenter;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class LoginValidationActivity extends TitleBarActivity implements ILoginValidationContract.View, IPresenterFactory<ILoginValidationContract.Presenter> {

	private CommonWaitView mCommonWaitView;
    private Driver mDriver;
    private boolean mObcHttpConnectivityAlreadyFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_wait);
		initTitleBar(false, getString(R.string.wait_title), null);
		mCommonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
		Intent intent = getIntent();
        // The sender must put the driver under this exact literal key, or the activity closes at
        // once.
        mDriver = intent.getParcelableExtra("LoginAppConstant.KEY_DRIVER");
        // With no driver there is nothing to validate, so the activity returns before the
        // presenter manager is set up.
        if(mDriver == null)
        {
            finish();
            return;
        }

        mObcHttpConnectivityAlreadyFailed = intent.getBooleanExtra("LoginAppConstant.KEY_OBC_HTTP_CONNECTIVITY_FAILED", false);
        // mDriver and the connectivity flag must already be set here, because create() reads them
        // to build the presenter.
        mPresenterManager = new PresenterManager<>(this, this, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes Back so the user cannot leave mid-validation; every other
			// key falls through.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setPresenter(IBasePresenter presenter) {}

    @Override
    public void showWaitText(String waitText)
    {
        mCommonWaitView.updateView(waitText);
    }

    @Override
    public void finishDisplay(int result, Intent intent)
    {
        // The result code and data go to whichever activity started this one for a result.
        setResult(result, intent);
        finish();
    }

    @Override
    public ILoginValidationContract.Presenter create() {
        return new LoginValidationPresenter(this, mDriver, mObcHttpConnectivityAlreadyFailed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false suppresses the options menu.
        return false;
    }
}

/*
 * Shows a wait screen that Back cannot close while ValidateCdlOrPasswordPresenter carries out a
 * CDL or password request described by intent extras. onCreate copies the request type, driver id,
 * CDL number and new password out of the extras, and create() passes them to the presenter. The
 * activity then receives that presenter through setPresenter. The presenter updates the wait text
 * and may open a retry screen whose result returns through onActivityResult. It ends the screen
 * through finishDisplay with its result code.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.login.view.presenter.ValidateCdlOrPasswordPresenter;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

public class ValidateCdlOrPasswordActivity extends TitleBarActivity implements IValidateCdlOrPasswordContract.View, IPresenterFactory<IValidateCdlOrPasswordContract.Presenter>
{
    /**
     * Extra keys that callers put on the launching intent; onCreate reads each field back with the
     * matching key.
     */
    public static final String REQUEST_TYPE = "CDL_OR_PASSWORD_REQUEST";
    public static final String DRIVER_ID = "DRIVER_ID";
    public static final String CDL_NUMBER = "CDL_NUMBER";
    public static final String NEW_PASSWORD = "NEW_PASSWORD";
    private CommonWaitView mCommonWaitView;

    private int mRequestType;
    private String mDriverId;
    private String mCdlNumber;
    private String mNewPassword;

    private IValidateCdlOrPasswordContract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_wait);

        initTitleBar(false, getString(R.string.wait_title), null);

        mCommonWaitView = (CommonWaitView)findViewById(R.id.common_wait_view);

        Bundle extras = getIntent().getExtras();
        // Without extras the four fields keep their defaults, 0 and null, and those go to the
        // presenter; getInt also yields 0 when only the request type is missing.
        if(extras != null)
        {
            mRequestType = extras.getInt(REQUEST_TYPE);
            mDriverId = extras.getString(DRIVER_ID);
            mCdlNumber = extras.getString(CDL_NUMBER);
            mNewPassword = extras.getString(NEW_PASSWORD);
        }

        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is swallowed so it cannot leave the wait screen while the request runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showRetryScreen(String title, String message, int requestCode)
    {
        startConfirmActivityCannotGoBack(false, title, 0, false, message, getString(R.string.btn_retry), getString(R.string.btn_cancel), requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public IValidateCdlOrPasswordContract.Presenter create()
    {
        return new ValidateCdlOrPasswordPresenter(this, mRequestType, mDriverId, mCdlNumber, mNewPassword);
    }

    @Override
    public void showWaitText(String waitTextToShow)
    {
        mCommonWaitView.updateView(waitTextToShow);
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        mPresenter = Objects.uncheckedCast(presenter);
    }
}

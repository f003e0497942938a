/*
 * Shows a wait screen while the presenter built by create() does the work. The presenter reaches
 * back through the View methods to update the wait text, open the login, power-cycle personal
 * conveyance or confirm screens, and finish with a result code. Results of screens opened for a
 * result are passed straight back to it. The back key is swallowed, so the user cannot leave
 * mid-process.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.dorderix.container.Logger;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.view.presenter.LoadUnfinishedSessionPresenter;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.PowerCyclePCConfirmActivity;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

/**
 * View object used to display the unfinished session to the user.
 */
public class LoadUnfinishedSessionActivity extends TitleBarActivity implements ILoadUnfinishedSessionContract.View, IPresenterFactory<ILoadUnfinishedSessionContract.Presenter> {

    private static final String LOG_TAG = LoadUnfinishedSessionActivity.class.getSimpleName();
    /**
     * Resource type name handed to getIdentifier when a key is looked up.
     */
    private static final String STRING = "string";

    private CommonWaitView mCommonWaitView;

    private ILoadUnfinishedSessionContract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);
        initTitleBar(false, getString(R.string.wait_title), null);
        mCommonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
        // Passes this activity, which is both the View and the IPresenterFactory, for every
        // argument; the presenter itself arrives through setPresenter.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back stops the user leaving the screen while work is in progress.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relies on setPresenter having run before any result comes back.
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public ILoadUnfinishedSessionContract.Presenter create() {
        return new LoadUnfinishedSessionPresenter(this);
    }

    @Override
    public void showWaitText(String text) {
        mCommonWaitView.updateView(text);
    }

    @Override
    public void finishDisplay(int resultCode) {
        // setResult must come before finish for the caller to receive the code.
        setResult(resultCode);
        finish();
    }

    @Override
    public void showLoginScreen() {
        Logger.get().v(LOG_TAG, "showLoginScreen()");
        // Started without a request code and without finishing this screen.
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void showPowerCyclePersonalConveyanceConfirmScreen(int requestCode) {
        startActivityForResult(PowerCyclePCConfirmActivity.getIntent(this,
                getString(R.string.hos_personal_conveyance_power_down_message)), requestCode);
    }

    @Override
    public void showConfirmScreen(boolean canCancel, String title, String question, int requestCode) {
        startConfirmActivityCanGoBack(canCancel, title, null, true, question, null, null, false, requestCode);
    }

    private String getStringFromResourcesWithKey(String key) {
        Resources resources = getResources();
        // Resolves a name such as "wait_title" to R.string.wait_title. A name with no string
        // resource yields id 0, and getString then throws Resources.NotFoundException.
        return StringUtils.notNullStr(resources.getString(resources.getIdentifier(key, STRING, getPackageName())));
    }

    @Override
    public void showConfirmScreenWithKey(boolean canCancel, final String titleKey, String questionKey, int requestCode) {
        startConfirmActivityCanGoBack(canCancel, getStringFromResourcesWithKey(titleKey), null, true, getStringFromResourcesWithKey(questionKey), null, null, true, requestCode);
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        mPresenter = Objects.uncheckedCast(presenter);
    }
}

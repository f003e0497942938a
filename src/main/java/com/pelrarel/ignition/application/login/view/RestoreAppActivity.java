/*
 * Shows a wait screen that Back cannot close while a presenter restores the app for the driver
 * passed in the launching intent. The activity is its own presenter factory: create() builds
 * RestoreAppPresenter from that driver, and setPresenter stores the presenter it is handed. The
 * presenter drives the screen through the view methods. These update the wait text and ask for
 * duty status changes, vehicle scans or confirmations, and each screen started that way reports
 * back through onActivityResult to the presenter. finishDisplay ends the screen with the
 * presenter's result code.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.view.presenter.RestoreAppPresenter;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class RestoreAppActivity extends TitleBarActivity implements IRestoreAppContract.View, IPresenterFactory<IRestoreAppContract.Presenter>
{
    private CommonWaitView mCommonWaitView;
    private Driver mDriver;

    private IRestoreAppContract.Presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);

        initTitleBar(false, getString(R.string.wait_title), null);

        mCommonWaitView = (CommonWaitView)findViewById(R.id.common_wait_view);

        // The extra key is this literal string, so the caller must use exactly the same text; if
        // the extra is absent mDriver is null and that null goes to the presenter.
        mDriver = getIntent().getParcelableExtra("LoginAppConstant.KEY_DRIVER");

        // mDriver is read before the manager is built, so create() already has it if the manager
        // asks for a presenter here.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming Back keeps the user on the wait screen until the presenter finishes it; every
        // other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, so telling request codes apart is
        // left to the presenter.
        mPresenter.result(requestCode, resultCode, data);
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

    @Override
    public IRestoreAppContract.Presenter create()
    {
        return new RestoreAppPresenter(this, mDriver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void promptForDutyStatusChange(int dutyStatusToUse, int requestCode, boolean isDriver)
    {
        HOSApplication.getInstance().promptForDutyStatusChange(this, dutyStatusToUse, requestCode, isDriver);
    }

    @Override
    public void connectAmgc(int requestCode)
    {
        VehicleApplication.startVehicleScan(this, requestCode, 8);
    }

    @Override
    public void promptReconnectVehicle(int requestCode)
    {
        startConfirmActivityCannotGoBack(true, getString(R.string.vehicle_scan_connect_failed), null, false, getString(R.string.vehicle_scan_connect_try_again_msg), null, getString(R.string.btn_cancel), requestCode);
    }

    @Override
    public void promptForPaperLogMode(int requestCode)
    {
        startConfirmActivityCannotGoBack(true, getString(R.string.enter_paper_log_mode_title), null, false, getString(R.string.tip_enter_paper_log_mode), null, getString(R.string.btn_cancel), requestCode);
    }
}

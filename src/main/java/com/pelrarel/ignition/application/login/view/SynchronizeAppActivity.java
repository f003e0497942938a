/*
 * Runs the app synchronization for a driver on a wait screen that Back cannot close, with the work
 * held in SynchronizeAppViewModel rather than a presenter. onCreate gets the view model from
 * ViewModelProvider, binds it to this view and shows each progress string it publishes. The sync
 * is started once, on first creation. The view model calls back into the view methods to show
 * login failures, unavailable vehicles, duty status prompts, vehicle scans and an off-duty
 * adjustment notice. The results of those screens come back through onActivityResult to the view
 * model.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.view.presenter.SynchronizeAppViewModel;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class SynchronizeAppActivity extends TitleBarActivity implements ISynchronizeAppContract.View
{
    private SynchronizeAppViewModel mViewModel;

    private Driver mDriver;

    private CommonWaitView mCommonWaitView;

    public SynchronizeAppActivity()
    {
        // Set in the constructor so the flag is already false when the inherited onCreate runs;
        // this activity supplies its own view model in onCreate instead.
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);

        initTitleBar(false, getString(R.string.wait_title), null);

        mViewModel = new ViewModelProvider(this).get(SynchronizeAppViewModel.class);
        initViewModel(mViewModel, this);

        // LiveData delivers values only once the activity is at least started, which is after
        // onCreate returns, so mCommonWaitView, found below, is set before onChanged first runs.
        mViewModel.getProgressLiveData().observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String text)
            {
                mCommonWaitView.updateView(text);
            }
        });

        mCommonWaitView = findViewById(R.id.common_wait_view);

        mDriver = getIntent().getParcelableExtra("LoginAppConstant.KEY_DRIVER");

        // ViewModelProvider keeps the view model across configuration changes, so starting only
        // when there is no saved state stops a rotation from starting the sync a second time.
        if (savedInstanceState == null)
            mViewModel.start(mDriver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void showLoginConfirm(int requestCode, int errorCode)
    {
        String title = getString(R.string.login_title_fail_login);
        // The message shown is looked up from the HTTP error code the view model passes in, not
        // taken from a string resource of this screen.
        String messageToDisplay = HttpIgnitionErrors.getErrorMessageByResponseCode(errorCode);
        String posBtn = getString(R.string.btn_retry);
        String nagBtn = getString(R.string.btn_cancel);

        startConfirmActivityCannotGoBack(false, title, 0, false, messageToDisplay, posBtn, nagBtn, requestCode);
    }

    @Override
    public void showVehicleUnavailable(int requestCode, int titleResId, int messageResId)
    {
        startConfirmActivityCannotGoBack(true, getString(titleResId), null, true, getString(messageResId), getString(R.string.btn_ok), null, requestCode);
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
    public void connectIvg(int requestCode)
    {
        VehicleApplication.startVehicleScan(this, requestCode, 9);
    }

    @Override
    public void displayOffDutyAdjusted(int requestCode)
    {
        String title = getString(R.string.login_alert_previous_off_duty_adjustment_title);
        String message = getString(R.string.login_alert_previous_off_duty_adjustment);

        startConfirmActivityCannotGoBack(false, title, null, true, message, null, null, requestCode);
    }
}

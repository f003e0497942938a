/*
 * Asks the primary driver or co-driver, as the intent says, to confirm logging out. In forced mode
 * it shows only a force-logout message with an OK button. Button presses, Back, motion changes and
 * sub-activity results are all forwarded to LogoutConfirmViewModel. The view model then drives
 * follow-up screens through the View callbacks: certifying previous days, vehicle relay OTA, a
 * duty-status prompt and cancelling a big day. It ends the screen with finishDisplay. Once the
 * view model publishes wait data with a title, the confirm layout is replaced by a wait screen for
 * the rest of the flow.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.hos.view.WorkExtensionActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.presenter.LogoutConfirmViewModel;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.entity.VehicleWaitData;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.xrsmainlibs.R;

public class LogoutConfirmActivity extends BaseLoginTitleBarActivity implements ILogoutConfirmContract.View
{
    private CommonWaitView mWaitView;
    private LogoutConfirmViewModel mViewModel;
    /**
     * This is cleared in the constructor so it is in place before the base onCreate runs, because
     * this class supplies its own view model through initViewModel.
     */
    public LogoutConfirmActivity(){
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_confirm);

        Intent intent = getIntent();
        // A missing extra defaults to true, so the prompt is treated as a primary-driver logout.
        boolean isPrimary = intent.getBooleanExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", true);
        String driverName;
        String title;
        LoginApplication loginApp = LoginApplication.getInstance();
        if(isPrimary)
        {
            driverName = loginApp.getDriverName();
            title = getString(R.string.login_title_logout);
        }
        else
        {
            driverName = loginApp.getCoDriverName();
            title = getString(R.string.login_title_co_logout);
        }

        // When this is true, the driver name is not shown, the Yes button reads OK and the No
        // button is hidden.
        boolean forceLogout = intent.getBooleanExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false);

        initTitleBar(true,title,null);
        findViewById(R.id.alert_layout).setVisibility(View.GONE);
        TextView textView = (TextView)findViewById(R.id.confirm_message);
        textView.setText(forceLogout ? getString(R.string.force_logout_message) : getString(R.string.login_logout_confirm_message, driverName));
        Button buttonYes = (Button)findViewById(R.id.btn_yes);

        if (forceLogout) {
            buttonYes.setText(getString(R.string.btn_ok));
        }//end if

        // Yes does not log out directly. The view model's pre-logout check may first open the
        // certify, OTA, duty-status or big-day screens below.
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mViewModel is assigned later in onCreate, but clicks arrive only after onCreate
                // returns, so it is set by then.
                mViewModel.doPreLogoutCheck();
            }
        });
        Button buttonNo = (Button)findViewById(R.id.btn_no);

        buttonNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                mViewModel.logoutCanceled();
            }
        });

        if (forceLogout) {
            buttonNo.setVisibility(View.GONE);
        }//end if

        // ViewModelProvider returns the same instance after recreation, so an in-progress check
        // keeps its state.
        mViewModel = new ViewModelProvider(this).get(LogoutConfirmViewModel.class);
        initViewModel(mViewModel, this);
        mViewModel.getWaitLiveData().observe(this, new Observer<VehicleWaitData>() {
            @Override
            public void onChanged(VehicleWaitData vehicleWaitData) {
                // Null data or an empty title is ignored, which leaves the confirm buttons on
                // screen.
                if (vehicleWaitData != null && StringUtils.hasContent(vehicleWaitData.getTitle())) {
                    // Swapping the layout discards the Yes and No buttons, so from here the screen
                    // is wait-only.
                    setContentView(R.layout.common_wait);
                    initTitleBar(false, vehicleWaitData.getTitle(), null);
                    mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
                    if (mWaitView != null) {
                        mWaitView.updateView(vehicleWaitData.getMessage());
                    }
                }
            }
        });
        // start runs only on first creation; after recreation the retained view model carries on
        // instead of restarting.
        if (savedInstanceState == null) {
            mViewModel.start(isPrimary);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each result is passed on with the request code the view model chose when it asked for
        // the screen.
        mViewModel.result(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The view model is told before super runs the default Back handling, which finishes the
        // activity.
        mViewModel.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onMotionStateChanged(boolean isMoving)
    {
        // Starting to move cancels the logout just as No would; stopping does nothing.
        if(isMoving){
            mViewModel.logoutCanceled();
        }
    }

    @Override
    public void showCertifyPreviousDayLogs(boolean isPrimary, int requestCode) {
        Intent intent = new Intent(this, CertifyPreviousDayLogsActivity.class);
        intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimary);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showVehicleRelayOtaScreen(int requestCode) {
        Intent intent = new Intent(this, VehicleActivity.class);
        // This uses the same vehicle mode value that LogoutProcessActivity passes for its OTA
        // screen.
        intent.putExtra("IVehicleContract.KEY_VEHICLE_MODE", 2);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void promptForDutyStatusChange(int dutyStatus, int requestCode, boolean isPrimary) {
        HOSApplication.getInstance().promptForDutyStatusChange(this, dutyStatus, requestCode, isPrimary);
    }

    @Override
    public void promptForCancelBigDay(int requestCode) {
        Intent intent = new Intent(this, WorkExtensionActivity.class);
        intent.putExtra("KEY_CANCEL_BIG_DAY_FLAG", true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void finishDisplay(int result) {
        // setResult must come before finish() so the caller receives this code.
        setResult(result);
        finish();
    }
}

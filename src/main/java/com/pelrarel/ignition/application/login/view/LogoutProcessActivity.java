/*
 * Runs the logout flow behind a wait screen. On first creation it reads the driver and
 * confirmation flags from the intent, records on LoginApplication whether this is a forced logout,
 * and starts LogoutProcessViewModel. The view model opens the confirm, force-logout, check-stop,
 * vehicle OTA, ELD exemption, update and form screens through the View methods. Their results come
 * back through onActivityResult. Wait text arrives through LiveData or showWaitText, and Back is
 * consumed. If the activity is destroyed without finish() while a mobile API logout is running, it
 * records logout result 4 for the intent's generation.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.presenter.LogoutProcessViewModel;
import com.pelrarel.ignition.application.vehicle.view.CheckStopObcActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class LogoutProcessActivity extends BaseLoginTitleBarActivity implements ILogoutProcessContract.View {

    private static final String LOG_TAG = "LogoutProcessActivity";

    private CommonWaitView mCommonWaitView;
    private LogoutProcessViewModel mViewModel;
    /**
     * This generation tags the result written in onDestroy, so it must be known even after
     * recreation.
     */
    private int mLogoutGeneration;
    /**
     * This is set only in finish(). It stays false when the system destroys the activity without
     * finish(), for example when the activity is recreated.
     */
    private boolean mFinishedNormally;

    public LogoutProcessActivity() { mUseDefaultViewModel = false; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An orientation of 1 is Configuration.ORIENTATION_PORTRAIT; any other value is logged as
        // Landscape.
        String orientation = getResources().getConfiguration().orientation == 1 ? "Portrait" : "Landscape";
        Logger.get().v(LOG_TAG, String.format(Locale.US, "onCreate(): %1$s", orientation));

        setContentView(R.layout.common_wait);
        initTitleBar(false, getString(R.string.wait_title), null);
        mCommonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);

        mViewModel = new ViewModelProvider(this).get(LogoutProcessViewModel.class);
        initViewModel(mViewModel, this);
        mViewModel.getWaitText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // Null or empty text is skipped, so the previous wait message stays visible.
                if(StringUtils.hasContent(s)){
                    mCommonWaitView.updateView(s);
                }
            }
        });
        Intent intent = getIntent();
        // This is read on every creation, recreation included, unlike the flags below, because
        // onDestroy needs it.
        mLogoutGeneration = intent.getIntExtra("ILogoutProcessContract.KEY_LOGOUT_GENERATION", 0);
        if (savedInstanceState == null) {
            Intent intentNow = getIntent();
            boolean isPrimaryDriver = intentNow.getBooleanExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", true);
            boolean showConfirm = intentNow.getBooleanExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", true);
            boolean showForceLogout = intentNow.getBooleanExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false);
            // The logout is forced only when neither screen is requested: showConfirm=false and
            // showForceLogout=false give true, and either flag true gives false.
            boolean isForcedLogout = !showForceLogout && !showConfirm;
            LoginApplication.getInstance().setForcedLogout(isForcedLogout);
            ILog logger = com.dorderix.container.Logger.get();
            logger.v(LOG_TAG, String.format(Locale.US, "start(isPrimaryDriver: %1$b, showConfirm: %2$b, showForceLogout: %3$b)", isPrimaryDriver, showConfirm, showForceLogout));
            // This is skipped after recreation, since the retained view model is already running
            // the flow.
            mViewModel.start(isPrimaryDriver, showConfirm, showForceLogout);
        }else{
            Logger.get().v(LOG_TAG, "savedInstanceState != null");
        }
    }

    @Override
    public void finish() {
        // The flag must be set before super.finish() so that onDestroy can tell a normal end from
        // a system teardown.
        mFinishedNormally = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Logger.get().v(LOG_TAG, String.format(Locale.US, "onDestroy(): %1$b", isFinishing()));
        // Both conditions must hold. For example, a recreation during a mobile API logout records
        // result 4 with mLogoutGeneration, while a normal finish() records nothing here.
        if(!mFinishedNormally &&
                LoginApplication.getInstance().isMobileApiLoggingOut()){
            LoginApplication.getInstance().setLogoutResults(4, mLogoutGeneration);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the request and result codes are forwarded; the returned intent is not passed on.
        mViewModel.result(requestCode, resultCode);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable BACK
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed so the logout flow cannot be abandoned from this screen.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showVehicleRelayOtaScreen(int requestCode) {
        Intent intent = new Intent(this, VehicleActivity.class);
            intent.putExtra("IVehicleContract.KEY_VEHICLE_MODE", 2);
            startActivityForResult(intent, requestCode);
    }

    @Override
    public void showLogoutConfirmScreen(boolean isPrimaryDriver, int requestCode) {
        Intent intent = new Intent(this, LogoutConfirmActivity.class);
        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // The same confirm activity is used in its normal yes/no mode here, and with the
        // force-logout flag set to true below.
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showForceLogoutScreen(boolean isPrimaryDriver, int requestCode) {
        Intent intent = new Intent(this, LogoutConfirmActivity.class);
        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", true);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showWaitText(String waitText) {
        mCommonWaitView.updateView(waitText);
    }

    @Override
    public void showCheckStopObcScreen(int requestCode) {
            Intent intent = new Intent(this, CheckStopObcActivity.class);
            startActivityForResult(intent, requestCode);
    }

    @Override
    public void showMessageForEldExemption(String message, int requestCode) {
        startConfirmActivityCannotGoBack(false,
                getString(R.string.hos_configuration_updated_title),
                null, true, message,
                null, null, requestCode);
    }

    @Override
    public void showNewVersionInstallScreen(int requestCode, String message)
    {
        startConfirmActivityCannotGoBack(false,
                getString(R.string.login_title_update_confirm),
                Integer.valueOf(0), false,
                message, getString(R.string.btn_yes), getString(R.string.btn_no), requestCode);
    }

    @Override
    public void showFormMessageActivity(IFormTemplate formTemplate) {
        // The request code is fixed at 6 here rather than passed in, so the view model's result()
        // sees 6 when the form screen returns.
        startActivityForResult(Container.getInstance().resolve(IMessaging.class)
                .getReplyOneFormIntent(this, formTemplate.getFormTemplateId()),
                6);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu hidden.
        return false;
    }
}

/*
 * Entry activity for the ignition flow. It shows a splash layout, binds an IgnitionViewModel and,
 * on first creation only, asks it to start, which opens InitializeActivity for a result. Every
 * activity result is forwarded to the view model's result(), and the view model then calls back
 * into this activity's contract methods to show a wait screen, start login or open device setup.
 * Both exit paths, login and device setup, hand control to another application and then call
 * finishActivity with the ignition-finished request code.
 */
package com.pelrarel.ignition.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.view.viewmodel.IgnitionViewModel;
import com.pelrarel.xrsmainlibs.R;

public class IgnitionActivity extends TitleBarActivity implements IIgnitionContract.View {

    private static final String LOG_TAG = IgnitionActivity.class.getSimpleName();

    private IgnitionViewModel mViewModel;
    private CommonWaitView mWaitView = null;

    /**
     * Clears the base-class flag before onCreate runs, because this activity binds its own
     * IgnitionViewModel below.
     */
    public IgnitionActivity() {
        mUseDefaultViewModel = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setIsMenuVisible(false);
        Logger.get().d(LOG_TAG, "onCreate()");

        // A second instance started on top of an existing task finishes here, before any view
        // model is bound.
        if (!isTaskRoot()) {
            Logger.get().e(LOG_TAG, "onCreate(): not started as Task Root");
            finish();
            return;
        }

        // ViewModelProvider returns the same IgnitionViewModel across configuration changes, so
        // its background thread and queued view actions survive recreation.
        mViewModel = new ViewModelProvider(this).get(IgnitionViewModel.class);
        initViewModel(mViewModel, this);

        // Runs only on first creation: a recreated activity reuses the surviving view model, and
        // calling start() again would open a second InitializeActivity.
        if (savedInstanceState == null) {
            mViewModel.start();
        }
    }

    @Override
    protected boolean checkIfApplicationWasLaunchedCorrectly() {
        return false;
    }

    @Override
    protected boolean delayContainerItemResolution() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every request code and result code goes to the view model unchanged, and it alone
        // decides what happens next.
        mViewModel.result(requestCode, resultCode);
    }

    @Override
    public void showWaitView() {
        // Replaces the splash layout. mWaitView is assigned only here, so showWaitText must not be
        // called before showWaitView.
        setContentView(R.layout.common_wait);
        initTitleBar(false, this.getString(R.string.wait_title), null);
        mWaitView = findViewById(R.id.common_wait_view);
    }

    @Override
    public void showWaitText(String waitText) {
        mWaitView.updateView(waitText);
    }

    @Override
    public void showInitializeScreen() {
        Logger.get().d(LOG_TAG, "showInitializeScreen()");
        Intent initializeIntent = new Intent(this, InitializeActivity.class);
        // When this returns, onActivityResult passes REQUEST_INITIALIZE (7) to the view model,
        // which then evaluates the initialization requirement.
        startActivityForResult(initializeIntent, IgnitionViewModel.REQUEST_INITIALIZE);
    }

    @Override
    public void onStartLogin() {
        Logger.get().d(LOG_TAG, "onStartLogin()");
        ApplicationManager.getInstance().onStart(getContext());
        // finishActivity closes any activity this one started with that request code.
        finishActivity(IgnitionViewModel.REQUEST_FINISHED_IGNITION);
    }

    @Override
    public void startDeviceSetupScreen() {
        Logger.get().d(LOG_TAG, "startDeviceSetupScreen()");
        // Looks up the settings application by its numeric id and casts it, so that id must map to
        // a SettingsApplication.
        SettingsApplication settingsApplication = (SettingsApplication) ApplicationManager.getInstance().getApplicationById(65809);
        settingsApplication.startDeviceSetupScreen(getContext());
        LoginApplication.getInstance().setFirstToLogin(true);
        finishActivity(IgnitionViewModel.REQUEST_FINISHED_IGNITION);
    }

}

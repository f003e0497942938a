package com.dorderix.hos.ui.logview.presenter;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.IHosUi;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;

/**
 * Log view view model
 */

public class LogViewViewModel extends BaseViewModel<IBaseContract.View> {

    private static final String LOG_TAG = LogViewViewModel.class.getSimpleName();

    private final LoginApplication mLoginApplication = LoginApplication.getInstance();
    private final IDriverLogManager mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

    private boolean mIsPrimaryDriver;
    private int mScreenMode;

    /**
     * Constructor
     * @param application Application context
     */
    public LogViewViewModel(Application application) {
        // The broadcast goes out every time a view model is built, so any receiver for this action
        // runs once per construction, not once per completed request.
        super(application);
        // Notify that the API call has completed
        Intent lIntent = new Intent("HOSApplication.ACTION_API_COMPLETED");
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(lIntent);
    }

    /**
     * Set whether current driver is primary driver
     * @param pIsPrimaryDriver True if primary driver. False otherwise.
     */
    public void setPrimaryDriver(boolean pIsPrimaryDriver) {
        mIsPrimaryDriver = pIsPrimaryDriver;
    }

    /**
     * Set screen mode for log view
     * @param pScreenMode Screen mode.
     */
    public void setScreenMode(int pScreenMode) {
        mScreenMode = pScreenMode;
    }

    @Override
    public boolean canShowEditedPrompt(boolean pIsPrimaryDriver) {
        // Only show edit prompt if app is in foreground, we have access to edits, correct primary driver is active, and the screen mode is not mode 3
        boolean lPrimaryDriverMatchesActiveDriver = mLoginApplication.isPrimaryDriverActive() == pIsPrimaryDriver;
        // Edit access is checked for the same driver as the match test above, the one passed as the
        // argument.
        boolean lAllowAccessToEdits = HOSApplication.getInstance().allowAccessToEdits(pIsPrimaryDriver, false);
        // All four conditions must hold; a screen mode of 3 suppresses the prompt even when every
        // other check passes.
        return IgnitionApp.getInstance().isAppInForeground() && lAllowAccessToEdits && lPrimaryDriverMatchesActiveDriver && mScreenMode != IHosUi.SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW;
    }

    /**
     * This view model never blocks the Canada DVIR inspection prompt.
     */
    @Override
    public boolean canShowCanadaDvirInspectionPrompt() {
        return true;
    }

    /**
     * This view model never blocks the UVA review.
     */
    @Override
    public boolean canShowUvaReview() {
        return true;
    }
}

/*
 * View model for the email log request screen; it decides whether the edited-logs prompt may be
 * shown, which needs the stored driver to match, edit access, and the app in the foreground.
 */
package com.dorderix.hos.ui.emaillogrequest.presenter;

import android.app.Application;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;

import java.util.Locale;

public class EmailLogRequestViewModel extends BaseViewModel<IBaseContract.View>
{

    private static final String
            LOG_TAG =
            EmailLogRequestViewModel.class.getSimpleName();

    /**
     * Defaults to the co-driver until setPrimaryDriver() is called.
     */
    private boolean mIsPrimaryDriver = false;

    public EmailLogRequestViewModel(Application application)
    {
        super(application);
    }

    @Override
    public boolean canShowEditedPrompt(boolean isPrimaryDriver)
    {
        boolean isSameDriver = mIsPrimaryDriver == isPrimaryDriver;
        // Uses the stored flag, which equals the argument whenever isSameDriver is true, so the
        // combined result is unaffected.
        boolean canEditLogs = HOSApplication.getInstance().allowAccessToEdits(mIsPrimaryDriver, false);
        boolean isAppInForeground = IgnitionApp.getInstance().isAppInForeground();
        // For example, a foreground app with edit access, but asked about the other driver,
        // returns false.
        boolean canShowEditedPrompt = canEditLogs && isSameDriver && isAppInForeground;

        Logger.get().d(LOG_TAG,
                String.format(Locale.US, "canShowEditedPrompt(): returning %1$b for %2$s", canShowEditedPrompt, isPrimaryDriver ? "primary driver" : "co-driver"));

        return canShowEditedPrompt;
    }

    public void setPrimaryDriver(boolean isPrimaryDriver)
    {
        mIsPrimaryDriver = isPrimaryDriver;
    }
}

/*
 * Builds and shows the confirm/reject prompt for host edits to a driver's log. The message text
 * comes from HOSApplication, and its ELD flag is chosen from the driver's HOS module mode, the
 * linked-source flag and the caller's ELD scenario. The title depends on whether the driver is
 * primary or co-driver, and the prompt type depends on ELD mode. The dialog is started on the
 * given view, with the primary flag stored in an extras bundle.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.os.Bundle;

import com.dorderix.container.Container;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.xrsmainlibs.R;

public class HostDriverLogEditAction {

    public static void handleIsEdited(boolean isPrimaryDriver, boolean isLinkedSource, boolean isELDScenario, IBaseContract.View view) {

        LoginApplication loginApp = LoginApplication.getInstance();
        HOSApplication hosApp = HOSApplication.getInstance();
        HOSModule hosModule = Config.getInstance().getHosModule(loginApp.getDriverSession(isPrimaryDriver).getDriverId());

        String promptMessage;
        // Under co-login the driver's name and a newline head the message and that driver's own
        // flag is passed; a single login always asks for the primary driver's message.
        if (loginApp.isCoLogin()) {
            promptMessage = loginApp.getDriver(isPrimaryDriver).getName() + "\n";
            // For a non-linked source the host mode overrides isELDScenario, with mixed mode
            // forcing false and ELD mode forcing true; a linked source always uses the caller's
            // flag.
            if (!isLinkedSource && hosModule.isMixedHostMode()) {
                promptMessage = promptMessage.concat(hosApp.getHosLogEditPromptMessage(isPrimaryDriver, false));
            } else if (!isLinkedSource && hosModule.isEldHostMode()) {
                promptMessage = promptMessage.concat(hosApp.getHosLogEditPromptMessage(isPrimaryDriver, true));
            } else {
                promptMessage = promptMessage.concat(hosApp.getHosLogEditPromptMessage(isPrimaryDriver, isELDScenario));
            }
        } else {
            if (!isLinkedSource && hosModule.isMixedHostMode()) {
                promptMessage = hosApp.getHosLogEditPromptMessage(true, false);
            } else if (!isLinkedSource && hosModule.isEldHostMode()) {
                promptMessage = hosApp.getHosLogEditPromptMessage(true, true);
            } else {
                promptMessage = hosApp.getHosLogEditPromptMessage(true, isELDScenario);
            }
        }

        Context context = Container.getInstance().resolve(Context.class);
        String promotTitle = isPrimaryDriver ? context.getString(R.string.hos_log_edit_title_for_driver) : context.getString(R.string.hos_log_edit_title_for_co_driver);
        // ELD host mode alone selects 32776 even when the source is not linked; otherwise 32776
        // needs both a linked source and an ELD scenario.
        int promptType = (isLinkedSource && isELDScenario) || hosModule.isEldHostMode() ?
                32776 :
                32770;
        Bundle extras = new Bundle();
        extras.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        // Cleared before the confirm activity is started.
        BaseActivity.mHasHomeMenu = false;
        // The second-to-last argument is true only for the co-driver.
        view.startConfirmActivityCannotGoBack(
                false,
                promotTitle,
                null,
                true,
                promptMessage,
                null,
                null,
                promptType,
                isPrimaryDriver == false,
                extras);
    }
}

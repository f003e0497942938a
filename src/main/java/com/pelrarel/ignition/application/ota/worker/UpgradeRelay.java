/*
 * Installs downloaded relay firmware into the OBC through the OTA application singleton. talkToObc
 * sets the global in-upgrade flag and returns the result of upgradeObc; any exception is logged
 * and yields false. completeUpgradeObc runs in finally after success and failure alike, with the
 * same message callback.
 */
package com.pelrarel.ignition.application.ota.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.worker.TalkToObc;

public class UpgradeRelay extends TalkToObc<Boolean>
{
    private static final String LOG_TAG = UpgradeRelay.class.getSimpleName();
    //-------------------------------------------------------------------------------------
    // Protected methods
    //-------------------------------------------------------------------------------------

    @Override
    protected Boolean talkToObc(IOnUpdateMessage home)
    {
        OTAApplication otaApplication = OTAApplication.getInstance();

        try
        {
            // The flag is set before the upgrade starts and is not cleared in this method.
            IgnitionGlobals.setInObcUpgrade(true);
            return otaApplication.upgradeObc(home);
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "upgrade Relay failed! ", e);
        }
        finally
        {
            // Runs even when upgradeObc returns normally, so the completion step follows every
            // attempt.
            otaApplication.completeUpgradeObc(home);
        }
        return false;
    }
}

/*
 * Installs downloaded RT2 firmware into the OBC through the OTA application singleton. talkToObc
 * sets the global in-upgrade flag and returns the result of upgradeRt2; any exception is logged
 * and yields false. completeUpgradeRt2 runs in finally after success and failure alike, with the
 * same message callback.
 */
package com.pelrarel.ignition.application.ota.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.worker.TalkToObc;

/**
 * Implements the {@link TalkToObc} interface for performing a downloaded RT2 firmware upgrade.
 */
public class UpgradeRt2 extends TalkToObc<Boolean>
{
    //-------------------------------------------------------------------------------------
    // Private constants
    //-------------------------------------------------------------------------------------

    private static final String LOG_TAG = UpgradeRt2.class.getSimpleName();

    //-------------------------------------------------------------------------------------
    // Protected methods
    //-------------------------------------------------------------------------------------


    @Override
    protected Boolean talkToObc(IOnUpdateMessage onUpdateMessage)
    {
        OTAApplication otaApplication = OTAApplication.getInstance();
        try
        {
            // The flag is set before the upgrade starts and is not cleared in this method.
            IgnitionGlobals.setInObcUpgrade(true);
            return otaApplication.upgradeRt2(onUpdateMessage);
        }
        catch(Exception e)
        {
            Logger.get().e(LOG_TAG, "upgrade RT2 failed! ", e);
        }
        finally
        {
            // Runs even when upgradeRt2 returns normally, so the completion step follows every
            // attempt.
            otaApplication.completeUpgradeRt2(onUpdateMessage);
        }

        // Reached only after an exception, which has already been logged.
        return false;
    }
}

/*
 * Reads the linked OBC's version information and hands it to the OTA application, returning
 * whether an OBC download is needed or possible. talkToObc takes the OBC lock, refreshes the OBC
 * info through the vehicle application, reads the entry and releases the lock in finally. When an
 * entry is available, a manual check only records the current versions. An automatic check
 * triggers the OBC OTA unless the session is offline; offline, it records the versions and returns
 * false. Call setIsFromManualOta before the check runs to choose the manual path; the default is
 * the automatic one.
 */
package com.pelrarel.ignition.application.ota.worker;

import android.bluetooth.BluetoothAdapter;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.ignition.worker.TalkToObc;

/**
 * Implements the {@link TalkToObc} interface to check for OBC firmware update.
 * 
 */
public class ObcVersionCheck extends TalkToObc<Boolean>
{
    private static final String LOG_TAG = ObcVersionCheck.class.getSimpleName();

    /**
     * Read once in talkToObc; false selects the automatic path.
     */
    private boolean mIsFromManualOta = false;
    //-------------------------------------------------------------------------------------
    // Protected methods
    //-------------------------------------------------------------------------------------

    @Override
    protected Boolean talkToObc(IOnUpdateMessage home)
    {
        InfoObcEntry obcVerEntry = null;
        // A null OBC skips the lock and leaves the entry null, which leads to the no-entry branch
        // below.
        IObc obc = Container.getInstance().resolve(IObcManager.class).get();
        
        if (obc != null)
        {
            // If the lock cannot be obtained, an error is logged, the entry stays null and no
            // version check is done.
            if (obc.waitForLock())
            {                              
                try
                {
                    // The entry is read only after updateObcInfo reports success; otherwise it
                    // stays null.
                    if (VehicleApplication.getInstance().updateObcInfo())
                    {
                        obcVerEntry = VehicleApplication.getLinkedObc().getInfoObcEntry();
                    }
                }
                finally
                {
                    // Releasing the lock in finally frees it even if updateObcInfo or the entry
                    // read throws.
                    obc.releaseLock();
                }
            }
            else
            {
                Logger.get().e(LOG_TAG, "talkToObc(): failed to obtain OBC lock. Did not perform version check!");
            }
        }
                        
        // Despite its name, it holds the method's answer, taken from isNeedDownloadObc or from the
        // no-entry rules below.
        boolean mainFileDownloaded;
        OTAApplication otaApplication = OTAApplication.getInstance();
        if (obcVerEntry != null )
        {
            if(mIsFromManualOta)
            {
                otaApplication.setCurrentObcVersionInfo(obcVerEntry.getMainProVer(),obcVerEntry.getCoProVer()
                        ,obcVerEntry.getJurProVer(),obcVerEntry.getTollProVer(),obcVerEntry.isRelayDevice());
            }
            else
            {
                if(!IgnitionSession.getInstance().isOffline(true))
                {
                otaApplication.triggerObcOta(obcVerEntry.getMainProVer(),obcVerEntry.getCoProVer()
                        ,obcVerEntry.getJurProVer(),obcVerEntry.getTollProVer(),obcVerEntry.isRelayDevice());

                }
                else
                {
                    otaApplication.setCurrentObcVersionInfo(obcVerEntry.getMainProVer(),obcVerEntry.getCoProVer()
                            ,obcVerEntry.getJurProVer(),obcVerEntry.getTollProVer(),obcVerEntry.isRelayDevice());
                    return false;
                }
            }
            // Only reached when the versions were recorded on the manual path or the OTA was
            // triggered online.
            mainFileDownloaded = otaApplication.isNeedDownloadObc();
        }
        else
        {
            // Without an entry, an automatic check or Bluetooth being off gives false. A manual
            // check with Bluetooth on gives true, records "unknown_version" for all four versions
            // and passes true as the relay-device flag.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || !mIsFromManualOta)
            {
                mainFileDownloaded = false;
            }
            else
            {
                mainFileDownloaded = true;
                otaApplication.setCurrentObcVersionInfo(
                        "unknown_version",
                        "unknown_version",
                        "unknown_version",
                        "unknown_version",
                        true);
            }
        }
        
        return mainFileDownloaded;
    }

    public void setIsFromManualOta(boolean isFromManualOta)
    {
        mIsFromManualOta = isFromManualOta;
    }
}

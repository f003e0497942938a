/*
 * Reads the current AVL record from the OBC resolved from the container and returns the success
 * flag and the record as a tuple. The OBC lock is held for the whole exchange. In full mode it
 * enables continuous mode and connects first, then refreshes OBC info after a successful read and
 * passes the version details to OTAApplication. In AVL-only mode it reads without connecting. Each
 * non-null record is also stored as the global last AVL data.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.worker.TalkToObc;

public class ReadAvlData extends TalkToObc<Tuple<Boolean, AvlData>>
{
    private static final String LOG_TAG = ReadAvlData.class.getSimpleName();

    /**
     * When true, the connect call and the OBC info refresh are skipped.
     */
    private final boolean mReadOnlyAvl;

    public ReadAvlData(final boolean readOnlyAvl)
    {
        mReadOnlyAvl = readOnlyAvl;
    }

    @Override
    protected Tuple<Boolean, AvlData> talkToObc(final IOnUpdateMessage toastResponder)
    {
        IObcManager obcManager = Container.getInstance().resolve(IObcManager.class);
        AvlData result = null;
        boolean isSuccess = false;
        IObc obc = obcManager.get();

        // With no OBC the method returns false with a null record.
        if (obc != null)
        {
            try
            {
                // If the lock is not obtained, nothing is read and the method returns false with a
                // null record.
                if (obc.waitForLock())
                {
                    try
                    {
                        // A fixed one-second pause after taking the lock, before any OBC call.
                        GenUtils.pause(1000);
                        if (!mReadOnlyAvl)
                        {
                            obc.setIsContinuousModeSupported(true);
                            obc.connect();
                        }
                        Logger.get().d(LOG_TAG, "talkToObc(): retrieve current AVL");
                        // A null record leaves isSuccess false, and the global last AVL data is
                        // not updated.
                        result = obc.retrieveCurrentAvl();
                        if (result != null)
                        {
                            IgnitionGlobals.setLastAvlData(result);
                            if (!mReadOnlyAvl)
                            {
                                Logger.get().d(LOG_TAG, "talkToObc(): get OBC info");
                                getObcInfo();
                            }

                            // Success is set only after getObcInfo returns. If getObcInfo throws,
                            // the outer catch returns the record already read together with false.
                            isSuccess = true;
                        }
                        else
                        {
                            Logger.get().e(LOG_TAG, "talkToObc(): failed to retrieve AVL data!");
                        }
                    }
                    finally
                    {
                        // Released even when the read throws; the outer catch then logs the
                        // exception.
                        obc.releaseLock();
                    }
                }
                else
                {
                    Logger.get().e(LOG_TAG, "talkToObc(): failed to obtain OBC lock!");
                }
            }
            catch (Exception e)
            {
                // Any exception is logged here, including one from waitForLock or releaseLock, and
                // the tuple is built from whatever was set before it.
                Logger.get().e(LOG_TAG, "talkToObc(): Exception", e);
            }
        }
        return new Tuple<>(isSuccess, result);
    }

    private void getObcInfo()
    {
        InfoObcEntry infoObcEntry = null;
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        // OBC info is read only when updateObcInfo reports true; otherwise the OTA version details
        // are left unchanged.
        if (vehicleApplication.updateObcInfo())
        {
            infoObcEntry = VehicleApplication.getLinkedObc().getInfoObcEntry();
        }

        if (infoObcEntry != null)
        {
            OTAApplication.getInstance().setCurrentObcVersionInfo(
                    infoObcEntry.getMainProVer(),
                    infoObcEntry.getCoProVer(),
                    infoObcEntry.getJurProVer(),
                    infoObcEntry.getTollProVer(),
                    infoObcEntry.isRelayDevice());
        }
    }
}

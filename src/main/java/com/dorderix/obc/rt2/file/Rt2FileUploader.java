/*
 * Performs the RT2 file-transfer greeting for the inherited upload flow, using whichever OBC the
 * manager holds at the moment of the call. It builds a type-2 BaseRT2Command and sends the
 * file-transfer string with no network part. The upload may proceed only when the device replies
 * exactly RECV_READY.
 */
package com.dorderix.obc.rt2.file;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.rt2.command.IBaseRT2Command;
import com.dorderix.obc.contract.rt2.file.IRt2FileUploader;
import com.dorderix.obc.contract.rt2.response.ISendGreetingResult;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.obc.file.RtBaseFileUploader;
import com.dorderix.obc.rt2.command.BaseRT2Command;

/**
 *  RT2 file uploader
 *
 */
public class Rt2FileUploader extends RtBaseFileUploader implements IRt2FileUploader
{
    private static final String LOG_TAG = Rt2FileUploader.class.getSimpleName();
    private final IObcManager mObcManager;

    public Rt2FileUploader()
    {
        // The manager is resolved once, but the current OBC is read on every call, so an OBC
        // switched between uploads is picked up.
        mObcManager = Container.getInstance().resolve(IObcManager.class);
    }

    /**
     * fileType is not used in this greeting step.
     */
    protected boolean sendGreeting(int fileType)
    {
        Logger.get().i(LOG_TAG, "RT2 upload file start");

        IObc obc = mObcManager.get();

        if (obc == null)
        {
            Logger.get().i(LOG_TAG, "RT2 upload file greeting failed - no current OBC connection");
            return false;
        }

        IBaseRT2Command baseRT2Command = new BaseRT2Command(obc, 2);
        // This sends the same 25-byte frame that BaseRT2Command builds for request type 2.
        ISendGreetingResult sendGreetingResult = baseRT2Command.sendGreeting("TPG-BTFileTransfer-456\0", "", RECV_READY);

        // A null result means the OBC had no channel, and false means a short read, an exception
        // or a different reply value; both cases are logged alike and return false.
        if (sendGreetingResult == null || !sendGreetingResult.getResult())
        {
            Logger.get().i(LOG_TAG, "RT2 upload file greeting failed");
            return false;
        }

        return true;
    }
}

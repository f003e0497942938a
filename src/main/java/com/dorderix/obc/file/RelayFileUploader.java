/*
 * Supplies the greeting step that the base uploader runs once the connection is open. It writes
 * the ten-byte upload command header for the file type to the channel, then waits for a one-byte
 * acknowledgement and lets the transfer go on only when that byte is zero.
 */
package com.dorderix.obc.file;

import com.dorderix.container.Logger;
import com.dorderix.obc.contract.communication.IBluetoothChannel;
import com.dorderix.obc.contract.file.IRelayFileUploader;
import com.dorderix.obc.contract.type.IObc;

public class RelayFileUploader extends RtBaseFileUploader implements IRelayFileUploader
{    
    private static final String LOG_TAG = RelayFileUploader.class.getSimpleName();
    
    
    @Override
    protected boolean sendGreeting(int fileType)
    {
        IObc obc = mObcManager.get();
        IBluetoothChannel communicationChannel = (obc != null) 
                ? (IBluetoothChannel)obc.getCommunicationChannel() : null;
        if (communicationChannel == null)
        {
            return false;
        }
        Logger.get().i(LOG_TAG, "sendGreeting(): sending file upload command header");

        byte[] command = buildUploadCommandHeader(fileType);
        communicationChannel.sendBytes(command);
        
        // Any nonzero value fails the greeting, including -1, which readUploadAcknowledgement
        // returns when no byte arrives or there is no channel.
        int resp = readUploadAcknowledgement();
        Logger.get().i(LOG_TAG, "sendGreeting(): resp=" + resp);
        if (resp != 0)
        {
            Logger.get().i(LOG_TAG, "sendGreeting(): greeting failed: " + resp);
            return false;
        }

        return true;
    }
}

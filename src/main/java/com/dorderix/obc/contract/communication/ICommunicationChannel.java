package com.dorderix.obc.contract.communication;

import com.dorderix.obc.contract.command.command.IObcDownloadFileCommand;
import com.dorderix.obc.contract.command.command.IObcEventsCommand;
import com.dorderix.obc.contract.command.command.IObcExtendedCommand;
import com.dorderix.obc.contract.command.command.IObcSimpleCommand;
import com.dorderix.obc.contract.command.command.IObcUploadFileCommand;
import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;
import com.dorderix.obc.contract.command.response.IObcEventsResponse;
import com.dorderix.obc.contract.command.response.IObcResponse;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.obc.contract.command.response.IObcUploadFileResponse;

public interface ICommunicationChannel {
    /**
     * Disconnect
     * @param forceClose: whether to close even in continuous mode
     */
    void disconnect(boolean forceClose);

    /**
     * Should be changed while holding getLockObject, just like the send calls.
     */
    void setIsInContinuousMode(boolean isInContinuousMode);

    /**
     * Returns any object that will be used in synchronized calls
     */
    Object getLockObject();

    /** Returns true if connected */
    boolean connect(boolean incrementUsageCount);

    /**
     * Callers should check this before sending, since the send methods take no connect step.
     */
    boolean isOpen();

    /**
    * Sends a standard command to the OBC and receives a response.
    * @param command the command to send
    * @return the response to the command
    */
    IObcSimpleResponse sendSimpleCommand(IObcSimpleCommand command);

    /**
     * Uses the channel's default read timeout.
     */
    IObcResponse sendExtendedCommand(IObcExtendedCommand cmd);

    /**
     * Acts like the method above, with the read timeout overridden
     * @param overrideReadTimeoutMs read timeout to use for this call
     */
    IObcResponse sendExtendedCommand(IObcExtendedCommand cmd, int overrideReadTimeoutMs);

    /**
     * The send calls share one channel, so callers synchronize on getLockObject to keep request
     * and reply paired.
     */
    IObcUploadFileResponse sendUploadFileCommand(IObcUploadFileCommand cmd);

    /**
     * The returned response holds the file bytes in getFilePayload.
     */
    IObcDownloadFileResponse sendDownloadFileCommand(IObcDownloadFileCommand cmd);

    /**
     * Uses the channel's default read timeout.
     */
    IObcEventsResponse sendEventsCommand(IObcEventsCommand cmd);

    /**
     * Acts like the method above, with the read timeout overridden
     * @param overrideReadTimeoutMs read timeout to use for this call
     */
    IObcEventsResponse sendEventsCommand(IObcEventsCommand cmd, int overrideReadTimeoutMs);
}

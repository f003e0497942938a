package com.dorderix.obc.contract.command.command;

import com.dorderix.obc.contract.command.response.IObcResponse;

/**
 * This is a "low level" command type that supports extended commands.
 * Generally, extended commands have non-uniform requests/responses, which means
 * that we need to leverage the INTENTION of the command both
 * A) when constructing the request and
 * B) when interpreting the response
 *
 */
public interface IObcExtendedCommand extends IObcCommand {

    /**
     * The producer of a command instance is responsible for understanding how to interpret
     * the additional bytes that follow the "return code" received in the response to this command.
     * @param returnCode The initial "code" received from the protocol level in a response
     * @param responsePacket The packet of bytes received in the response
     * @return A specific object for this command/response instance
     */
    IObcResponse processResponse(int returnCode, byte[] responsePacket);

}

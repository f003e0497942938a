/*
 * Builds an XDATG request with no payload and wraps the returned status in a
 * GetDriverAssociationResponse; its flags mark it as neither a connect nor a disconnect command,
 * and as one that expects a reply.
 */
package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.GetDriverAssociationResponse;
import com.dorderix.obc.contract.command.command.IObcSimpleCommand;

/**
 * XDATG: Get Association State
 */
public class GetDriverAssociationCommand extends ObcCommand implements IObcSimpleCommand {

    public GetDriverAssociationCommand() {
        super("XDATG");
    }

    @Override
    public boolean isDisconnectCommand() { return false; }

    @Override
    public boolean isConnectCommand() { return false; }

    @Override
    public boolean doesHaveResponse() { return true; }

    @Override
    public GetDriverAssociationResponse processResponse(int status) {
        return new GetDriverAssociationResponse(status);
    }

    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        // An empty array, not null, so the request carries only its command name.
        return new byte[0];
    }
}

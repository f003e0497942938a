package com.dorderix.obc.contract.command.command;

import com.dorderix.obc.contract.command.response.IObcSimpleResponse;

/**
 * The standard command we issue to the OBC that returns a simple response
 *
 */
public interface IObcSimpleCommand extends IObcCommand {
    /**
     * @param returnCode The return code received from the OBC
     * @return A specific "response" type, which will depend on both the intention of the
     * command that generated the response and the specific return code we received
     */
    IObcSimpleResponse processResponse(int returnCode);

    /**
     * A false value lets the channel send the command without waiting for a reply code.
     */
    boolean doesHaveResponse();

    /**
     * Connect and disconnect commands are flagged so the channel can treat them apart from
     * ordinary requests.
     */
    boolean isConnectCommand();

    boolean isDisconnectCommand();
}

package com.dorderix.obc.contract.command.command;

/**
 * This is the low level representation of a command to the OBC.  It should be used descriptively
 * and is responsible only for serializing itself down to a stream of bytes for transport to the
 * OBC
 */
public interface IObcCommand {
    /**
     * Each call must yield the complete request as it is to be sent, since the channel sends this
     * array as one unit.
     */
    byte[] toByteArray();
}

package com.dorderix.obc.command.command;

/**
 * Provides simulated connect command.
 */
public class ConnectCommand extends SimpleCommand {

    /**
     * Constructor.
     */
    public ConnectCommand() {
        // Command type 0 marks the simulated connect command.
        super(0);
    }


    /** Returns true. */
    @Override
    public boolean isConnectCommand() { return true; }
}

package com.dorderix.obc.command.command;

/**
 * Provides simulated disconnect command.
 */
public class DisconnectCommand extends SimpleCommand {

    /**
     * Constructor.
     */
    public DisconnectCommand() {
        // Command type 1 marks the simulated disconnect command.
        super(1);
    }


    /**
     * Returns true.
     * @return true.
     */
    @Override
    public boolean isDisconnectCommand() { return true; }
}

package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.ObcSimpleResponse;
import com.dorderix.obc.contract.command.command.IObcSimpleCommand;
import com.dorderix.obc.contract.command.response.IObcSimpleResponse;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This purpose of this class is hide the simple command message assembly.
 */
public abstract class SimpleCommand extends ObcCommand implements IObcSimpleCommand {

    private static final byte[] EMPTY_ARRAY = new byte[0];
    private static final byte[] IGNORED_VALUE = BitConverter.getBytes2(0).getBytes();

    /**
     * The three fixed fields take two bytes each, so the payload is 6 bytes plus the text; with no
     * text it is exactly 6.
     */
    private static final int SIMPLE_COMMAND_TYPE_LENGTH = 2;
    private static final int VALUE_1_LENGTH = 2;
    private static final int VALUE_2_LENGTH = 2;

    private final int mSimpleCommandType;

    /**
     * Defines the prototype.
     *
     * @param simpleCommandType Specifies the simple command type.
     */
    public SimpleCommand(int simpleCommandType) {
        super("XSCMD");

        mSimpleCommandType = simpleCommandType;
    }

    @Override
    protected byte[] getCommandPayload() {
        byte[] commandType = getSimpleCommandType();
        byte[] value1 = getValue1();
        byte[] value2 = getValue2();
        byte[] text = getText();

        int textLength = text.length;
        int payloadLength = SIMPLE_COMMAND_TYPE_LENGTH + VALUE_1_LENGTH + VALUE_2_LENGTH + textLength;
        byte[] out = new byte[payloadLength];

        System.arraycopy(commandType, 0, out, 0, SIMPLE_COMMAND_TYPE_LENGTH);
        System.arraycopy(value1, 0, out, SIMPLE_COMMAND_TYPE_LENGTH, VALUE_1_LENGTH);
        System.arraycopy(value2, 0, out, (SIMPLE_COMMAND_TYPE_LENGTH + VALUE_1_LENGTH), VALUE_2_LENGTH);
        // The copy lengths are fixed, so subclasses must return exactly two bytes from getValue1
        // and getValue2.
        System.arraycopy(text, 0, out, (SIMPLE_COMMAND_TYPE_LENGTH + VALUE_1_LENGTH + VALUE_2_LENGTH), textLength);

        return out;
    }

    @Override
    public IObcSimpleResponse processResponse(int result) {
        return new ObcSimpleResponse(result);
    }

    private byte[] getSimpleCommandType() {
        TempBytes type = BitConverter.getBytes2(mSimpleCommandType);

        return type.getBytes();
    }

    /**
     * Gets the "0" value to be assembled into an array of bytes.
     *
     * @return A byte array.
     */
    protected byte[] getValue1(){
        return IGNORED_VALUE;
    }

    /**
     * Gets the "0" value to be assembled into an array of bytes.
     *
     * @return A byte array.
     */
    protected byte[] getValue2(){
        return IGNORED_VALUE;
    }

    /**
     * Gets the empty string to be assembled into an array of bytes.
     *
     * @return A byte array.
     */
    protected byte[] getText(){
        return EMPTY_ARRAY;
    }

    @Override
    public boolean doesHaveResponse() {
        return true;
    }

    @Override
    public boolean isConnectCommand() {
        return false;
    }

    @Override
    public boolean isDisconnectCommand() {
        return false;
    }
}

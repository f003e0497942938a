package com.dorderix.obc.command.command;

import com.dorderix.obc.contract.command.command.IObcCommand;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This purpose of this class is hide the command message assembly.
 */
public abstract class ObcCommand implements IObcCommand {

    private static final String LOG_TAG = ObcCommand.class.getSimpleName();

    private static final int MESSAGE_TYPE_LENGTH = 5;
    private static final int MESSAGE_LENGTH = 2;
    private static final int CHECKSUM_LENGTH = 2;

    private final String mCommandType;

    /**
     * Defines the prototype.
     *
     * @param commandType Specifies the command type.
     */
    ObcCommand(String commandType) {
        mCommandType = commandType;
    }

    /**
     * Assembles a given command into an array of bytes. This is used to transmit a command to an
     * OBC device.
     *
     * @return A byte array.
     */
    @Override
    public byte[] toByteArray() {
        byte[] commandType = getCommandType();
        byte[] commandPayload = getCommandPayload();

        int payloadLength = commandPayload.length;
        // The total counts the header and trailing checksum as well as the payload, so a 2-byte
        // payload gives 2 + 5 + 2 + 2 = 11, and that total is what the length field carries.
        int msgLength = payloadLength + MESSAGE_TYPE_LENGTH + MESSAGE_LENGTH + CHECKSUM_LENGTH;

        TempBytes length = BitConverter.getBytes2(msgLength);
        byte[] out = new byte[msgLength];
        int offset = 0;

        // Exactly five bytes of the command type are copied, so the type string must encode to at
        // least five bytes or this copy throws.
        System.arraycopy(commandType, 0, out, offset, MESSAGE_TYPE_LENGTH);
        offset += MESSAGE_TYPE_LENGTH;

        System.arraycopy(length.getBytes(), 0, out, offset, (int) length.length());
        offset += length.length();

        System.arraycopy(commandPayload, 0, out, offset, payloadLength);
        offset += payloadLength;

        // The checksum covers the type, the length and the payload, which is every byte written
        // before it; masking with 0x0FF adds each byte as 0 to 255 rather than as a signed value.
        int sum = 0;
        for (int i = 0; i < offset; i++) {
            sum += out[i] & 0x0FF;
        }

        // The length variable is reused here to hold the two-byte checksum, which fills the last
        // CHECKSUM_LENGTH bytes of the message.
        length = BitConverter.getBytes2(sum);
        length.copyTo(out, offset);

        return out;
    }

    /**
     * Gets the command payload.
     *
     * @return A byte array.
     */
    protected abstract byte[] getCommandPayload();

    private byte[] getCommandType() {
        TempBytes type = BitConverter.getBytes(mCommandType);

        return type.getBytes();
    }
}

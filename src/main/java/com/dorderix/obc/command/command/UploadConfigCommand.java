package com.dorderix.obc.command.command;

import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;

/**
 * This purpose of this class is hide the config upload command message assembly.
 */
public class UploadConfigCommand extends SimpleCommand {

    private final int mNumberOfPairs;
    private final int mLength;
    private final String mConfigInfo;

    /**
     * Defines the prototype.
     *
     * @param numberOfPairs The number of name-value pairs included in the config info sub-command.
     * @param lengthOfConfig The length of the config information (CRLF-separated).
     * @param configInfo The CRLF-separated name-value pair data as a string.
     */
    public UploadConfigCommand(int numberOfPairs, int lengthOfConfig, String configInfo){
        // Simple command type 2.
        super(2);

        mNumberOfPairs = numberOfPairs;
        mLength = lengthOfConfig;
        mConfigInfo = configInfo;
    }

    @Override
    protected byte[] getValue1() {
        TempBytes bytes = BitConverter.getBytes2(mNumberOfPairs);

        return bytes.getBytes();
    }

    @Override
    protected byte[] getValue2() {
        // Value 2 sends the length passed in by the caller, not a length computed from the text,
        // so the two can differ.
        TempBytes bytes = BitConverter.getBytes2(mLength);

        return bytes.getBytes();
    }

    @Override
    protected byte[] getText() {
        // The config text is carried in the text field after the two values.
        TempBytes bytes = BitConverter.getBytes(mConfigInfo);

        return bytes.getBytes();
    }
}

package com.dorderix.obc.command.command;

import com.dorderix.container.Logger;
import com.dorderix.obc.command.response.ObcDownloadFileResponse;
import com.dorderix.obc.contract.command.command.IObcDownloadFileCommand;
import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;

/**
 * XFILE - by URI version
 */
public class DownloadFileCommand extends ObcCommand implements IObcDownloadFileCommand {

    private static final String LOG_TAG = DownloadFileCommand.class.getSimpleName();

    /** Obc command XFILE fixed payload length: 1 byte flags. */
    private static final int PAYLOAD_LENGTH = 1;

    /** Remote file path for downloading to Obc device. */
    private final String mObcFilePath;


    /**
     * Constructor.
     *
     * @param remoteUrl URL for downloading the file to be added to ObcCommand
     */
    public DownloadFileCommand(String remoteUrl) {
        super("XFILE");
        mObcFilePath = getRemoteFilePath(remoteUrl);
    }


    /**
     * Gets the remote file path by its URI.
     *
     * @param remoteUrl the URI of the file to be downloaded to the ObcCommand.
     * @return the remote file path on obc device.
     */
    private String getRemoteFilePath(String remoteUrl) {
        String result;
        try {
            // Keeps the text after the last slash, so a URL ending in "/" yields an empty file
            // name. A null URL throws here and is caught below.
            String fileName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
            result = "/xataturnpike/bin/" + fileName;
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "getRemotePathByUrl(): error parsing URL\uff1a " + remoteUrl, e);
            // Falls back to a fixed error path instead of failing the command.
            result = "/xataturnpike/bin/fileUri.error";
        }

        return result;
    }


    /**
     * Gets the obc command payload.
     *
     * @return the payload.
     */
    @Override
    protected byte[] getCommandPayload() {
        byte[] payload = new byte[PAYLOAD_LENGTH];
        // The single flags byte is always 2.
        payload[0] = 2;
        return payload;
    }


    /**
     * Returns ObcDownloadFileResponse.
     *
     * @param status the status returned from the command.
     * @param text the entity payload returned from the command.
     * @return ObcDownloadFileResponse.
     */
    @Override
    public IObcDownloadFileResponse processResponse(int status, byte[] text) {
        return new ObcDownloadFileResponse(status, text);
    }


    /**
     * Return the remote file path on obc device.
     * @return the file path.
     */
    @Override
    public final String getObcFilePath() {
        return mObcFilePath;
    }


    /**
     * Calculate checksum of the payload. </br>
     * Checksum is calculated by summing up all the bytes, inverting the result
     * and then adding one (1).
     *
     * @param payload the payload to calculate checksum for.
     * @param length the length of the payload.
     *
     * @return the checksum.
     */
    @Override
    public int calculateChecksum(byte[] payload, int length) {
        // Only the first min(length, payload.length) bytes are summed, so an oversized length
        // cannot overrun the array.
        final int size = Math.min(length, payload.length);

        int byteSum = 0;
        for (int i = 0; i < size; i++) {
            byteSum += payload[i] & 0xFF;
        }

        // This is the two's-complement negation of the unsigned byte sum, so sum + checksum == 0.
        // For example, bytes 1 and 2 give -3.
        return (~byteSum + 1);
    }
}

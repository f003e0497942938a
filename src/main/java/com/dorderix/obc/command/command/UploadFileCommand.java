package com.dorderix.obc.command.command;

import com.dorderix.obc.command.response.ObcUploadFileResponse;
import com.dorderix.obc.contract.command.command.IObcUploadFileCommand;
import com.dorderix.obc.contract.command.response.IObcUploadFileResponse;
import com.dorderix.utility.BitConverter;

/**
 * This purpose of this class is hide the file upload command message assembly.
 */
@SuppressWarnings("unused")
public class UploadFileCommand extends ObcCommand implements IObcUploadFileCommand {

    private static final int PAYLOAD_LENGTH = 1;

    private final int mPostUploadInstructions;
    private final byte[] mFileImage;
    private final int mFileType;
    private final int mObcFileMode;
    private final String mObcFilePath;


    /**
     * Defines the prototype.
     *
     * @param fileType The file type. This determines the destination path and mode on the Obc.
     * @param postUploadInstructions The instructions for the Obc Hotspot to execute after the
     *                               file transfer completes.
     * @param fileImage The binary data that represents the file to be uploaded.
     */
    public UploadFileCommand(int fileType, int postUploadInstructions, byte[] fileImage){
        super("XUPLD");

        mPostUploadInstructions = postUploadInstructions;
        mFileImage = fileImage;

        // The file type picks the destination path and the mode. The modes are decimal values of
        // the octal permissions shown; for example 504 is octal 0770.
        switch (fileType) {
            case 0:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/routeTracker";
                mObcFileMode = 504;  //octal 0770;  -rwxrwx---
                break;
            case 1:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/coprocessor";
                mObcFileMode = 432;  //octal 0660;  -rw-rw----
                break;
            case 2:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/JC.bin";
                // Decimal 400 is octal 0620.
                mObcFileMode = 400;  //octal 0620;  -rw--w----
                break;
            case 3:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/TRC.bin";
                mObcFileMode = 400;  //octal 0620;  -rw--w----
                break;
            case 4:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/XRSConstants";
                mObcFileMode = 400;  //octal 0620;  -rw--w----
                break;
            case 5:
                // Types 5 and 6 are sent to the device as type 4 but are written to their own
                // paths.
                mFileType = 4;
                mObcFilePath = "/xataturnpike/bin/UserList.json";
                mObcFileMode = 400;  //octal 0620;  -rw--w----
                break;
            case 6:
                mFileType = 4;
                mObcFilePath = "/xataturnpike/bin/udpDiagnosticRecords.json";
                mObcFileMode = 400;  //octal 0620;  -rw--w----
                break;
            // Unknown file types are written to a test file.
            default:
                mFileType = fileType;
                mObcFilePath = "/xataturnpike/bin/testfile.txt";
                mObcFileMode = 432;  //octal 0660;  -rw-rw----
                break;
        }
    }

    @Override
    protected byte[] getCommandPayload() {
        byte[] out = new byte[PAYLOAD_LENGTH];

        // Only the low byte of the file type goes into the payload.
        out[0] = (byte) mFileType;

        return out;
    }

    /**
     * Gets the post upload instructions.
     *
     */
    @Override
    public int getPostUploadInstructions() {
        return mPostUploadInstructions;
    }

    /**
     * Gets the file image as a byte array.
     *
     */
    @Override
    public byte[] getFileImage() {
        return mFileImage;
    }

    /**
     * Gets the Obc file path.
     *
     */
    @Override
    public String getObcFilePath() {
        return mObcFilePath;
    }

    /**
     * Gets the Obc file mode.
     *
     */
    @Override
    public int getObcFileMode() {
        return mObcFileMode;
    }

    /**
     * Calculates the two's complement of the sum of the data bytes. Usable for partial file
     * transfers.
     *
     * @param data Specifies the data bytes.
     * @param length Specifies the number of bytes to include in the checksum.
     * @return The checksum value.
     */
    @Override
    public int calculateChecksum(byte[] data, int length) {
        int sum = 0;

        // The count is limited by the array length, so a length larger than the data cannot read
        // past the end.
        int num = Math.min(length, data.length);
        for (int i = 0; i < num; i++) {
            sum += data[i] & 0xFF;
        }

        // Adding the two's complement of the sum to the sum gives zero; for example a sum of 3
        // returns -3.
        sum = ~sum + 1;

        return sum;
    }

    /**
     * Calculates the two's complement of the sum of the unsigned integers read every 4 bytes,
     * excluding the last 4 bytes of the data.
     *
     * @param data Specifies the data bytes.
     * @return The header checksum.
     */
    @Override
    public int calculateHeaderChecksum(byte[] data) {
        int sum = 0;

        // The last four bytes are left out, and so is any trailing group shorter than four bytes.
        // An array of four bytes or fewer produces a sum of 0.
        for (int i = 0; i < data.length - 4; i += 4) {
            sum += BitConverter.bytes2UInt(data, i);
        }

        sum = ~sum  + 1;

        return sum;
    }

    /**
     * Gets the error string associated with a given error code.
     *
     * @param error Specifies an error code.
     * @return The error string.
     */
    @Override
    public String replyToText(int error) {
        String result;

        switch (error) {

            // Codes with no entry here are returned as their decimal text.
            case RECV_READY:
                result = "READY";
                break;
            case RECV_FILE_ERROR_INVALID_HEADER:
                result = "INVALID_HEADER";
                break;
            case RECV_FILE_ERROR_INVALID_PATH_LENGTH:
                result = "INVALID_PATH_LENGTH";
                break;
            case RECV_FILE_ERROR_INVALID_FILENAME:
                result = "INVALID_FILENAME_OR_PATH";
                break;
            case RECV_FILE_ERROR_INADEQUATE_FREE_SPACE:
                result = "INADEQUATE_FREE_SPACE";
                break;
            case RECV_FILE_ERROR_INADEQUATE_RAM:
                result = "INADEQUATE_RAM";
                break;
            case RECV_FILE_COMPLETED:
                result = "COMPLETED";
                break;
            case RECV_FILE_ERROR_OPENING_DEST_FILE:
                result = "ERROR_OPENING_DEST_FILE";
                break;
            case RECV_FILE_ERROR_READING_FILE_PACKET:
                result = "ERROR_READING_FILE_PACKET";
                break;
            case RECV_FILE_ERROR_INVALID_CHECKSUM:
                result = "INVALID_CHECKSUM";
                break;
            case RECV_FILE_ERROR_CANNOT_CHMOD:
                result = "CANNOT_CHMOD";
                break;
            case RECV_FILE_ERROR_CANNOT_DELETE_FILE:
                result = "CANNOT_DELETE_FILE";
                break;
            case RECV_FILE_ERROR_DEST_FILE_IS_DIR:
                result = "ERROR_DEST_FILE_IS_DIR";
                break;
            case RECV_FILE_ERROR_RENAMING_DEST_FILE:
                result = "ERROR_RENAMING_DEST_FILE";
                break;
            default:
                result = Integer.toString(error);
                break;
        }

        return result;
    }

    @Override
    public IObcUploadFileResponse processResponse(int result) {
        return new ObcUploadFileResponse(result);
    }
}

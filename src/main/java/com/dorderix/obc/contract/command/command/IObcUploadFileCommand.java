package com.dorderix.obc.contract.command.command;

import androidx.annotation.IntDef;

import com.dorderix.obc.contract.command.response.IObcUploadFileResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IObcUploadFileCommand extends IObcCommand {

    // From OBC command list
    int RECV_FILE_ERROR_INVALID_HEADER = 1000000;
    /**
     * These codes are consecutive from 1000000 and must stay in line with the OBC command list;
     * replyToText maps them to text.
     */
    int RECV_FILE_ERROR_INVALID_PATH_LENGTH = 1000001;
    int RECV_FILE_ERROR_INVALID_FILENAME = 1000002;
    int RECV_FILE_ERROR_INADEQUATE_FREE_SPACE = 1000003;
    int RECV_FILE_ERROR_INADEQUATE_RAM = 1000004;
    int RECV_FILE_ERROR_OPENING_DEST_FILE = 1000005;
    int RECV_FILE_ERROR_READING_FILE_PACKET = 1000006;
    int RECV_FILE_ERROR_INVALID_CHECKSUM = 1000007;
    int RECV_FILE_ERROR_CANNOT_CHMOD = 1000008;
    int RECV_FILE_ERROR_CANNOT_DELETE_FILE = 1000009;
    int RECV_FILE_ERROR_DEST_FILE_IS_DIR = 1000010;
    int RECV_FILE_ERROR_RENAMING_DEST_FILE = 1000011;
    /**
     * Same values as FILE_COMPLETED and FILE_CONTENT_RECEIVE_READY in IObcDownloadFileCommand.
     */
    int RECV_FILE_COMPLETED = 1000099;
    int RECV_READY = 100003;

    int calculateChecksum(byte[] fileImage, int fileLen);

    /**
     * The header has a checksum of its own, apart from the checksum over the file image.
     */
    int calculateHeaderChecksum(byte[] header);

    byte[] getFileImage();

    int getObcFileMode();

    /**
     * Returns the OBC file path where this upload command should write its file on the OBC
     */
    String getObcFilePath();

    /// Post upload instructions

    // Nothing to do after the file is uploaded
    int POST_UPLOAD_NONE = 0x0000;

    // Erase the data flash after the file is uploaded
    int POST_UPLOAD_ERASE_DATA_FLASH = 0x0001;

    // The application should be restarted after the file is uploaded
    int POST_UPLOAD_RESTART_APP = 0x0002;

    // Reboot the device after the file is uploaded
    int POST_UPLOAD_REBOOT_DEVICE = 0x0004;

    // The ECM should be programmed after the file is uploaded
    int POST_UPLOAD_PROGRAM_ECM = 0x0008;

    // Keep the constants after the file is uploaded
    int POST_UPLOAD_KEEP_CONSTANTS = 0x0010;


    /**
     * The flags are single bits, so they may be ORed together, for example RESTART_APP |
     * KEEP_CONSTANTS gives 0x0012.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            POST_UPLOAD_NONE,
            POST_UPLOAD_ERASE_DATA_FLASH,
            POST_UPLOAD_RESTART_APP,
            POST_UPLOAD_REBOOT_DEVICE,
            POST_UPLOAD_PROGRAM_ECM,
            POST_UPLOAD_KEEP_CONSTANTS,
    })
    @interface PostUploadInstructions {}

    /**
     * The value is a combination of PostUploadInstructions bits, and 0 means nothing is done
     * afterwards.
     */
    int getPostUploadInstructions();

    /**
     * Returns the response to the file upload
     */
    IObcUploadFileResponse processResponse(int result);

    /**
     * Turns a RECV_FILE_* reply code into readable text for logs.
     */
    String replyToText(int commandReply);

    //------------------------------------------------------------------------
    // UploadFileType
    //------------------------------------------------------------------------
    String TRC_FILE = "TRC.bin";
    String JC_FILE = "JC.bin";
    String CP_FILE = "coprocessor";
    String MP_FILE = "routeTracker";
    String TEST_FILE = "testfile.txt";
    String CONFIG_FILE = "XRSConstants";

    int UPLOAD_APPLICATION = 0;
    int UPLOAD_COPROCESSOR = 1;
    int UPLOAD_JURISDICTION = 2;
    int UPLOAD_TOLL_ROAD = 3;
    int UPLOAD_OTHER_FILE = 4;
    /**
     * UPLOAD_CONFIGURATION has the same value 4 as UPLOAD_OTHER_FILE, so the two cannot be told
     * apart once a type is stored.
     */
    int UPLOAD_CONFIGURATION = 4;
    int UPLOAD_DRIVERS_LIST = 5;
    int UPLOAD_UDP_DIAGNOSTIC_INFO = 6;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            UPLOAD_APPLICATION,
            UPLOAD_COPROCESSOR,
            UPLOAD_JURISDICTION,
            UPLOAD_TOLL_ROAD,
            UPLOAD_OTHER_FILE,
            UPLOAD_DRIVERS_LIST,
            UPLOAD_UDP_DIAGNOSTIC_INFO
    })
    @interface UploadFileType {}
}

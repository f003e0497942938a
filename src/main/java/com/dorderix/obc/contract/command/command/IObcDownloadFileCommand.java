/*
 * Describes a command that fetches a file from the OBC and turns the returned status and bytes
 * into a response.
 */
package com.dorderix.obc.contract.command.command;

import com.dorderix.obc.contract.command.response.IObcDownloadFileResponse;

public interface IObcDownloadFileCommand extends IObcCommand {

    /**
     * These codes match the upload command's RECV_FILE_ERROR_INVALID_HEADER, RECV_READY and
     * RECV_FILE_COMPLETED values.
     */
    int SEND_FILE_FAILED         = 1000000;
    int FILE_CONTENT_RECEIVE_READY = 100003;
    int FILE_READ                = 2;
    int FILE_COMPLETED           = 1000099;

    int calculateChecksum(byte[] fileImage, int fileLen);

    String getObcFilePath();

    IObcDownloadFileResponse processResponse(int status, byte[] fileData);
}

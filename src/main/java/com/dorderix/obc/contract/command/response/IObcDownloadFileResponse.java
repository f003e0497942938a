package com.dorderix.obc.contract.command.response;

/**
 * This is the response for OBC commands to download a file -- this also returns the actual file bytes
 */
public interface IObcDownloadFileResponse extends IObcSimpleResponse {

    // Reported when the file download failed
    byte ERROR_DOWNLOAD_FILE_FAILED = -3;


    /**
     * Holds the file bytes that were received, separate from the response code.
     */
    byte[] getFilePayload();
}

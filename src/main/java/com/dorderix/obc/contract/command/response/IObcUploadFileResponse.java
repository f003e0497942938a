/*
 * Upload result that carries only a response code, plus one extra failure code, -3.
 */
package com.dorderix.obc.contract.command.response;

public interface IObcUploadFileResponse extends IObcSimpleResponse {
    byte ERROR_UPLOAD_FILE_FAILED = -3;
}

/*
 * Holds only the response code of a file upload reply, set once at construction with no
 * validation.
 */
package com.dorderix.obc.command.response;

import com.dorderix.obc.contract.command.response.IObcUploadFileResponse;

public class ObcUploadFileResponse implements IObcUploadFileResponse {
	private final int mResponseCode;
	
	public ObcUploadFileResponse(int responseCode) {
		mResponseCode = responseCode;
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}
}

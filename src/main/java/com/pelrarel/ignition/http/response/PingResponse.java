/*
 * Carries one string body. readBodyContent reads it, bodyToBytes encodes it with ByteConvertor,
 * and bodyToString labels it, so ok prints as mResponse=ok.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;

public class PingResponse extends HttpResponse 
{
	private String mResponse = "";
	
	public String getResponse() {
		return mResponse;
	}
	
	public void setResponse(String response) {
		mResponse = response;
	}

	@Override
	public byte[] bodyToBytes() {
		return ByteConvertor.stringToBytes(mResponse);
	}

	@Override
	public String bodyToString() {
		return "mResponse=" +  mResponse;
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		mResponse = stream.readString();
	}	
}

/*
 * Carries a list of RetrieveModulesResult entries. readBodyContent replaces the list from the
 * stream only when the status is STATUS_OK. bodyToBytes serializes the current list through a
 * transaction stream taken from the Container, and bodyToString prints each module name followed
 * by its result lines.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;

import java.util.ArrayList;
import java.util.List;

public class ModulesResponse extends HttpResponse {
	/**
	 * Starts empty so that bodyToBytes and bodyToString work before any read or set.
	 */
	private List<RetrieveModulesResult> mRetrieveModulesResultList = new ArrayList<RetrieveModulesResult>();
	
	public List<RetrieveModulesResult> getRetrieveModulesResultList() {
		return mRetrieveModulesResultList;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes the caller makes to that list show up here.
	 */
	public void setRetrieveModulesResultList(List<RetrieveModulesResult> retrieveModulesResultList) {
		mRetrieveModulesResultList = retrieveModulesResultList;
	}
	
	@Override
	protected byte[] bodyToBytes() {
		// Uses a stream resolved from the Container on every call and serializes each entry as a
		// class.
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		stream.appendList(mRetrieveModulesResultList, IgnitionSerializeType.Class);
		return stream.toByteArray();
	}

	@Override
	protected String bodyToString() {		
		StringBuilder builder = new StringBuilder();
		
		for (RetrieveModulesResult mRetrieveModulesResult : mRetrieveModulesResultList)	{
			builder.append("\nModuleName: " + mRetrieveModulesResult.getModuleName()).toString();
							
			// Each entry's result array must be non-null. An entry named X with results [a, b]
			// adds the lines ModuleName: X, ModulesResult: a and ModulesResult: b.
			String modulesResultList[] = mRetrieveModulesResult.getModulesResult();
			for (int i = 0; i < modulesResultList.length; i++) {
				builder.append("\nModulesResult: " +  modulesResultList[i]);
			}
		}		
									
		return builder.toString();
	}
	
	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// For any other status nothing is read and the existing list is kept.
		if (this.getResponseStatus() == STATUS_OK) {
			mRetrieveModulesResultList = stream.readList(IgnitionSerializeType.Class, RetrieveModulesResult.class);
		}
	}
}

/*
 * Reads one module configuration into a RetrieveModulesResult. On STATUS_OK, readBodyContent fills
 * an inner RTConfigModuleModel from the stream and copies its module string and settings array
 * across. bodyToString joins those settings through modulesToString, and bodyToBytes gives null.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;

public class ObcModuleResponse extends HttpResponse{
	
	private RetrieveModulesResult mRetrieveModulesResult = new RetrieveModulesResult();
	
	@Override
	protected byte[] bodyToBytes() {
		return null;
	}

	@Override
	protected String bodyToString() {
		return modulesToString(mRetrieveModulesResult);
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// Other statuses read nothing, leaving the result as it was constructed.
		if (this.getResponseStatus() == STATUS_OK) {
			RTConfigModuleModel rtConfigModuleModel = new RTConfigModuleModel();
			stream.readClass(rtConfigModuleModel);
			mRetrieveModulesResult.setModuleName(rtConfigModuleModel.getModuleString());
			mRetrieveModulesResult.setModulesResult(rtConfigModuleModel.getModuleSettings());
		}
	}

	public RetrieveModulesResult getRetrieveModulesResult() {
		return mRetrieveModulesResult;
	}
	
	/**
	 * Joins the settings with no separator, so [a, b, c] gives abc. The result's settings array
	 * must be non-null.
	 */
	public String modulesToString(RetrieveModulesResult mRetrieveModulesResult){
		StringBuilder builder = new StringBuilder();
		String modulesResultList[] = mRetrieveModulesResult.getModulesResult();
		int length = modulesResultList.length;
		for (int i = 0;i < length;i++) {
			builder.append(modulesResultList[i]);
		}
		return builder.toString();
	}
	
	/**
	 * The annotation indexes order the fields for readClass: module string first, then the
	 * settings array, both typed as String.
	 */
	public class RTConfigModuleModel{
		@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 0, type = IgnitionSerializeType.String)
		private String moduleString;
		@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 1, type = IgnitionSerializeType.String)
		private String[] moduleSettingsList;
		
		public String getModuleString() {
			return moduleString;
		}
		
		public String[] getModuleSettings(){
			return moduleSettingsList;
		}
	}
}

/*
 * Country type giving a name and a template id for each language code.
 */
package com.dorderix.common.contract.inspect;

public interface ICountryType
{
	public static final String LANGUAGE_DEFAULT = "en";
	
	public String getTypeName();
	
	public String getTemplateId(String language);
}

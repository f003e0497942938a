/*
 * Transportation type with a name, id, default template id and a lookup of country type by name.
 */
package com.dorderix.common.contract.inspect;

public interface ITransportationType
{
	public String getTypeName();
	
	public String getTypeId();
	
	public String getDefaultTemplateId();
	
	public ICountryType getICountryType(String countryName);
}

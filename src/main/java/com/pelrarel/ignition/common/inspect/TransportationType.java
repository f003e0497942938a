/*
 * Base for vehicle and trailer type definitions built from a parsed TransportationCategoryType.
 * parseFromType copies the id, name and default form template id, then builds one CountryType per
 * country, keyed by country name. Country lookups and the combined template list both read that
 * map.
 */
package com.pelrarel.ignition.common.inspect;

import com.dorderix.common.contract.inspect.ICountryType;
import com.dorderix.common.contract.inspect.ITransportationType;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.common.inspect.parser.Country;
import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class used for storing all available vehicle or trailer types
 */
public abstract class TransportationType implements ITransportationType {

    private static final String LOG_TAG = TransportationType.class.getSimpleName();
	public static final String COUNTRY_USA = "USA";
	public static final String COUNTRY_CANADA = "CAN";
	private String mTypeId;
	private String mTypeName;
	private Map<String, CountryType> mCountryTypeMap = new HashMap<String, CountryType>();
	private String mDefaultTemplateId;

	/**
	 * Countries are parsed even when the id or name is missing, so a false result can still leave
	 * countries added. Repeated calls add to the map without clearing it.
	 */
	public boolean parseFromType(TransportationCategoryType categoryType) {
		boolean isSuccess = false;
		if(categoryType != null){
			mTypeId = categoryType.getId();
			mTypeName = categoryType.getName();
			mDefaultTemplateId = categoryType.getDefaultFormTemplateSid();
			parseCountries(categoryType.getCountries());

			isSuccess = StringUtils.hasContent(mTypeId) && StringUtils.hasContent(mTypeName);
		}
		return isSuccess;
	}

	private void parseCountries(List<Country> countries) {
		// The list must not be null.
		if(countries.isEmpty()){
			return;
		}
		for(int i=0; i<countries.size();i++){
		    try {
		        CountryType countryType = new CountryType(countries.get(i).getName());
		        countryType.parseLanguages(countries.get(i).getLanguages());
		        // A later country with the same name replaces the earlier one.
		        mCountryTypeMap.put(countries.get(i).getName(), countryType);
		    } catch (IndexOutOfBoundsException e) {
		        Logger.get().e(LOG_TAG, "parseCountries(): Exception " , e);
		    }
		}
	}

	@Override
	public ICountryType getICountryType(String countryName)
	{
		if(mCountryTypeMap!=null)
		{
			// Returns null for a country name that was never parsed.
			return mCountryTypeMap.get(countryName);
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getTypeId() {
		return mTypeId;
	}

	@Override
	public String getTypeName() {
		return mTypeName;
	}

	public String toString(){
		return mTypeName;
	}

	/**
	 * Joins every country's templates in HashMap iteration order, which is unspecified, and keeps
	 * duplicates.
	 */
	public List<String> getTemplateList(){
		List<String> list = new ArrayList<String>();
		if(mCountryTypeMap != null){
			for(Map.Entry<String, CountryType> entry: mCountryTypeMap.entrySet()){
				list.addAll(entry.getValue().getTemplateList());
			}
		}
		return list;
	}

    @Override
    public String getDefaultTemplateId()
    {
        return mDefaultTemplateId;
    }
}

package com.pelrarel.ignition.common.inspect;

import com.dorderix.common.contract.inspect.ICountryType;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.common.inspect.parser.Language;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The inspection form templates of one country of a vehicle or trailer type, by language code.
 */
public class CountryType implements ICountryType
{
	private final String mTypeName;
	private final Map<String, String> mTemplateIds = new LinkedHashMap<String, String>();

	public CountryType(String typeName)
	{
		mTypeName = typeName;
	}

	/**
	 * Keeps the template of each language that has a code and a template; a later entry for the
	 * same code replaces the earlier one. A null list adds nothing.
	 */
	public void parseLanguages(List<Language> languages)
	{
		if (languages == null)
		{
			return;
		}
		for (Language language : languages)
		{
			if (language != null && StringUtils.hasContent(language.getCode())
					&& StringUtils.hasContent(language.getFormTemplateSid()))
			{
				mTemplateIds.put(language.getCode().toLowerCase(), language.getFormTemplateSid());
			}
		}
	}

	@Override
	public String getTypeName()
	{
		return mTypeName;
	}

	/**
	 * @return the template id for the language code (case ignored), or null if the country has
	 * none for it
	 */
	@Override
	public String getTemplateId(String language)
	{
		return (language == null) ? null : mTemplateIds.get(language.toLowerCase());
	}

	public List<String> getTemplateList()
	{
		return new ArrayList<String>(mTemplateIds.values());
	}
}

package com.dorderix.busevents.contract.application;

/**
 * An event sent by UI layer provider to application layer providers with a language change.
 */
public class UserLanguageChanged
{
    private final String mLanguage;

    /**
     * Constructor
     *
     * @param language The new user-selected application language.
     */
    public UserLanguageChanged(String language)
    {
        // Stored exactly as given. No format is enforced and null is not rejected.
        mLanguage = language;
    }

    /**
     * @return The new user-selected application language.
     */
    public String getLanguage()
    {
        return mLanguage;
    }
}

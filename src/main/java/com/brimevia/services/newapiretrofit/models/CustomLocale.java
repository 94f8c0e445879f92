/*
 * Outgoing description of a locale as seven strings, filled by setters and serialized under the
 * field names.
 */
package com.brimevia.services.newapiretrofit.models;

public class CustomLocale {
    private String language;
    private String iso3language;
    private String country;
    private String displayCountry;
    private String displayName;
    private String displayLanguage;
    private String languageTag;

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The setter name differs in case, but it writes the field iso3language, so the JSON key stays
     * iso3language.
     */
    public void setISO3language(String iso3language) {
        this.iso3language = iso3language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDisplayCountry(String displayCountry) {
        this.displayCountry = displayCountry;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
    }

    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }
}

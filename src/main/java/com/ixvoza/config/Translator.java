package com.ixvoza.config;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Instances of this class provide means to obtain translations
 * for a certain locale.
 */
public class Translator {
    private final Locale locale;

    private static final Logger logger = Logger.getLogger(Translator.class);


    /**
     * Create an instance of this class to translate phrases for particular locale.
     *
     * @param locale the locale used to obtain translations; its language must not be empty
     */
    public Translator(final Locale locale) {
        this.locale = locale;
        // Only a non-empty language is accepted. A null locale throws a NullPointerException here,
        // and an empty language throws at once despite the message about a default.
        if (this.locale.getLanguage().length() == 0) {
            logger.error("Locale used is returning an empty string for the language. Defaulting to language = en");
            throw new RuntimeException("Locale used is returning an empty string for the language. Defaulting to language = en");
        }
    }

    /**
     * Returns a translation of the specified key value in the locale specified
     * in the constructor, as provided by ConfigProvider.
     *
     * @param key key in translator database.
     * @return localised string
     */
    public String translate(final String key) {
        // The lookup is done statically by ConfigProvider with the stored locale, so this instance
        // holds no translations of its own.
        return ConfigProvider.translate(locale, key);
    }

    /**
     * Returns a translation of the specified key value in the locale specified
     * in the constructor, as provided by ConfigProvider.
     *
     * @param key         key in translator database.
     * @param defaultText default text passed on to ConfigProvider
     * @return localised string
     */
    public String translate(final String key, final String defaultText) {
        return ConfigProvider.translate(locale, key, defaultText);
    }
}

/*
 * Holds the property keys used by the configuration loader and works out which countries are
 * configured. The country lookup checks two JVM system properties before the supplied map, and
 * getCountries splits the result on commas into a list.
 */
package com.ixvoza.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class ConfigConstants {

	public static final String UPDATE_THREAD_ENABLED = "maintenance.thread.enabled";
	public static final String UPDATE_THREAD_PERIOD = "maintenance.thread.sleep.seconds";

	public static final String CENTRAL_CONFIG_ENABLED = "central.configuration.enabled";
	public static final String CENTRAL_CONFIG_APPNAME = "central.configuration.appname";

	public static final String CENTRAL_TRANSLATION_ENABLED = "central.translation.enabled";
	public static final String CENTRAL_TRANSLATION_TARGET_FILEROOT = "central.translation.target.fileroot";
	/**
	 * This is an extension added to translation file names, not a property key.
	 */
	public static final String CENTRAL_TRANSLATION_TARGET_FILEEXT = ".properties";

	public static final String CENTRAL_CONFIG_FILENAME = "config.db.properties";
	public static final String CENTRAL_CONFIG_TARGET_FILE = "central.configuration.target.file";
	public static final String CENTRAL_CONFIG_TARGET_PATH = "central.configuration.target.path";

	public static final String CENTRAL_CONFIG_DISABLED_FILE = "central.configuration.disabled.file";

	public static final String CENTRAL_CONFIG_URL = "central.configuration.db.url";
	public static final String CENTRAL_CONFIG_USER = "central.configuration.db.user";
	public static final String CENTRAL_CONFIG_PASSWORD = "central.configuration.db.password";
	public static final String CENTRAL_CONFIG_SCHEMA = "central.configuration.db.schema";

	public static final String CENTRAL_CONFIG_COUNTRY = "central.configuration.country";

	public static final String CENTRAL_CONFIG_ENVIRONMENT = "central.configuration.env.type";

	/**
	 * Splits on commas without trimming, so "UK, DE" gives "UK" and " DE". split drops trailing
	 * empty entries, so "UK," gives just "UK".
	 */
	public static Collection<String> getNames (String countries) throws Exception {
		String [] parts = countries.split(",");
		ArrayList<String> names = new ArrayList<String>(); 
		for (int i=0; i<parts.length; i++) {
			names.add (parts[i]);
		}
		return names;
	}
	/**
	 * Returns an empty list when no country source has a non-empty value. Otherwise it returns the
	 * comma-split names from getNames.
	 */
	public static Collection<String> getCountries (Map<String, String> configProps) throws Exception {

		Collection <String> countries = new ArrayList<String>();
		String country = getCountriesList (configProps);
        if (country != null && !"".equals(country)) {
        	countries = getNames (country);
        }
		return countries;
	}
	
	/**
	 * The first non-empty source wins: the system property db.centralpricing.country, then
	 * db.centralpricing.countries, then the map's central.configuration.country entry. The map
	 * value is returned unchecked, so the result can be null or empty.
	 */
	public static String getCountriesList (Map<String, String> configProps) {
		String country = System.getProperty("db.centralpricing.country");
		if (country == null || "".equals(country)) {
			country = System.getProperty("db.centralpricing.countries");
            if (country == null || "".equals(country)) {
                country = configProps.get(CENTRAL_CONFIG_COUNTRY);
            }
	    }
		return country;
	}
}

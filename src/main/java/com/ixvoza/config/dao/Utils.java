package com.ixvoza.config.dao;

import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Conversions between the property and translation collections, the writing of single entries
 * into property files, and the file of a class path URL.
 */
public class Utils {

	/**
	 * @return a new, mutable map of property name to value
	 */
	public static Map<String, String> copyToStringMap(Map<String, ConfigurationProperty> propertyMap) {
		// A null ConfigurationProperty in the map throws NullPointerException; a null value inside
		// one is copied as null.
		Map<String, String> stringMap = new HashMap<String, String>();
		for (Map.Entry<String, ConfigurationProperty> entry : propertyMap.entrySet()) {
			stringMap.put(entry.getKey(), entry.getValue().getValue());
		}
		return stringMap;
	}

	/**
	 * @param table translations keyed by language, then by name
	 * @return all the translations of the table
	 */
	public static List<AppTranslation> getListFromTable(Map<String, ? extends Map<String, AppTranslation>> table) {
		List<AppTranslation> list = new ArrayList<AppTranslation>();
		// Order follows the maps' iteration; an empty table gives an empty list.
		for (Map<String, AppTranslation> byName : table.values()) {
			list.addAll(byName.values());
		}
		return list;
	}

	/**
	 * @return the translations grouped by language
	 */
	public static HashMap<String, List<AppTranslation>> getTableFromList(List<AppTranslation> list) {
		HashMap<String, List<AppTranslation>> table = new HashMap<String, List<AppTranslation>>();
		for (AppTranslation translation : list) {
			// A translation with a null language is grouped under the null key; within a language
			// the input order is kept.
			List<AppTranslation> byLanguage = table.get(translation.getLanguage());
			if (byLanguage == null) {
				byLanguage = new ArrayList<AppTranslation>();
				table.put(translation.getLanguage(), byLanguage);
			}
			byLanguage.add(translation);
		}
		return table;
	}

	/**
	 * The file a class path URL points at, with the URL's escapes such as %20 for a space decoded;
	 * a URL that is not a plain file, such as a jar entry, gives its undecoded path.
	 */
	public static File toFile(URL url) {
		try {
			// File(URI) decodes escapes such as %20; it throws IllegalArgumentException for a
			// non-file URI such as a jar entry, and the fallback keeps the escapes.
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getFile());
		}
	}

	/**
	 * Writes one entry of a property file, which is read back as ISO-8859-1: other characters are
	 * written as unicode escapes.
	 */
	public static void writeProperty(PrintWriter writer, String name, String value) {
		writer.print(entry(name, value, true));
	}

	/**
	 * Writes one entry of a translation file, which is read back as UTF-8.
	 */
	public static void writeTranslation(OutputStreamWriter writer, String name, String value) throws IOException {
		writer.write(entry(name, value, false));
	}

	/**
	 * The line, with its line break, that Properties.store writes for the entry, escaped so that
	 * Properties.load reads back exactly this name and value.
	 */
	private static String entry(String name, String value, boolean escapeUnicode) {
		Properties single = new Properties();
		// Properties is a Hashtable, so a null name or value throws NullPointerException here.
		single.setProperty(name, value);
		String stored;
		try {
			if (escapeUnicode) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				single.store(out, null);
				// After escaping every byte is ASCII, so decoding as ISO-8859-1 loses nothing.
				stored = out.toString("ISO-8859-1");
			} else {
				StringWriter out = new StringWriter();
				single.store(out, null);
				stored = out.toString();
			}
		} catch (IOException e) {
			// in-memory streams do not fail
			throw new IllegalStateException(e);
		}
		// store starts with a comment line holding the date
		return stored.substring(stored.indexOf('\n') + 1);
	}
}

/*
 * Holds one translation row as a plain bean. Utils.getTableFromList groups these into lists by
 * getLanguage, and Utils.getListFromTable flattens a table keyed by language and then name back
 * into one list.
 */
package com.ixvoza.config.types;

/**
 * One translation of a key into a language, for a country.
 */
public class AppTranslation {

	/**
	 * Only the full constructor sets the id and only toString reads it, so an instance built with
	 * no arguments shows id=0.
	 */
	private long appTranslationId;
	private String country = null;
	private String language = null;
	private String name = null;
	private String value = null;
	private String description = null;

	public AppTranslation() {
	}

	public AppTranslation(long appTranslationId, String country, String language, String name, String value,
			String description) {
		this.appTranslationId = appTranslationId;
		this.country = country;
		this.language = language;
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Leaves out the description, which can span lines, such as "Home page\ntitle" in the file
	 * tests.
	 */
	@Override
	public String toString() {
		return "AppTranslation [id=" + appTranslationId + ", country=" + country + ", language=" + language
				+ ", name=" + name + ", value=" + value + "]";
	}
}

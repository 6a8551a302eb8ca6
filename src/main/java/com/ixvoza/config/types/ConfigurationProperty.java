/*
 * Carries one configuration parameter. Utils.copyToStringMap reduces a map of these, keyed by
 * name, to plain name-to-value strings, reading only the value of each.
 */
package com.ixvoza.config.types;

/**
 * One configuration parameter, as read from the central database or from a property file.
 */
public class ConfigurationProperty {

	private int id;
	private String opco = null;
	private String envType = null;
	private String name = null;
	private String value = null;
	private String defaultValue = null;
	private boolean isDefault = false;
	private String description = null;
	private boolean isStartup = false;
	private String appname = null;

	/**
	 * Leaves id at 0, both flags false, and opco, envType, defaultValue and appname null, which is
	 * the form the file tests build for saving.
	 */
	public ConfigurationProperty(String name, String value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	/**
	 * Sets the three shared fields through the short constructor first. defaultValue, isDefault
	 * and isStartup have no getter in this class.
	 */
	public ConfigurationProperty(int id, String opco, String envType, String name, String value,
			String defaultValue, boolean isDefault, String description, boolean isStartup, String appname) {
		this(name, value, description);
		this.id = id;
		this.opco = opco;
		this.envType = envType;
		this.defaultValue = defaultValue;
		this.isDefault = isDefault;
		this.isStartup = isStartup;
		this.appname = appname;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public String getOpco() {
		return opco;
	}

	public String getEnvType() {
		return envType;
	}

	public String getAppname() {
		return appname;
	}
}

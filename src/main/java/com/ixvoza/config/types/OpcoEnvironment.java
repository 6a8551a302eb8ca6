/*
 * Holds an opco, an environment type and an application name; the constructor sets all three and
 * the class offers no setters.
 */
package com.ixvoza.config.types;

public class OpcoEnvironment {

	private String opco = null;
	private String envType = null;
	private String appName = null;

	public OpcoEnvironment(String opco, String envType, String appName) {
		this.opco = opco;
		this.envType = envType;
		this.appName = appName;
	}

	public String getOpco() {
		return opco;
	}

	public String getEnvType() {
		return envType;
	}

	public String getAppName() {
		return appName;
	}
}

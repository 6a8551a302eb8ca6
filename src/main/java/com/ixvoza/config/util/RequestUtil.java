/*
 * Stores the requesting country per thread, so each thread reads only the value it last set.
 */
package com.ixvoza.config.util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RequestUtil {

	private static final Logger logger = Logger.getLogger(RequestUtil.class);

	private final static ThreadLocal<String> country = new ThreadLocal<String>();

	public static String getRequestingCountry() {
		return country.get();
	}

	public static void setRequestingCountry(String reqCountry) {
		country.set(reqCountry);
		logger.debug("Setting req country: " + reqCountry);
	}

	public static void clean() {
		// Call this when a request finishes, so a reused thread starts unset.
		country.set(null);
	}

	public static boolean isCountrySet() {
		// Blank values, not just null, count as unset.
		return StringUtils.isNotBlank(getRequestingCountry());
	}
}

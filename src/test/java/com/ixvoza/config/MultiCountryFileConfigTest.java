/*
 * Sets up DE and IT from files with central configuration off and checks the lookup order: the
 * requesting country's file first, then the AA base file. The requesting country is set per thread
 * through RequestUtil and cleared after each test, so the tests don't affect each other.
 */
package com.ixvoza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.config.util.RequestUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An AA file and one file per country, with central configuration off.
 */
public class MultiCountryFileConfigTest {

	@BeforeClass
	public static void settings() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.useSettings(dir, "central.configuration.enabled", "false",
				"central.configuration.country", "DE, it",
				"central.configuration.target.file", "app.properties",
				"central.configuration.target.path", dir.getPath());
		TestSupport.write(new File(dir, "app.properties"), "maintenance.thread.enabled=false", "shop=Base shop",
				"currency=EUR");
		TestSupport.write(new File(dir, "app_DE.properties"), "shop=Beispiel");
		TestSupport.write(new File(dir, "app_IT.properties"), "shop=Negozio");
	}

	@After
	public void clean() {
		RequestUtil.clean();
	}

	@Test
	public void theRequestingCountryFallsBackToAA() {
		assertTrue(ConfigProvider.isMultiOpCoMode());
		// With no requesting country set, the AA value is served.
		assertEquals("Base shop", ConfigProvider.getProperty("shop"));
		RequestUtil.setRequestingCountry("DE");
		assertEquals("Beispiel", ConfigProvider.getProperty("shop"));
		// DE's file has no currency, so the AA value fills in.
		assertEquals("EUR", ConfigProvider.getProperty("currency"));
		assertEquals("Beispiel", ConfigProvider.getConfigurationMap(true).get("shop"));
	}

	@Test
	public void servesEachCountryByName() {
		assertEquals("Negozio", ConfigProvider.getPropertyForCountry("shop", "it"));
		assertEquals("EUR", ConfigProvider.getPropertyForCountry("currency", "it"));
		assertEquals(new HashSet<String>(Arrays.asList("AA", "DE", "IT")),
				ConfigProvider.getConfigurationMaps(true).keySet());
		// The countries come back in their configured order, without AA.
		assertEquals(Arrays.asList("DE", "IT"), ConfigProvider.getConfiguredCountries());
	}
}

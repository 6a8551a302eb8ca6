/*
 * Runs ConfigInitialiser.main against database rows written once in a class-level setup, then
 * reads back the property files it writes into one shared folder. The setup first deletes this
 * application's parameter rows and the QA and QB translations, so repeated runs start from the
 * same rows. Tests run in name order, so a_ writes the several-countries files before c_ rewrites
 * app.properties for one country in the same folder.
 */
package com.ixvoza.config;

import static com.ixvoza.config.TestSupport.param;
import static com.ixvoza.config.TestSupport.sql;
import static com.ixvoza.config.TestSupport.translation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixvoza.config.exception.CentralConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * ConfigInitialiser against the database stand-in. Its mode lives in static fields meant for one
 * run of main per JVM, so the several-countries run goes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigInitialiserTest {

	/**
	 * Scopes every parameter row that the setup deletes and inserts.
	 */
	private static final String APP = "initialiser-test";
	/**
	 * Shared by all three tests: each run of main writes here, so later tests see the files of
	 * earlier ones.
	 */
	private static File dir;

	@BeforeClass
	public static void rows() throws Exception {
		sql("DELETE FROM app_parameter WHERE appname = ?", APP);
		sql("DELETE FROM app_translation WHERE country IN ('QA', 'QB')");
		// a_ expects the AA and DEFAULT rows in the base file, while c_ expects DEFAULT but not AA
		// in the one-country file.
		param(APP, "AA", "support.email", "aa@example.com");
		param(APP, "DEFAULT", "currency", "EUR");
		param(APP, "QA", "shop.name", "Shop A");
		param(APP, "QB", "shop.name", "Shop B");
		translation("QA", "en", "greeting", "Hello");
		translation("QB", "de", "greeting", "Hallo");
		dir = TestSupport.folder();
	}

	/** Runs main with settings for the countries, and the target path as its second argument */
	private static void initialise(String countries) throws Exception {
		// Each run gets a fresh settings folder. The settings' own target path is not used,
		// because main receives the target folder as its second argument.
		File settings = TestSupport.useSettings(TestSupport.folder(), TestSupport.dbSettings(APP, countries,
				new File("not-used"), "central.translation.enabled", "true"));
		ConfigInitialiser.main(new String[] { settings.getAbsolutePath(), dir.getPath() });
	}

	private static Properties load(String name) throws Exception {
		Properties properties = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(new File(dir, name)), "UTF-8");
		properties.load(in);
		in.close();
		return properties;
	}

	@Test
	public void a_severalCountriesWriteTheBaseSetAndOneFilePerCountry() throws Exception {
		// This leftover entry must move to a backup and not survive into the new base file.
		TestSupport.write(new File(dir, "app.properties"), "old=1");
		initialise("QA,QB");

		Properties base = load("app.properties");
		assertEquals("aa@example.com", base.get("support.email"));
		assertEquals("EUR", base.get("currency"));
		assertNull(base.get("old"));
		// Only the start of the backup's name is fixed, so the file is found by prefix. Its old
		// entry shows that the earlier content was kept.
		assertEquals("1", load(dir.list((d, name) -> name.startsWith("app.properties.bak"))[0]).get("old"));
		assertEquals("Shop A", load("app_QA.properties").get("shop.name"));
		// QB's file holds only its own shop.name, with no AA or DEFAULT entries copied in.
		assertEquals(1, load("app_QB.properties").size());
		assertEquals("Hello", load("translation_en.properties").get("greeting"));
		assertEquals("Hallo", load("translation_de.properties").get("greeting"));
	}

	@Test
	public void b_aaAmongSeveralCountriesIsRefused() throws Exception {
		try {
			// AA is the base set, so naming it among several countries must fail with exactly this
			// message.
			initialise("QA,AA");
			fail();
		} catch (CentralConfigurationException e) {
			assertEquals("AA configured as one of Multi tenancy countries", e.getMessage());
		}
	}

	@Test
	public void c_oneCountryWritesOneFileWithItsDefaults() throws Exception {
		initialise("QA");

		Properties file = load("app.properties");
		assertEquals("Shop A", file.get("shop.name"));
		assertEquals("EUR", file.get("currency"));
		// Two entries: QA's own shop name and the DEFAULT currency. The AA support address is
		// absent.
		assertEquals(2, file.size());
	}
}

/*
 * Loads a parameter and an English translation for QC from the database with the update thread
 * off. It checks that database values win over the file and that later database edits appear only
 * after an explicit refresh. A missing translation key is written to a file in the test folder,
 * and that file's exact content is checked.
 */
package com.ixvoza.config;

import static com.ixvoza.config.TestSupport.param;
import static com.ixvoza.config.TestSupport.sql;
import static com.ixvoza.config.TestSupport.translation;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central configuration and translation on, with the update thread off.
 */
public class DbLoadOnceTest {

	private static final String APP = "load-once-test";
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Deleting earlier rows first leaves this QC parameter and translation as the only rows
		// the tests can see.
		sql("DELETE FROM app_parameter WHERE appname = ?", APP);
		sql("DELETE FROM app_translation WHERE country = 'QC'");
		param(APP, "QC", "shop.name", "From the database");
		translation("QC", "en", "greeting", "Hello from the database");
		dir = TestSupport.folder();
		TestSupport.useSettings(dir, TestSupport.dbSettings(APP, "QC", dir, "central.translation.enabled", "true"));
		// The file's shop.name differs from the database row, so the first assertion shows which
		// source was served.
		TestSupport.write(new File(dir, "app.properties"), "maintenance.thread.enabled=false",
				"shop.name=From the file", "MISSING_TRANSLATIONS_KEY_FILE_LOCATION=" + dir.getPath() + "/");
	}

	@Test
	public void loadsTheDatabaseOnceAtTheStartAndOnRefresh() throws Exception {
		// the settings' password is encrypted: rows arrive only if it reached the database decrypted
		assertEquals("From the database", ConfigProvider.getProperty("shop.name"));
		sql("UPDATE app_parameter SET value = 'Changed' WHERE appname = ?", APP);
		// With no update thread, the cached value stays until refreshConfiguration reloads from
		// the database.
		assertEquals("From the database", ConfigProvider.getProperty("shop.name"));
		ConfigProvider.refreshConfiguration();
		assertEquals("Changed", ConfigProvider.getProperty("shop.name"));
	}

	@Test
	public void translatesFromTheDatabaseAndRecordsAMissingKeyOnce() throws Exception {
		Translator english = new Translator(Locale.ENGLISH);
		assertEquals("Hello from the database", english.translate("greeting"));
		assertEquals("Hello from the database", ConfigProvider.translate(Locale.ENGLISH, "greeting", "Hi"));
		// An unknown key with no default comes back as the key itself, and with a default the
		// default is returned.
		assertEquals("no.such.key", english.translate("no.such.key"));
		assertEquals("Default text", english.translate("no.such.key", "Default text"));
		// Exactly one line, although the key was asked for twice, with an empty country in it.
		assertEquals("country=, language=en, missing key=no.such.key" + System.lineSeparator(),
				TestSupport.read(new File(dir, "missing_translations.key")));
	}
}

/*
 * Starts ConfigProvider with a database URL that nothing answers and with the update thread
 * switched off in the file. It then checks that values and English translations come from the
 * local files.
 */
package com.ixvoza.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central configuration and translation on, with the update thread off and the database
 * unreachable.
 */
public class DbDownLoadOnceTest {

	@BeforeClass
	public static void start() throws Exception {
		File dir = TestSupport.folder();
		// nothing listens on port 1
		TestSupport.useSettings(dir, TestSupport.dbSettings("down-once-test", "QF", dir,
				"central.configuration.db.url", "jdbc:postgresql://localhost:1/centralconfig",
				"central.translation.enabled", "true"));
		TestSupport.write(new File(dir, "app.properties"), "maintenance.thread.enabled=false",
				"shop.name=From the file", "MISSING_TRANSLATIONS_KEY_FILE_LOCATION=" + dir.getPath() + "/");
		// With no reachable database, this file is the only source for the English greeting.
		TestSupport.write(new File(dir, "translation_en.properties"), "greeting=Hello from the file");
	}

	@Test
	public void servesTheFilesTranslationsIncluded() {
		assertEquals("From the file", ConfigProvider.getProperty("shop.name"));
		assertEquals("Hello from the file", new Translator(Locale.ENGLISH).translate("greeting"));
	}
}

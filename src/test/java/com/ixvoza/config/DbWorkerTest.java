/*
 * Runs the update thread against the database for QD and QE, and polls until database edits reach
 * memory, the per-country and translation files, and registered observers. The one-second period
 * is set both by AA rows in the database and by the base file. An observer records a copy of each
 * change map, keyed by country, and once removed it must get no further notices.
 */
package com.ixvoza.config;

import static com.ixvoza.config.ConfigProvider.getPropertyForCountry;
import static com.ixvoza.config.TestSupport.param;
import static com.ixvoza.config.TestSupport.read;
import static com.ixvoza.config.TestSupport.sql;
import static com.ixvoza.config.TestSupport.translation;
import static com.ixvoza.config.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central configuration and translation on, several countries, with the update thread on.
 */
public class DbWorkerTest {

	private static final String APP = "worker-test";
	private static File dir;

	@BeforeClass
	public static void start() throws Exception {
		sql("DELETE FROM app_parameter WHERE appname = ?", APP);
		sql("DELETE FROM app_translation WHERE country = 'QD'");
		param(APP, "AA", "maintenance.thread.enabled", "true");
		param(APP, "AA", "maintenance.thread.sleep.seconds", "1");
		param(APP, "QD", "shop.name", "Shop D");
		translation("QD", "en", "greeting", "Hello D");
		dir = TestSupport.folder();
		TestSupport.useSettings(dir, TestSupport.dbSettings(APP, "QD,QE", dir, "central.translation.enabled", "true"));
		TestSupport.write(new File(dir, "app.properties"), "maintenance.thread.sleep.seconds=1");
		// The files start with old values that differ from the database, so the first waits show
		// that the thread replaced them.
		TestSupport.write(new File(dir, "app_QD.properties"), "shop.name=Old D");
		TestSupport.write(new File(dir, "translation_en.properties"), "greeting=Old hello");
	}

	@Test
	public void bringsChangesInSavesThemAndNotifiesObservers() throws Exception {
		final Translator english = new Translator(Locale.ENGLISH);
		assertTrue(waitFor(() -> "Shop D".equals(getPropertyForCountry("shop.name", "QD"))));
		assertTrue(waitFor(() -> "Hello D".equals(english.translate("greeting"))));
		// A copy-on-write list, because the update thread adds notices while the test thread reads
		// them.
		final List<Map<?, ?>> notices = new CopyOnWriteArrayList<Map<?, ?>>();
		// Stores a copy, so later assertions read each change as it stood when the notice came.
		Observer observer = (worker, changes) -> notices.add(new HashMap<Object, Object>((Map<?, ?>) changes));
		ConfigProvider.addObserver(observer);

		sql("UPDATE app_parameter SET value = 'Changed D' WHERE appname = ? AND name = 'shop.name'", APP);
		sql("UPDATE app_translation SET value = 'Changed hello' WHERE country = 'QD'");
		assertTrue(waitFor(() -> "Changed D".equals(getPropertyForCountry("shop.name", "QD"))));
		assertTrue(waitFor(() -> "Changed hello".equals(english.translate("greeting"))));
		assertTrue(waitFor(() -> read(new File(dir, "app_QD.properties")).contains("shop.name=Changed D")));
		assertTrue(waitFor(() -> read(new File(dir, "translation_en.properties")).contains("greeting=Changed hello")));
		// The latest notice maps QD to the list of its changed names, here only shop.name.
		assertEquals(Arrays.asList("shop.name"), notices.get(notices.size() - 1).get("QD"));

		ConfigProvider.deleteObserver(observer);
		// Counted after the observer is removed: once the new row reaches memory, the count must
		// not have grown.
		int seen = notices.size();
		param(APP, "QD", "page.size", "25");
		assertTrue(waitFor(() -> "25".equals(getPropertyForCountry("page.size", "QD"))));
		assertEquals(seen, notices.size());
	}
}

package com.ixvoza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central configuration on, with the update thread on and the database unreachable.
 */
public class DbDownTest {

	/**
	 * Static so the test can rewrite the file that start wrote.
	 */
	private static File file;

	@BeforeClass
	public static void start() throws Exception {
		// nothing listens on port 1
		start("central.configuration.db.url", "jdbc:postgresql://localhost:1/centralconfig");
	}

	/** Starts with the settings of the database stand-in, changed by the given ones */
	protected static void start(String... settings) throws Exception {
		File dir = TestSupport.folder();
		TestSupport.useSettings(dir, TestSupport.dbSettings("down-test", "QF", dir, settings));
		file = new File(dir, "app.properties");
		// A 1 second sleep lets the thread pick up the edit well within the 20 seconds waitFor
		// allows.
		TestSupport.write(file, "maintenance.thread.sleep.seconds=1", "shop.name=From the file");
	}

	@Test
	public void keepsServingTheFiles() throws Exception {
		assertEquals("From the file", ConfigProvider.getProperty("shop.name"));
		TestSupport.write(file, "maintenance.thread.sleep.seconds=1", "shop.name=Edited file");
		assertTrue(TestSupport.waitFor(() -> "Edited file".equals(ConfigProvider.getProperty("shop.name"))));
	}
}

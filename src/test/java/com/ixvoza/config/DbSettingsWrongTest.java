package com.ixvoza.config;

import org.junit.BeforeClass;

/**
 * DbDownTest's case with a database password that does not decrypt, so that no database DAO can
 * be built.
 */
public class DbSettingsWrongTest extends DbDownTest {

	/**
	 * Shadows DbDownTest.start, so only this one runs.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The space makes this fail Base64 decoding.
		start("central.configuration.db.password", "not encrypted");
	}
}

package com.ixvoza.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Settings, files and database rows for the tests. The database is the stand-in that
 * stubs/start-db.sh starts.
 */
public class TestSupport {

	/**
	 * 5432 is PostgreSQL's default port; the database has to be running before the tests.
	 */
	private static final String DB_URL = "jdbc:postgresql://localhost:5432/centralconfig";

	public static File folder() throws IOException {
		return Files.createTempDirectory("central-config").toFile();
	}

	/**
	 * Writes config.db.properties into the folder and has the thread's context class loader find it
	 * there, where ConfigProvider looks first; a later key replaces an earlier one.
	 * @return the settings file
	 */
	public static File useSettings(File dir, String... keysAndValues) throws IOException {
		File file = new File(dir, "config.db.properties");
		Properties settings = new Properties();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
		// setProperty replaces, so a later pair for the same key wins.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		FileOutputStream out = new FileOutputStream(file);
		// store escapes names and values, so the code under test loads them back as written.
		settings.store(out, null);
		out.close();
		Thread.currentThread().setContextClassLoader(
				new URLClassLoader(new URL[] { dir.toURI().toURL() }, Thread.currentThread().getContextClassLoader()));
		return file;
	}

	/** The settings of stubs/config.db.properties for the database, with the given application */
	public static String[] dbSettings(String appname, String countries, File targetPath, String... more) {
		String[] db = { "central.configuration.enabled", "true",
				"central.configuration.db.url", DB_URL,
				"central.configuration.db.user", "centralconfig",
				// "cc-stand-in", encrypted with the default key
				"central.configuration.db.password", "sCWjn3gjD5eW45PPVSFvPg==",
				"central.configuration.db.schema", "centralconfig",
				"central.configuration.env.type", "test",
				"central.configuration.appname", appname,
				"central.configuration.country", countries,
				"central.configuration.target.file", "app.properties",
				"central.configuration.target.path", targetPath.getPath(),
				"central.translation.target.fileroot", "translation_" };
		// The extra pairs go after the defaults, so useSettings lets them replace those.
		String[] all = Arrays.copyOf(db, db.length + more.length);
		System.arraycopy(more, 0, all, db.length, more.length);
		return all;
	}

	public static void write(File file, String... lines) throws IOException {
		// Each line ends with the system line separator.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs one statement against the database stand-in */
	public static void sql(String statement, Object... params) throws SQLException {
		// A fresh connection per call; JDBC connections commit each statement by default, so
		// changes are visible at once to the code under test.
		Connection connection = DriverManager.getConnection(DB_URL, "centralconfig", "cc-stand-in");
		try {
			PreparedStatement ps = connection.prepareStatement(statement);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		} finally {
			connection.close();
		}
	}

	/** A parameter row for the application in the TEST environment */
	public static void param(String appname, String opco, String name, String value) throws SQLException {
		// envtype is stored as 'TEST' in upper case, while dbSettings gives "test".
		sql("INSERT INTO app_parameter (opco, envtype, appname, name, value) VALUES (?, 'TEST', ?, ?, ?)",
				opco, appname, name, value);
	}

	public static void translation(String country, String language, String name, String value) throws SQLException {
		sql("INSERT INTO app_translation (country, language, name, value) VALUES (?, ?, ?, ?)",
				country, language, name, value);
	}

	/** Waits up to 20 seconds for the background thread to bring what the check looks for */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> check) throws Exception {
		// 200 tries 100 ms apart make 20 seconds. A check that throws ends the wait with its
		// exception.
		for (int i = 0; i < 200 && !check.call(); i++) {
			Thread.sleep(100);
		}
		// One last check after the loop gives the result, so a success during the last sleep is
		// not missed.
		return check.call();
	}
}

/*
 * Seeds two parameters for one application and opco, points the settings at a fresh folder with
 * the maintenance thread disabled, then serves src/main/webapp from embedded Jetty. Each test
 * fetches /centralconfig with a requestType query and checks fragments of the XML reply. All tests
 * share the one server and the seeded rows.
 */
package com.ixvoza.config.servlet;

import static com.ixvoza.config.TestSupport.param;
import static com.ixvoza.config.TestSupport.sql;
import static org.junit.Assert.assertTrue;

import com.ixvoza.config.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The servlet as web.xml maps it, in Jetty, against the database stand-in with the update thread
 * off.
 */
public class CentralConfigApiServletTest {

	private static final String APP = "servlet-test";
	/**
	 * Both sizes are 2 because start() seeds exactly two rows for this application.
	 */
	private static final String NO_DIFF = "<diff-list opco=\"QG\" memory-size=\"2\" db-size=\"2\"></diff-list>";
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Removes rows left by earlier runs so that the seeded two are the only ones.
		sql("DELETE FROM app_parameter WHERE appname = ?", APP);
		param(APP, "QG", "shop.name", "Shop G");
		param(APP, "QG", "page.size", "20");
		File dir = TestSupport.folder();
		TestSupport.useSettings(dir, TestSupport.dbSettings(APP, "QG", dir));
		// With the thread off, memory keeps its loaded values until a refresh request, which the
		// diff test relies on.
		TestSupport.write(new File(dir, "app.properties"), "maintenance.thread.enabled=false");
		// Port 0 lets the system pick a free port; get() reads the real one back from the first
		// connector.
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String query) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		InputStream in = new URL("http://localhost:" + port + "/centralconfig" + query).openStream();
		// The "\A" delimiter makes next() return the whole stream as one token; an empty body
		// yields "".
		Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String response = all.hasNext() ? all.next() : "";
		in.close();
		return response;
	}

	@Test
	public void checkShowsADatabaseChangeUntilRefresh() throws Exception {
		assertTrue(get("?requestType=check").contains(NO_DIFF));
		// The database now differs from memory until the refresh below reloads it and the diff
		// list empties again.
		sql("UPDATE app_parameter SET value = 'Changed G' WHERE appname = ? AND name = 'shop.name'", APP);
		assertTrue(get("?requestType=check").contains(
				"<diff><name>shop.name</name><db-value>Changed G</db-value><mem-value>Shop G</mem-value></diff>"));
		assertTrue(get("?requestType=refresh").contains(NO_DIFF));
	}

	@Test
	public void checkloadedListsTheLoadedValues() throws Exception {
		String response = get("?requestType=checkloaded");
		assertTrue(response.contains("<result-code>OK</result-code><loaded-list opco=\"QG\">"));
		assertTrue(response.contains("<property><name>page.size</name><mem-value>20</mem-value></property>"));
	}

	@Test
	public void anUnknownOrMissingRequestTypeIsAnError() throws Exception {
		assertTrue(get("?requestType=bogus").contains(
				"<result-code>ERROR</result-code><result-description>Request type is unknown</result-description>"));
		// An empty query sends no requestType parameter at all.
		assertTrue(get("").contains(
				"<result-code>ERROR</result-code><result-description>Request type is undefined</result-description>"));
	}
}

/*
 * With central configuration off, serves QD and QE from alternative files while QD's file is
 * absent, and checks that QE still arrives through the update thread. A second test drives
 * CentralConfigApiServlet with proxies for the request and response. It then checks the report,
 * which compares one database row for QD with QD's empty set in memory.
 */
package com.ixvoza.config;

import static com.ixvoza.config.TestSupport.param;
import static com.ixvoza.config.TestSupport.sql;
import static org.junit.Assert.assertTrue;

import com.ixvoza.config.servlet.CentralConfigApiServlet;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Central configuration off, with the update thread on: two countries from the alternative files,
 * the first one's file missing.
 */
public class MissingCountryFileTest {

	private static final String APP = "missing-file-test";

	@BeforeClass
	public static void start() throws Exception {
		sql("DELETE FROM app_parameter WHERE appname = ?", APP);
		// The servlet's report counts this single row as db-size 1, while QD has nothing in
		// memory.
		param(APP, "QD", "shop.name", "Shop D");
		File dir = TestSupport.folder();
		TestSupport.useSettings(dir, TestSupport.dbSettings(APP, "QD,QE", dir, "central.configuration.enabled", "false",
				"central.configuration.disabled.file", "alt.properties"));
		TestSupport.write(new File(dir, "alt.properties"), "maintenance.thread.sleep.seconds=1");
		TestSupport.write(new File(dir, "alt_QE.properties"), "shop.name=Shop E");
	}

	@Test
	public void theWorkerLoadsTheCountriesAfterIt() throws Exception {
		assertTrue(TestSupport.waitFor(() -> "Shop E".equals(ConfigProvider.getPropertyForCountry("shop.name", "QE"))));
	}

	@Test
	public void checkListsItsDatabaseEntries() throws Exception {
		StringWriter out = new StringWriter();
		ClassLoader loader = CentralConfigApiServlet.class.getClassLoader();
		// Every request method answers "check", so the servlet sees that word for any parameter it
		// reads.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader,
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "check");
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(loader,
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(out) : null);
		new CentralConfigApiServlet().service(request, response);
		// The whole output is the failure message, so a mismatch shows the full report.
		assertTrue(out.toString(), out.toString().contains("<diff-list opco=\"QD\" memory-size=\"0\" db-size=\"1\">"
				+ "<diff><name>shop.name</name><db-value>Shop D</db-value><mem-value></mem-value></diff></diff-list>"));
	}
}

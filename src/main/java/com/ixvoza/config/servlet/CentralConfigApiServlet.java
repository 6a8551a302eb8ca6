/*
 * Serves XML reports on the configuration held by ConfigProvider. service reads the requestType
 * parameter, ignoring case, and runs check, refresh or checkloaded. Check compares, per opco, the
 * maps from getConfigurationMaps(true) and (false) and lists the entries that differ. Refresh
 * reloads through ConfigProvider and then runs check, while checkloaded lists the true map. A
 * missing or unknown type and any exception become an ERROR response, and the body is written in a
 * finally block for each outcome.
 */
package com.ixvoza.config.servlet;

import com.ixvoza.config.ConfigProvider;
import com.ixvoza.config.exception.CentralConfigurationException;
import com.ixvoza.config.util.RequestUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Checks, lists and refreshes the in-memory configuration against the database
 */
public class CentralConfigApiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger           = Logger.getLogger(CentralConfigApiServlet.class);
	private static final String XML_FIRST_LINE   = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	public static final String REQUEST_TYPE_CHECK = "check";
	public static final String REQUEST_TYPE_CHECK_LOADED = "checkloaded";
	public static final String REQUEST_TYPE_REFRESH = "refresh";
	
	/**
	 * Overriding service means every HTTP method, GET or POST alike, reaches this one handler.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("Entering CentralConfigApiServlet ..."); 

		String xmlResponse = null;
		
		response.setContentType("text/xml");

		String requestType = request.getParameter("requestType"); //'check', 'refresh', 'checkloaded'
		
		try {
			if (requestType != null && !requestType.equals("")) {
				logger.debug("Processing request: " + requestType);
				
				if (requestType.equalsIgnoreCase(REQUEST_TYPE_CHECK)) {
					
					xmlResponse = getResponseResultCheck();
					
				} else if (requestType.equalsIgnoreCase(REQUEST_TYPE_REFRESH)) {
					
					xmlResponse = getResponseResultRefresh();
					
				} else if (requestType.equalsIgnoreCase(REQUEST_TYPE_CHECK_LOADED)) {
					
					xmlResponse = getResponseCheckLoadedMemory();
					
				} else {
					
					xmlResponse = getResponseResultError("Request type is unknown");
				}
			} else {
				logger.info("CentralConfigApiServlet: The request is incorrect");
				xmlResponse = getResponseResultError("Request type is undefined");
			}
		} catch (Exception e) {
			logger.error("CentralConfigApiServlet", e);
			xmlResponse = getResponseResultError("There was an internal error while processing the request");
		} finally {
			
			response.setContentType("text/xml");
			
			PrintWriter out = response.getWriter();
			out.write(xmlResponse);
			out.flush();
			out.close();
		}
	}
	
	/**
	 * The description element is omitted when the text is null or blank. The text is appended
	 * without escaping, and the callers pass fixed strings.
	 */
	private String getResponseResultError(String resultDescription) {
		StringBuffer sb =  new StringBuffer();
		sb.append(XML_FIRST_LINE);
		sb.append("<response>");
			sb.append("<result-code>").append("ERROR").append("</result-code>");
			if (resultDescription != null && resultDescription.trim().length() > 0) {
				sb.append("<result-description>").append(resultDescription).append("</result-description>");
			}
		sb.append("</response>");
		
		return sb.toString();
	}

	
	/**
	 * Each opco gets a diff-list carrying both sizes. The first pass reads each DB key through
	 * ConfigProvider.getProperty and reports it when that returns null (empty mem-value) or a
	 * value differing beyond case, so "True" against "true" is not reported. The second pass
	 * reports memory keys missing from the DB map. E.g. DB {a=1,b=2} and memory {b=2,c=3} give a
	 * diff for a when getProperty finds nothing, and c with an empty db-value.
	 */
	private String getResponseResultCheck() {
		StringBuffer sb =  new StringBuffer();
		int numberOfEntriesInMemory = 0;
		int numberOfEntriesInDB = 0;
		Map<String, Map<String, String>> mapFromMemory;
		Map<String, Map<String, String>> mapFromDB;
		
		mapFromMemory = ConfigProvider.getConfigurationMaps(true);

		mapFromDB = ConfigProvider.getConfigurationMaps(false);
		
		sb.append(XML_FIRST_LINE);
		sb.append("<response>");
			sb.append("<result-code>").append("OK").append("</result-code>");
			// the opcos in memory, and those only in the database
			Set<String> opCos = new LinkedHashSet<String>(mapFromMemory.keySet());
			opCos.addAll(mapFromDB.keySet());
			for ( String opCo : opCos ) {
				Map<String, String> fromMemory = mapFromMemory.get(opCo);
				Map<String, String> fromDB = mapFromDB.get(opCo);
					
				// An opco found on only one side gets 0 for the other, since the set is the union
				// of both key sets.
				numberOfEntriesInMemory = (fromMemory != null)?fromMemory.size():0;
				numberOfEntriesInDB = (fromDB != null)?fromDB.size():0;
				
				logger.info(opCo + ">>" + " " + "numberOfEntriesInDB: " + numberOfEntriesInDB + " numberOfEntriesInMemory: " + numberOfEntriesInMemory);
			
				sb.append("<diff-list");
				sb.append(" opco=\"").append(opCo).append("\"");
				sb.append(" memory-size=\"").append(numberOfEntriesInMemory).append("\"");
				sb.append(" db-size=\"").append(numberOfEntriesInDB).append("\">");
				// set the requesting country so the provider resolves properties for this opco
				RequestUtil.setRequestingCountry(opCo);
				
				if (fromDB != null) {
					for ( Map.Entry<String, String> dbEntry : fromDB.entrySet() ) {
						// This pass reads memory through getProperty, not through fromMemory, so
						// it depends on the requesting country set above.
						String memEntry = ConfigProvider.getProperty(dbEntry.getKey());
						
						if (memEntry != null) {
							if (!memEntry.equalsIgnoreCase(dbEntry.getValue())) {
								sb.append("<diff>");
								sb.append("<name>").append(dbEntry.getKey()).append("</name>");
								sb.append("<db-value>").append(StringEscapeUtils.escapeXml(dbEntry.getValue())).append("</db-value>");
								sb.append("<mem-value>").append(StringEscapeUtils.escapeXml(memEntry)).append("</mem-value>");
								sb.append("</diff>");
							}	
						} else {
							sb.append("<diff>");
							sb.append("<name>").append(dbEntry.getKey()).append("</name>");
							sb.append("<db-value>").append(StringEscapeUtils.escapeXml(dbEntry.getValue())).append("</db-value>");
							sb.append("<mem-value>").append("</mem-value>");
							sb.append("</diff>");
						}
					}
				}
				
				if (fromMemory != null) {
					for ( Map.Entry<String, String> memEntry : fromMemory.entrySet() ) {
					
						// Only key presence is tested here; values of shared keys were already
						// compared in the first pass.
						if (fromDB == null || !fromDB.containsKey(memEntry.getKey())) {
							sb.append("<diff>");
							sb.append("<name>").append(memEntry.getKey()).append("</name>");
							sb.append("<db-value>").append("</db-value>");
							sb.append("<mem-value>").append(StringEscapeUtils.escapeXml(memEntry.getValue())).append("</mem-value>");
							sb.append("</diff>");
						}
					}
				}
				
				sb.append("</diff-list>");					
			}	
		sb.append("</response>");
		return sb.toString();
	}

	
	/**
	 * Every manual refresh is logged at error level. An exception from refreshConfiguration
	 * propagates to service, which answers with an error.
	 */
	private String getResponseResultRefresh() throws CentralConfigurationException {
		logger.error("Manual refreshConfiguration() called");
		ConfigProvider.refreshConfiguration();
		return getResponseResultCheck();
	}
	

	/**
	 * Lists every property per opco from the true map. Opco and names are written as they are,
	 * values are XML-escaped, and each inner map must be non-null.
	 */
	private String getResponseCheckLoadedMemory() {
		StringBuffer sb =  new StringBuffer();
		Map<String, Map<String, String>> mapFromMemory;
		
		mapFromMemory = ConfigProvider.getConfigurationMaps(true);

		sb.append(XML_FIRST_LINE);
		sb.append("<response>");
			sb.append("<result-code>").append("OK").append("</result-code>");

			for ( Map.Entry<String, Map<String, String>> en : mapFromMemory.entrySet() ) {
				sb.append("<loaded-list opco=\"").append(en.getKey()).append("\">");
				
				for ( Map.Entry<String, String> memEntry : en.getValue().entrySet() ) {
					sb.append("<property>");
					sb.append("<name>").append(memEntry.getKey()).append("</name>");
					sb.append("<mem-value>").append(StringEscapeUtils.escapeXml(memEntry.getValue())).append("</mem-value>");
					sb.append("</property>");
				}
				sb.append("</loaded-list>");
			}			
		sb.append("</response>");
		return sb.toString();
	}

}

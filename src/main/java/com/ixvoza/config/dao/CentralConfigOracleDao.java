package com.ixvoza.config.dao;

import com.ixvoza.config.ConfigConstants;
import com.ixvoza.config.exception.CentralConfigurationDBException;
import com.ixvoza.config.exception.CentralConfigurationException;
import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;
import com.ixvoza.config.types.OpcoEnvironment;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

/**
 * Data Access Object that handles connections and retrieves information about configuration properties from the DB.
 * 
 * Each application parameter is requested for an opco (country), an environment type and an application name.
 * The data is read through pl/sql packages in the configured schema.
 * 
 */
public class CentralConfigOracleDao extends SecureDataModule {
	
	/**
	 * Passed to finalizeDBOperation to pick commit or rollback; read-only calls use UNSET, which
	 * rolls back.
	 */
	protected static final int DBOP_STATUS_UNSET = 0;    // connection state
	protected static final int DBOP_STATUS_SUCCESS = 1;  // transaction succeeded, if commit
	protected static final int DBOP_STATUS_FAILURE = 2;  // transaction failed, if commit

	/**
	 * These call strings and the data source are static, so constructing a second dao replaces
	 * them for every instance in the JVM.
	 */
	private static String selectParamCall;
	private static String lastUpdatedParamCall;
	private static String selectTranslationsCall;
	private static String lastUpdatedTranslationCall;
	private static OracleDataSource dataSource;
	
    private static final Logger logger = Logger.getLogger(CentralConfigOracleDao.class);
    
    // map containing configuration properties
    private Map<String, String> configProperties;
	
	protected CentralConfigOracleDao() {
	}
	
    /**
     * Creates the dao, initializing the connection to an Oracle data source
     * 
     * @param configProperties
     *            a Map of configuration properties to load values from
     */
	public CentralConfigOracleDao(Map<String, String> configProperties) throws SQLException, CentralConfigurationException {
		// Only the presence of each key is checked; a key mapped to null passes and fails later
		// when used.
		if (!configProperties.containsKey("central.configuration.db.url")) throw new CentralConfigurationDBException("Central config DB url must not be null.");
		if (!configProperties.containsKey("central.configuration.db.user")) throw new CentralConfigurationDBException("Central config DB user must not be null.");
		if (!configProperties.containsKey("central.configuration.db.password")) throw new CentralConfigurationDBException("Central config DB password must not be null.");
		if (!configProperties.containsKey("central.configuration.db.schema")) throw new CentralConfigurationDBException("Central config DB schema must not be null.");
		if (!configProperties.containsKey("central.configuration.appname")) throw new CentralConfigurationDBException("Central config appname must not be null.");
		this.configProperties = configProperties;
		dataSource = new OracleDataSource();
        dataSource.setURL(configProperties.get("central.configuration.db.url"));
        dataSource.setUser(configProperties.get("central.configuration.db.user"));
        // The stored password is passed through decrypt from SecureDataModule before it reaches
        // the driver.
        dataSource.setPassword(decrypt(configProperties.get("central.configuration.db.password")));
        // N.B. schemaName must be trimmed before use in SQL query
        String schemaName = configProperties.get("central.configuration.db.schema").trim();
        
        // The schema name is concatenated into the call text rather than bound, because a schema
        // cannot be a bind parameter; it is trimmed first so stray spaces do not break the call.
        selectParamCall = "{ ? = call "+ schemaName + ".pkg_read_param.sl_changed_param(?,?,?,?) }";
        lastUpdatedParamCall = "{ ? = call "+ schemaName + ".pkg_read_param.last_updated_param(?) }";
        selectTranslationsCall = "{ ? = call "+ schemaName + ".pkg_read_param.sl_changed_translation(?,?) }";
        lastUpdatedTranslationCall = "{ ? = call "+ schemaName + ".pkg_read_param.last_updated_translation(?) }";
	}
	
	
	/**
	 * Retrieves a connection to the datasource
	 * 
	 * @throws SQLException
	 * @return Connection an open connection to the datasource
	 */
	private Connection getConnection() throws SQLException {

		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			// The password is left out of this log message on purpose; only country, URL, schema
			// and user are written.
			logger.error("Config DB not reachable. Details: \n" +
					"Country:" + configProperties.get("central.configuration.country")+"\n" +
					"URL    :" + configProperties.get("central.configuration.db.url")+"\n" +
					"schema :" + configProperties.get("central.configuration.db.schema")+"\n" +
					"user   :" + configProperties.get("central.configuration.db.user")+"\n" +
					"==================================================================");
			// The original exception is rethrown after logging, so callers still see the driver's
			// SQLException.
			throw e;
		}
	}

	/**
	 * Closes a connection
	 * 
	 * @param connection
	 *            the connection to close
	 */
	protected void closeConnection(Connection connection) {

		try {
			connection.close();
		} catch (SQLException e) {
			logger.error("SQL Exception in closeConnection() for Central Config datasource, exception: "
					+ e.getMessage(), e);
		} catch (NullPointerException npe) {
			// Lets finalizeDBOperation pass a null connection when getConnection failed; the NPE
			// is caught and logged instead of escaping from a finally block.
			logger.error("caught NPE closing null connection");
		}
	}
	
	/**
	 * Load the configuration parameters from the DB, using
	 * the OpCo name specified in the properties file given at creation time.
	 * @param latestConfigTimeStamp	the latest time the user checked for updated param values
	 * @param includeDefaults	whether to include default values
	 * @return ArrayList<ConfigurationProperty>
	 * @throws CentralConfigurationDBException
	 */
	public ArrayList<ConfigurationProperty> loadConfiguration(Date latestConfigTimeStamp, boolean includeDefaults) throws CentralConfigurationDBException
	{
		// A missing country key gives a null country, which the private loadConfiguration rejects
		// with "OpCo is null".
		String country = configProperties.get("central.configuration.country");
		return loadConfiguration(latestConfigTimeStamp, country, includeDefaults);

	}

	/**
	 * Load the configuration parameters from the DB, using
	 * the OpCo name specified
	 * 
	 * @param latestConfigTimeStamp	the latest time the user checked for updated param values
	 * @param country the name of the country 
	 * @param includeDefaults  whether to include default values
	 * @return ArrayList<ConfigurationProperty>
	 * @throws CentralConfigurationDBException
	 */
	public ArrayList<ConfigurationProperty> loadConfiguration(Date latestConfigTimeStamp, String country, boolean includeDefaults) throws CentralConfigurationDBException
	{
		// A missing env.type gives null here and is rejected later with "OpCo environment is
		// null".
		String environment = configProperties.get("central.configuration.env.type");
		String appname = configProperties.get("central.configuration.appname");
		OpcoEnvironment opcoEnv = new OpcoEnvironment(country, environment, appname);
		return loadConfiguration(opcoEnv, latestConfigTimeStamp, includeDefaults);
	}




	/**
	 * Retrieves all configuration parameters from the database, either with the ability to exclude the defaults
	 * (ie, does the query return just the application property and value for the OpCo/Environment, or would the a DEFAULT entry
	 * be included as well)
	 * 
	 * @param opcoEnv
	 *            the opco, environment type and application name to load the configuration for
	 * @throws CentralConfigurationDBException
	 */
	private ArrayList<ConfigurationProperty> loadConfiguration(OpcoEnvironment opcoEnv, Date latestConfigTimeStamp, boolean includeDefaults) throws CentralConfigurationDBException
	{
		Connection jdbcConnection = null;
		ArrayList<ConfigurationProperty> configEntryList = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		logger.debug("loadConfiguration starting");
		if (opcoEnv == null) {
			throw new CentralConfigurationDBException("OpcoEnvironment is null");
		}
		
		if (opcoEnv.getOpco()==null) {
			throw new CentralConfigurationDBException("OpCo is null");			
		} 
		
		if (opcoEnv.getEnvType()==null) {
			throw new CentralConfigurationDBException("OpCo environment is null");			
		}
		
		if (opcoEnv.getAppName()==null) {
			throw new CentralConfigurationDBException("Appname is null");			
		}
		logger.info("Loading configuration for Opco: "+opcoEnv.getOpco()+ " and env: "+opcoEnv.getEnvType()+ " and appname: "+opcoEnv.getAppName());

		try {
			jdbcConnection = this.getConnection();
			if (logger.isDebugEnabled()) {
				logger.debug("selectParamCall: " + selectParamCall);
			}
			cstmt = jdbcConnection.prepareCall(selectParamCall);
			// Each call is limited to 30 seconds so a hung database cannot block the caller
			// indefinitely.
			cstmt.setQueryTimeout(30);
	
			// Parameter 1: result set containing registered parameters to satisfy the query
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);

			// Parameter 2: opco name
			cstmt.setString(2, opcoEnv.getOpco());
	
			// Parameter 3: environment type (eg development, uat, production)
			cstmt.setString(3, opcoEnv.getEnvType().toUpperCase());
	
			// Parameter 4: appname 
			cstmt.setString(4, opcoEnv.getAppName());
	
			// Parameter 5: timestamp
			if (latestConfigTimeStamp == null) {
				// A null timestamp is bound as SQL NULL, letting the package decide what a first,
				// unfiltered load returns.
				cstmt.setNull(5,Types.NULL);
			} else {
				cstmt.setTimestamp(5,new Timestamp(latestConfigTimeStamp.getTime()));
			}
			
			cstmt.executeQuery();
			// Output parameter 1 is an Oracle REF CURSOR, read back as a ResultSet.
			rs = (ResultSet) cstmt.getObject(1);
			configEntryList = new ArrayList<ConfigurationProperty>();
			
			while (rs.next()) {
				
				int id = rs.getInt("APP_PARAMETER_ID");
				String opco = rs.getString("OPCO");
				String envType = rs.getString("ENVTYPE");
				String name = rs.getString("NAME");
				String value = rs.getString("VALUE");
				// wasNull refers to the last column read, VALUE, so a NULL value becomes "" while
				// an empty DESCRIPTION stays null.
				if (rs.wasNull()) value="";
				String defaultValue = "";
				String descr = rs.getString("DESCRIPTION");
				boolean isStartup = (rs.getInt("STARTUP")>0);
				// A row counts as a default only when its OPCO column is exactly "DEFAULT",
				// case-sensitive.
				boolean isDefault = ("DEFAULT".equals(opco));
				String appname = rs.getString("APPNAME");

				ConfigurationProperty theConfigEntry = new ConfigurationProperty(id, opco, envType, name, value, defaultValue, isDefault, descr, isStartup, appname);
				
				// include the config if either we're including defaults, or this entry isn't a default
				if (includeDefaults && isDefault) {
					configEntryList.add(theConfigEntry);
				} else if (!isDefault) {
					configEntryList.add(theConfigEntry);
				}
			}
		} catch (SQLException sqlError) {
			
			logger.error("loadConfiguration SQLException", sqlError);
			throw new CentralConfigurationDBException(sqlError);
		} finally {
			// do a rollback
			this.finalizeDBOperation(cstmt, null, rs, jdbcConnection, "loadConfiguration", DBOP_STATUS_UNSET);
			// Only reached non-null on success, because the catch rethrows; the guard keeps the
			// return from ever being null.
			if (configEntryList == null) configEntryList = new ArrayList<ConfigurationProperty>();
		}
		return configEntryList;
	}
	
	
	
	/**
	 * Retrieves the timestamp of the last config update for the country specified in the properties
	 * @throws CentralConfigurationDBException
	 */
	public Date getConfigTimestamp() throws CentralConfigurationDBException {
		return getConfigTimestamp(configProperties.get("central.configuration.country"));
	}

	/**
	 * Retrieves the timestamp of the last config update for the country given
	 * @param country the country to lookup the param update timestamp from
	 * @throws CentralConfigurationDBException
	 */
	public Date getConfigTimestamp(String country) throws CentralConfigurationDBException {

		Connection jdbcConnection = null;
		CallableStatement cstmt = null;
		Date result = null;
		
		try {
			jdbcConnection = this.getConnection();
			
			if (logger.isDebugEnabled()) {
				logger.debug("lastUpdatedParamCall: " + lastUpdatedParamCall);
			}
			cstmt = jdbcConnection.prepareCall(lastUpdatedParamCall);
			cstmt.setQueryTimeout(30);
	
			// Parameter 1: registed parameters to satisfy the query
			cstmt.registerOutParameter(1, Types.TIMESTAMP);
	
			// Parameter 2: opco name
			cstmt.setString(2, country);
	
			cstmt.executeQuery();
			
			// Null when the function returns NULL, for example for a country with no parameters.
			result = cstmt.getTimestamp(1); 	
		}
		catch(SQLException sqlError) {
			logger.error("getConfigTimestamp SQLException", sqlError);
			throw new CentralConfigurationDBException(sqlError);
		} finally {
			// do a rollback
			this.finalizeDBOperation(null, cstmt, null, jdbcConnection, null, DBOP_STATUS_UNSET);
		}
		
		return result;
	}

	
	/**
	 * Retrieves all language translations from the database
	 * @throws CentralConfigurationDBException
	 */
	public ArrayList<AppTranslation> loadTranslations() throws CentralConfigurationDBException
	{
		ArrayList<AppTranslation> translationsList = new ArrayList<AppTranslation>();
		Collection<String> countries = null;
		try {
			countries = ConfigConstants.getCountries(this.configProperties);
		} catch (Exception e) {
			logger.error("Error getting country or countries while loading language translations. Check country or countries config.");
			// Configuration errors about countries escape as an unchecked exception, unlike the
			// checked DB exception used elsewhere.
			throw new RuntimeException(e);
		}
		for (String country : countries){
			// Each country is loaded in full, with a null timestamp, through a separate
			// connection; one failing country aborts the whole load.
			translationsList.addAll(this.loadTranslations(country, null));
		}
		return translationsList;
	}
	

	/**
	 * Retrieves the most up to date language translation data from the database
	 * 
	 * @param country
	 *            the country to load the translations for
	 * @param timestamp
	 *            the last time we checked for updates, or null for all translations
	 * @throws CentralConfigurationDBException
	 */
	public ArrayList<AppTranslation> loadTranslations(String country, Timestamp timestamp) throws CentralConfigurationDBException
	{
		Connection jdbcConnection = null;
		ArrayList<AppTranslation> translationsList = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		logger.debug("loadTranslations starting");

		logger.info("Loading translations from db for country: "+country);

		try {
			jdbcConnection = this.getConnection();

			if (logger.isDebugEnabled()) {
				logger.debug("selectTranslationsCall: " + this.selectTranslationsCall);
			}
			cstmt = jdbcConnection.prepareCall(this.selectTranslationsCall);
			cstmt.setQueryTimeout(30);

			// Parameter 1: registed parameters to satisfy the query
			cstmt.registerOutParameter(1, OracleTypes.CURSOR);

			// Parameter 2: opco name
			cstmt.setString(2, country);

			// Parameter 3: last time we checked for updates
			if (timestamp == null) {
				cstmt.setNull(3,Types.NULL);
			} else {
				cstmt.setTimestamp(3,timestamp);
			}

			cstmt.executeQuery();
			rs = (ResultSet) cstmt.getObject(1);
			translationsList = new ArrayList<AppTranslation>();

			while (rs.next()) {

				long appTranslationId = rs.getLong("APP_TRANSLATION_ID");
				String opco = rs.getString("COUNTRY");
				String language = rs.getString("LANGUAGE");
				String name = rs.getString("NAME");
				String value = rs.getString("VALUE");
				// As with parameters, a NULL translation value becomes "" and a NULL description
				// stays null.
				if (rs.wasNull()) value="";
				String description = rs.getString("DESCRIPTION");

				AppTranslation trans = new AppTranslation(appTranslationId, opco, language, name, value, description);
				if (logger.isDebugEnabled()) {
					logger.debug("Adding translation: " + trans.toString());
				}
				translationsList.add(trans);
			}
		} catch (SQLException sqlError) {

			logger.error("loadTranslations SQLException", sqlError);
			throw new CentralConfigurationDBException(sqlError);
		} finally {
			// do a rollback.
			this.finalizeDBOperation(cstmt, null, rs, jdbcConnection, "loadTranslations", DBOP_STATUS_UNSET);
			if (translationsList == null) translationsList = new ArrayList<AppTranslation>();
		}
		return translationsList;
	}


	/**
	 * Retrieves most up to date last updated timestamp for the country specified from the translations table. 
	 * @param country the country to lookup the translation update timestamp from
	 * @return the last updated timestamp from the translations table. 
	 * @throws CentralConfigurationDBException
	 */
	public Timestamp getTranslationTimestamp(String country) throws CentralConfigurationDBException {

		Connection jdbcConnection = null;
		CallableStatement cstmt = null;
		Timestamp result = null;

		try {
			jdbcConnection = this.getConnection();

			if (logger.isDebugEnabled()) {
				logger.debug("lastUpdatedTranslationCall: " + this.lastUpdatedTranslationCall);
			}
			cstmt = jdbcConnection.prepareCall(this.lastUpdatedTranslationCall);
			cstmt.setQueryTimeout(30);

			// Parameter 1: registed parameters to satisfy the query
			cstmt.registerOutParameter(1, Types.TIMESTAMP);

			// Parameter 2: opco name
			cstmt.setString(2, country);

			cstmt.executeQuery();

			// Null when the function returns NULL.
			result = cstmt.getTimestamp(1); 	
		}
		catch(SQLException sqlError) {
			logger.error("getTranslationTimestamp SQLException", sqlError);
			throw new CentralConfigurationDBException(sqlError);
		} finally {
			// do a rollback
			this.finalizeDBOperation(null, cstmt, null, jdbcConnection, null, DBOP_STATUS_UNSET);
		}

		return result;
	}

	
	/**
	 * Properly closes one of more database objects necesary for an operation
	 * 
	 * @param cs
	 *            the callable statement
	 * @param ps
	 *            the prepared statement
	 * @param rs
	 *            the result set
	 * @param conn
	 *            the connection to the data source
	 * @param methodInfo
	 *            method info provided for tracking
	 * @param dbStatus
	 *            queryStatus, DBOP_STATUS_UNSET, DBOP_STATUS_SUCCESS,
	 *            DBOP_STATUS_FAILURE
	 */
	@SuppressWarnings("static-access")
	public void finalizeDBOperation(CallableStatement cs,
			PreparedStatement ps, ResultSet rs, Connection conn,
			String methodInfo, int dbStatus) {

		// Eager close approach
		if (cs != null) {
			// Each resource is closed in its own try so one failed close does not stop the rest
			// from being closed.
			try {
				cs.close();
			} catch (SQLException e) {
				logger.error("finalizeDBOperation CallableStatement", e);
			}
		}

		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				logger.error("finalizeDBOperation PreparedStatement", e);
			}
		}

		// The result set is closed after the statement that produced it; a driver may already have
		// closed it along with the statement, and any error is only logged.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				logger.error("finalizeDBOperation ResultSet", e);
			}
		}

		if (conn != null) {
			try {
				// An unknown status matches no case, so the connection is closed with neither
				// commit nor rollback.
				switch (dbStatus) {
				case DBOP_STATUS_UNSET:
					conn.rollback();
					break;

				case DBOP_STATUS_SUCCESS:
					conn.commit();
					break;

				case DBOP_STATUS_FAILURE:

					conn.rollback();
					break;
				}
			} catch (SQLException e) {
				logger.error("finalizeDBOperation Connection", e);
			}
		}
		// Called even when conn is null; closeConnection absorbs the resulting NPE.
		this.closeConnection(conn);
	}

}

package com.ixvoza.config;

import com.ixvoza.config.dao.CentralConfigFileDao;
import com.ixvoza.config.dao.CentralConfigOracleDao;
import com.ixvoza.config.dao.CentralConfigTranslationFileDao;
import com.ixvoza.config.dao.SecureDataModule;
import com.ixvoza.config.dao.Utils;
import com.ixvoza.config.exception.CentralConfigurationDBException;
import com.ixvoza.config.exception.CentralConfigurationDecryptionException;
import com.ixvoza.config.exception.CentralConfigurationException;
import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;
import com.ixvoza.config.util.RequestUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loads and provides access to the configuration and translations.
 *
 */
public class ConfigProvider {

    private static boolean updateEnabled = true;

    private static ConcurrentHashMap<String, ConfigurationProperty> configTable = new ConcurrentHashMap<String, ConfigurationProperty>();

    private static Map<String, ConcurrentHashMap<String, ConfigurationProperty>> mapConfigTables = new HashMap<String, ConcurrentHashMap<String, ConfigurationProperty>>();

    private static ArrayList<String> configCountries = new ArrayList<String>();

    private static boolean standaloneMode;

    private static boolean globalMode;

    private static ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>> translationsTable = new ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>>();

    private static PrintStream sLogger = null;

    // map is used as a cache, to ensure that we don't write duplicate missing
    // properties into the file
    private static Map<String, String> sRecordMissingProps = new ConcurrentHashMap<String, String>();

    private static Map<String, String> configProperties;

    private static List<Observer> observerList = new CopyOnWriteArrayList<Observer>();

    private static Thread workerThread;

    private static ConfigWorker worker;

    private static final String AA = "AA";

    private static final Logger logger = Logger.getLogger(ConfigProvider.class);

    /*
     * Section: Contructors/Init methods
     */

    static {
        logger.debug("Configuration core initialising...");
        // Must run before the worker is built, because initConfiguration fills configProperties,
        // configCountries, standaloneMode and updateEnabled, which the worker and the branch below
        // depend on.
        initConfiguration();
        if (updateEnabled) { // THERE SHALL BE A BACKGROUND THREAD
            logger.debug("Launching configuration update thread...");
            // The worker gets the live shared maps, not copies, so its updates appear directly
            // through getProperty and translate.
            worker = new ConfigWorker(mapConfigTables, configProperties, translationsTable, configCountries, standaloneMode);
            workerThread = new Thread(worker);
            workerThread.setName("CentralConfigBackground" + workerThread.getName());
            // Daemon, so this background loop never keeps the JVM alive on shutdown.
            workerThread.setDaemon(true);
            workerThread.start();

        } else { // NO BACKGROUND THREAD | UPDATE THREAD DISABLED
            logger.error("Configuration update thread is disabled.");
            // Config from Db?
            if ("true".equalsIgnoreCase(configProperties.get("central.configuration.enabled"))) {

                // With no update thread, database values are loaded once here and replace the file
                // values per country; countries missing from the result keep their file tables.
                Map<String, Map<String, ConfigurationProperty>> allDBProperties = loadConfigFromDb(configProperties);
                for (Map.Entry<String, Map<String, ConfigurationProperty>> en : allDBProperties.entrySet()) {
                    mapConfigTables.put(en.getKey(), new ConcurrentHashMap<String, ConfigurationProperty>(en
                            .getValue()));
                }

            }

            // translations from db
            if ("true".equalsIgnoreCase(configProperties.get("central.translation.enabled"))) {
                HashMap<String, ConcurrentHashMap<String, AppTranslation>> localTranslationsTable = loadTranslationsFromDb(configProperties);
                // The whole table is swapped for a new map, so readers see either the file
                // translations or the database ones, never a mix; a failed load keeps the files'.
                if (localTranslationsTable != null) {
                    translationsTable = new ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>>(
                            localTranslationsTable);
                }
            }
        }
    logger.debug("Configuration core initialised.");
    }

    private static void initConfiguration() {
        // Order matters: loadConfigProperties sets standaloneMode and configCountries, which
        // loadConfigFromFile reads to decide which files to load.
        configProperties = loadConfigProperties();
        loadConfigFromFile(configProperties); // config from file gets applied

// translations from file
        if (configProperties.containsKey("central.translation.enabled") && "true".equalsIgnoreCase(configProperties.get("central.translation.enabled"))) {
            logger.info("initialising translations");
            loadTranslationsFromFile(configProperties);
            // Opened only after translations load, because translate writes missing keys through
            // sLogger; and only once, so a refresh keeps the keys already recorded.
            if (sLogger == null) {
                initHandleMissingTranslations();
            }
        }
    }

    public static Map<String, String> getConfigProperties() {
        return configProperties;
    }

    private static void initHandleMissingTranslations() {
        String missingFileLocation = "";

        // getProperty needs configCountries and the loaded tables, so this only works after
        // loadConfigFromFile has run.
        if (null != ConfigProvider.getProperty("MISSING_TRANSLATIONS_KEY_FILE_LOCATION")) {

            missingFileLocation = ConfigProvider.getProperty("MISSING_TRANSLATIONS_KEY_FILE_LOCATION");
        }
        try {
            // The location is used as a plain prefix, so it must end with a path separator. For
            // example "/tmp/" gives "/tmp/missing_translations.key", but "/tmp" gives
            // "/tmpmissing_translations.key".
            FileOutputStream out = new FileOutputStream(missingFileLocation + "missing_translations.key");
            sLogger = new PrintStream(out);
        } catch (java.io.IOException e) {
            // Fallback to the working directory when the configured location cannot be opened. If
            // this also fails, sLogger stays null.
            try {
                FileOutputStream out = new FileOutputStream("missing_translations.key");
                sLogger = new PrintStream(out);
            } catch (java.io.IOException ex) {
                logger.error("cannot create file missing_translations.key.");
                ex.printStackTrace();
            }
            logger.error("property MISSING_TRANSLATIONS_KEY_FILE_LOCATION in env.properties has the path configured incorrectly.");
            logger.error("file missing_translations.key will be created in the appserver folder.");

        }
    }

    /*
     * Section: Getters/Setters
     */

    public static boolean isDbTranslationEnabled() {
        return "true".equalsIgnoreCase(configProperties.get("central.translation.enabled"));
    }

    public static boolean isDbPropertiesEnabled() {
        return "true".equalsIgnoreCase(configProperties.get("central.configuration.enabled"));
    }

    /*
     * Section: Properties file loaders
     */

    private static Map<String, String> loadConfigProperties() {
        logger.debug("Loading initial configuration...");

        Map<String, String> configProperties = new HashMap<String, String>();
        try {
            CentralConfigFileDao fileDao = new CentralConfigFileDao("config.db.properties");
            configProperties = fileDao.getAllPropertiesAsStringsMap();
            if (logger.isInfoEnabled()) {
                logger.info("|=============================================================|");
                logger.info("       " + configProperties.size() + " properties found in " + "config.db.properties");
                logger.info("|=============================================================|");
                for (Map.Entry<String, String> entry : configProperties.entrySet()) {
                    // passwords are masked in the log
                    String shownValue = entry.getKey() != null && entry.getKey().toLowerCase().contains("password")
                            ? "****" : entry.getValue();
                    logger.info(entry.getKey() + " = " + shownValue);
                }
                logger.info("|=============================================================|");
                logger.info("|=============================================================|");
            }

            // /Start Error checking//
            if (configProperties.containsKey("central.configuration.enabled")) {

                if (configProperties.get("central.configuration.enabled")
                        .equalsIgnoreCase("true")) {
                    if (!configProperties.containsKey("central.configuration.db.url")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.db.url" + " required");
                    }
                    if (!configProperties.containsKey("central.configuration.db.user")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.db.user" + " required");
                    }
                    if (!configProperties.containsKey("central.configuration.db.password")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.db.password" + " required");
                    }
                    if (!configProperties.containsKey("central.configuration.db.schema")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.db.schema" + " required");
                    }
                    if (!configProperties.containsKey("central.configuration.country")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.country" + " required");
                    }
                    if (!configProperties.containsKey("central.configuration.env.type")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.env.type" + " required");
                    }

                    if (!configProperties.containsKey("central.configuration.appname")) {
                        logger.warn("Central configuration is not configured correctly,"
                                + "central.configuration.appname" + " required");
                    }

                }
            }
            if (configProperties.containsKey("central.configuration.country")) {

                // Exactly one configured country means standalone mode, and all lookups go to that
                // single table. Two or more, for example "DE,IT", mean multi mode with an extra AA
                // table.
                // A new list on each load, so a refresh neither repeats the countries nor changes
                // the list that a running worker reads.
                configCountries = new ArrayList<String>(getConfiguredCountries(configProperties, false));
                if (configCountries.size() == 1) {
                    ConfigProvider.standaloneMode = true;
                    //if the only country is AA assume this is a global app.
                    if (configCountries.get(0).equals(AA)) {
                        ConfigProvider.globalMode = true;
                    }
                }
                logger.warn("globalmode mode=" + globalMode);
                logger.warn("standalone mode=" + standaloneMode);

            }
            // /End Error checking///

            if (configProperties.containsKey("central.translation.enabled")) {
                if (configProperties.get("central.translation.enabled").equalsIgnoreCase("true")) {
                    // need to check we have enough info to load from the db
                    if (!configProperties.containsKey("central.configuration.db.url")) {
                        logger.error("Central translation is not configured correctly, " + "central.configuration.db.url" + " required");

                    }
                    if (!configProperties.containsKey("central.configuration.db.user")) {
                        logger.error("Central translation is not configured correctly, " + "central.configuration.db.user" + " required");

                    }
                    if (!configProperties.containsKey("central.configuration.db.password")) {
                        logger.error("Central translation is not configured correctly, "
                                + "central.configuration.db.password" + " required");

                    }
                    if (!configProperties.containsKey("central.configuration.db.schema")) {
                        logger.error("Central translation is not configured correctly, "
                                + "central.configuration.db.schema" + " required");

                    }
                    if (!configProperties.containsKey("central.translation.target.fileroot")) {
                        logger.error("Central translation is not configured correctly, "
                                + "central.translation.target.fileroot" + " required");

                    }
                }
            }

        } catch (IOException e) {
            logger.error("Configuration configuration " + "properties couldn't be found", e);
            // Standalone mode is forced here, but configCountries stays empty, so getProperty
            // returns defaults.
            standaloneMode = true;
        }

        return configProperties;
    }

    private static void loadConfigFromFile(Map<String, String> configProperties) {
        logger.debug("Loading config from file...");

        // Empty properties also switch off the update thread, so the static block takes the
        // no-thread branch.
        if (configProperties.isEmpty()) {
            logger.error("no config.db.properties found - can't load any config");
            updateEnabled = false;
            return;
        }

        String fileName = "";
        String altFile = configProperties.get("central.configuration.disabled.file");

        boolean ccEnabled = "true".equalsIgnoreCase(configProperties.get("central.configuration.enabled"));

        try {
            // Standalone: one file goes under the single configured country's key, and
            // maintenance.thread.enabled is read from it.
            if (standaloneMode) {
                ConcurrentHashMap<String, ConfigurationProperty> tmpConfigTable = new ConcurrentHashMap<String, ConfigurationProperty>();
                CentralConfigFileDao fileDao = getFileDao(ccEnabled, altFile, null);
                tmpConfigTable.putAll(fileDao.getAllProperties());
                mapConfigTables.put(configCountries.get(0), tmpConfigTable);
                printProperties(tmpConfigTable, fileName);
                if (tmpConfigTable.containsKey("maintenance.thread.enabled")) {
                    String ute = tmpConfigTable.get("maintenance.thread.enabled").getValue();
                    updateEnabled = "true".equalsIgnoreCase(ute);
                }

            } else {
                // Multi mode: AA is loaded first, then each configured country. For example
                // "DE,IT" loads AA, DE and IT tables.
                ArrayList<String> alCountries = new ArrayList<String>();
                alCountries.add(AA);
                alCountries.addAll(configCountries);

                for (String c : alCountries) {
                    ConcurrentHashMap<String, ConfigurationProperty> tmpConfigTable = new ConcurrentHashMap<String, ConfigurationProperty>();
                    CentralConfigFileDao fileDao = getFileDao(ccEnabled, altFile, c);
                    tmpConfigTable.putAll(fileDao.getAllProperties());
                    mapConfigTables.put(c, tmpConfigTable);
                    printProperties(tmpConfigTable, fileName);
                }
                // In multi mode only the AA table decides whether the update thread runs.
                if (mapConfigTables.get(AA).containsKey("maintenance.thread.enabled")) {
                    String ute = mapConfigTables.get(AA).get("maintenance.thread.enabled").getValue();
                    updateEnabled = "true".equalsIgnoreCase(ute);
                }
            }

        } catch (IOException e) {
            logger.error(" configuration not found.", e);
        }
    }

    private static Map<String, Map<String, ConfigurationProperty>> loadConfigFromDb(
            Map<String, String> configProperties) {
        CentralConfigOracleDao dbDao;
        List<ConfigurationProperty> propertyList = null;
        Map<String, ConfigurationProperty> propertyMap = null;
        //key is country - map is the props for that country
        Map<String, Map<String, ConfigurationProperty>> allPropertyMaps = new HashMap<String, Map<String, ConfigurationProperty>>();

        try {
            dbDao = new CentralConfigOracleDao(configProperties);

            if (standaloneMode) {
                // Standalone loads without a country and stores the result under the single
                // configured country.
                propertyList = dbDao.loadConfiguration(null, true);
                propertyMap = new HashMap<String, ConfigurationProperty>(propertyList.size());
                // move all items to a Map
                for (ConfigurationProperty property : propertyList) {
                    // Each property is copied into a new ConfigurationProperty, keyed by name. A
                    // duplicate name keeps the last row.
                    propertyMap.put(property.getName(), new ConfigurationProperty(property.getName(), property
                            .getValue(), property.getDescription()));
                }
                allPropertyMaps.put(configCountries.get(0), propertyMap);
            } else {

                //load AA global props
                propertyList = dbDao.loadConfiguration(null, AA, true);//gets whichever of the global configs found for the application.
                logger.error("Loaded " + propertyList.size() + " properties for " + AA);

                propertyMap = new HashMap<String, ConfigurationProperty>(propertyList.size());

                // move all items to a Map
                for (ConfigurationProperty property : propertyList) {
                    propertyMap.put(property.getName(), new ConfigurationProperty(property.getName(), property
                            .getValue(), property.getDescription()));
                }
                allPropertyMaps.put(AA, propertyMap);

                for (String opco : configCountries) {
                    // The per-country set passes false here, where the AA load passes true.
                    propertyList = dbDao.loadConfiguration(null, opco, false);
                    propertyMap = new HashMap<String, ConfigurationProperty>(propertyList.size());

                    // move all items to a Map
                    for (ConfigurationProperty property : propertyList) {
                        propertyMap.put(property.getName(), new ConfigurationProperty(property.getName(), property
                                .getValue(), property.getDescription()));
                    }

                    allPropertyMaps.put(opco, propertyMap);
                }
            }

        } catch (SQLException e) {
            logger.error("An exception was thrown trying to get config for DB", e);
        } catch (CentralConfigurationException e) {
            logger.error("An exception was thrown trying to get config for DB", e);
        }


        return allPropertyMaps;
    }

    /*
     * Section: Auxiliary Methods
     */
    /**
     * Registers an observer to receive update notifications and callbacks from the worker
     *
     * @param observer An implementation of Observer
     */
    public static void addObserver(Observer observer) {
        if (observer != null) {
            logger.info("MD adding observer " + observer.getClass().getName());
            observerList.add(observer);
            // worker exists only when the update thread is enabled, so it is only touched under
            // that flag.
            if (updateEnabled) {
                worker.addObserver(observer);
            }
        }
    }

    /**
     * Unregisters an observer
     *
     * @param observer The Observer instance
     */
    public static void deleteObserver(Observer observer) {
        if (observer != null) {
            logger.info("MD removing observer " + observer.getClass().getName());
            observerList.remove(observer);
            if (updateEnabled) {
                worker.deleteObserver(observer);
            }
        }
    }

    /**
     * Retrieve a property
     *
     * @param name         Name of the property
     * @param defaultValue Value to be returned when there is no value
     */
    public static String getProperty(String name, String defaultValue) {
        // No countries configured means no table to read, including after a failed properties
        // load.
        if (configCountries.isEmpty()) {
            logger.warn("no config loaded, for ANY country");
            return defaultValue;
        }
        String value = defaultValue;
        Map<String, ConfigurationProperty> mapToUse = getConfigTable(name);

        // A key with a null entry keeps the default as well.
        if (mapToUse != null && mapToUse.containsKey(name)) {
            if (mapToUse.get(name) != null) {
                value = mapToUse.get(name).getValue();
            }
        }

        if (value != null) {
            return value.trim();
        } else {
            return value;
        }

    }

    /**
     * Retrieve a property
     *
     * @param name Name of the property
     */
    public static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Throws NumberFormatException if a value is present but not an integer. Only a missing value
     * falls back to the default.
     */
    public static Integer getPropertyAsInteger(String name, Integer defaultValue) {
        Integer value = defaultValue;
        String v = getProperty(name);
        if (v != null) {
            value = Integer.parseInt(v);
        }
        return value;
    }

    public static Boolean getPropertyAsBoolean(String name, Boolean defaultValue) {
        Boolean value = defaultValue;

        String v = getProperty(name);
        if (v != null) {
            // "YES" and "ON", in any case, count as true as well. Any other non-null value that is
            // not "true" gives false, not the default.
            if ("YES".equalsIgnoreCase(v) || "ON".equalsIgnoreCase(v)) {
                return true;
            } else {
                value = Boolean.parseBoolean(v);
            }
        } else {
            logger.info("property or value for [" + name + "] is null");
        }
        return value;

    }

    /**
     * Throws NumberFormatException if a value is present but not a long.
     */
    public static Long getPropertyAsLong(String name, Long defaultValue) {
        Long value = defaultValue;
        String v = getProperty(name);
        if (v != null) {
            value = Long.parseLong(v);
        }
        return value;
    }

    /**
     * Comma separated, with each item trimmed. For example "a, b,,c" gives [a, b, , c]. An empty
     * or missing value gives an empty list. The list is unmodifiable.
     */
    public static List<String> getPropertyAsStringList(String name){
        List<String> keyNames=new ArrayList<String>();
        String keyList=getProperty(name,"");
        if(StringUtils.isNotEmpty(keyList)) {
            String[] rawKeyNames = keyList.split(",");
            for (String rawKeyName : rawKeyNames) {
                String keyName = rawKeyName.trim();
                keyNames.add(keyName);
            }
        }
        return Collections.unmodifiableList(keyNames);
    }

    /**
     * Returns an encrypted property in plaintext
     *
     * @param name         Name of the Property
     * @param defaultValue Value used if there's no value
     */
    public static String getEncryptedProperty(String name, String defaultValue) {
        String value = defaultValue;
        String v = getProperty(name);
        if (v != null) {
            try {
                value = SecureDataModule.decrypt(v);
            } catch (CentralConfigurationException e) {
                logger.error("An exception was thrown attempting to decrypt an encrypted parameter.", e);
                throw new CentralConfigurationDecryptionException(e);
            }
        }
        return value;
    }

    /**
     * Returns an encrypted property in plaintext (decrypts using the given key)
     *
     * @param name         Name of the Property
     * @param key          Key used for decrypting the encrypted data
     * @param defaultValue Value used if there's no value
     */
    public static String getEncryptedProperty(String name, String key, String defaultValue) {
        String value = defaultValue;
        String v = getProperty(name);
        if (v != null) {
            try {
                value = SecureDataModule.decrypt(v, key);
            } catch (CentralConfigurationException e) {
                logger.error("An exception was thrown attempting to decrypt an encrypted parameter.", e);
                throw new CentralConfigurationDecryptionException(e);
            }
        }
        return value;
    }

    /**
     * Returns the complete configuration repository as a Map<String, String> - can return an old version from from the cache, or latest from the database
     *
     * @params dataInMemory - set whether to use the in memory copy (true - faster) or hit the DB (false - for latest data)
     */
    public static Map<String, String> getConfigurationMap(boolean dataInMemory) {
        //this will hit the DB if don't want to use memory, so we should only hit it once here.
        Map<String, Map<String, String>> allOpCosConfig = getConfigurationMaps(dataInMemory);
        // The keys are country codes, including AA in multi mode.
        Set<String> opcos = allOpCosConfig.keySet();

        // One country, whatever the mode, returns that country's map directly.
        if (!isMultiOpCoMode() && opcos.size() == 1) {
            String opCo = opcos.iterator().next();
            logger.debug("standalone - only one opco configured: " + opCo);
            return allOpCosConfig.get(opCo);
        } else if (isMultiOpCoMode() && opcos.size() == 1) {
            String opCo = opcos.iterator().next();
            logger.warn("multi opco mode or not? only one opco configured: " + opCo);
            return allOpCosConfig.get(opCo);
        } else if (!isMultiOpCoMode() && opcos.size() > 1) {
            logger.warn("multi opco mode false, but more than one opco configured: " + opcos.size());
            if (logger.isInfoEnabled()) {
                for (String opco : opcos) {
                    logger.warn("multi opco mode false, but found opco " + opco);
                }
            }

            // Ambiguous case: the country on the request thread picks the map, and otherwise it
            // falls through to the first key.
            if (RequestUtil.isCountrySet()) {
                return allOpCosConfig.get(RequestUtil.getRequestingCountry());
            } else {
                logger.warn("no idea which opco config to choose - no opco set on the thread");
            }

        } else if (!isMultiOpCoMode() || RequestUtil.isCountrySet()) {
            logger.debug("multiple opcos configured - take opco set on thread: " + RequestUtil.getRequestingCountry());
            return allOpCosConfig.get(RequestUtil.getRequestingCountry());
        } else {
            logger.warn("multi opco mode, but we can't work out which one to use");
        }

        // Last resort: HashMap order decides which country is returned, so the choice is
        // arbitrary. With no country loaded, as when the database can't be read, there is no map.
        String opCo = opcos.isEmpty() ? null : opcos.iterator().next();
        logger.warn("can't work out which opco config we need a map of: using " + opCo);
        return allOpCosConfig.get(opCo);
    }

    /**
     * Returns a map of country to plain string maps. false reads the database on each call and
     * leaves the in-memory tables unchanged.
     */
    public static Map<String, Map<String, String>> getConfigurationMaps(boolean dataInMemory) {
        Map<String, Map<String, String>> resultMaps = new HashMap<String, Map<String, String>>();
        Map<String, String> resultMap = null;
        if (dataInMemory) {
            for (Map.Entry<String, ConcurrentHashMap<String, ConfigurationProperty>> en : mapConfigTables.entrySet()) {
                resultMap = Utils.copyToStringMap(en.getValue());
                resultMaps.put(en.getKey(), resultMap);
            }
        } else {
            Map<String, Map<String, ConfigurationProperty>> allDBProperties = loadConfigFromDb(configProperties);
            for (Map.Entry<String, Map<String, ConfigurationProperty>> en : allDBProperties.entrySet()) {
                resultMap = Utils.copyToStringMap(en.getValue());
                resultMaps.put(en.getKey(), resultMap);
            }
        }
        return resultMaps;
    }

    /**
     * Forces a reload of the configuration, restarting the update thread when it is enabled
     */
    public synchronized static void refreshConfiguration() {
        if (worker != null && workerThread != null && updateEnabled) {
            logger.debug("Terminating old configuration update thread ...");
            if (workerThread.isAlive()) {
                // Stop is cooperative: a flag plus interrupt, then a fixed 500 ms wait. A slower
                // worker is still alive below, so no new thread starts.
                worker.setTerminated(true);
                workerThread.interrupt();
                try {
                    Thread.sleep(500); // give the old thread time to stop
                } catch (InterruptedException e) {
                    logger.warn(e);
                }
            }
            // Reloads the properties file and the file configuration into the same shared maps
            // before a worker is started on them.
            initConfiguration();
            if (!workerThread.isAlive()) {
                logger.debug("Launching new configuration update thread...");
                worker = new ConfigWorker(mapConfigTables, configProperties, translationsTable, configCountries, standaloneMode);
                workerThread = new Thread(worker);
                workerThread.setName("CentralConfigBackground" + workerThread.getName());
                workerThread.setDaemon(true);
                workerThread.start();
                // The new worker starts with no observers, so every registered one is carried
                // over.
                for (Observer observer : observerList) {
                    worker.addObserver(observer);
                }
            } else {
                logger.warn("Configuration update thread didn't terminate correctly");
            }
        } else if (updateEnabled) {

            worker = new ConfigWorker(mapConfigTables, configProperties, translationsTable, configCountries, standaloneMode);
            if (workerThread == null || !workerThread.isAlive()) {
                workerThread = new Thread(worker);
                workerThread.setName("CentralConfigBackground" + workerThread.getName());
                workerThread.setDaemon(true);
            }
            workerThread.start();

            for (Observer observer : observerList) {
                worker.addObserver(observer);
            }

        } else if ("true".equalsIgnoreCase(configProperties.get("central.configuration.enabled"))) {
            Map<String, Map<String, ConfigurationProperty>> allDBProperties = loadConfigFromDb(configProperties);
            for (Map.Entry<String, Map<String, ConfigurationProperty>> en : allDBProperties.entrySet()) {
                mapConfigTables.put(en.getKey(), new ConcurrentHashMap<String, ConfigurationProperty>(en.getValue()));
            }
        } else {
            loadConfigFromFile(configProperties);
        }


    }

    /**
     * This method will read the properties translation file and populate the Map with all of its entries
     *
     * @param configProps Properties read from config.db.properties.
     * @see com.ixvoza.config.dao.CentralConfigTranslationFileDao
     */

    private static void loadTranslationsFromFile(Map<String, String> configProps) {
        logger.debug("Loading translations from file...");

        try {

            // Instantiate CentralConfigTranslationFileDao class to read the translations.properties file.
            CentralConfigTranslationFileDao fileDao = new CentralConfigTranslationFileDao(
                    configProps.get("central.translation.target.fileroot"), ".properties", configProps
                    .get("central.configuration.target.path"), configProps.get("central.configuration.target.file"));

            // Populate the HashMap with all the translations read from the file.
            translationsTable = fileDao.getAllTranslations();
            if (translationsTable != null) {
                if (logger.isInfoEnabled()) {
                    Set<String> langsOnFile = translationsTable.keySet();
                    for (String lang : langsOnFile) {
                        Map<String, AppTranslation> map = translationsTable.get(lang);
                        logger.info("|=============================================================|");
                        logger.info("       " + map.size() + " " + lang + "-translations found on file ");
                        logger.info("|=============================================================|");
                        for (Map.Entry<String, AppTranslation> entry : map.entrySet()) {
                            logger.info(entry.getKey() + " = " + entry.getValue());
                        }
                        logger.info("|=============================================================|");
                        logger.info("|=============================================================|");
                    }
                    logger.info("|=============================================================|");
                    logger.info("|=============================================================|");
                }

            }


            // /Check if update thread is enabled of disabled
            if (configTable.containsKey("maintenance.thread.enabled")) {
                String ute = configTable.get("maintenance.thread.enabled").getValue();

                updateEnabled = "true".equalsIgnoreCase(ute);
            }

        } catch (IOException e) {
            logger.error(" translations not found.", e);
        }
    }

    /**
     * Groups database rows by language and then by name. A duplicate name in one language keeps
     * the last row. Null when the database can't be read.
     */
    private static HashMap<String, ConcurrentHashMap<String, AppTranslation>> loadTranslationsFromDb(
            Map<String, String> configProperties) {
        CentralConfigOracleDao dbDao;
        ArrayList<AppTranslation> propertyList = null;
        HashMap<String, ConcurrentHashMap<String, AppTranslation>> localTranslationsTable = null;
        ConcurrentHashMap<String, AppTranslation> map;

        try {
            dbDao = new CentralConfigOracleDao(configProperties);
            try {
                propertyList = dbDao.loadTranslations();
                localTranslationsTable = new HashMap<String, ConcurrentHashMap<String, AppTranslation>>();

            } catch (CentralConfigurationDBException e) {
                logger.error("An exception occured while updating configuration from db", e);
            }

        } catch (SQLException e) {
            logger.error("An exception was thrown trying to get config for DB", e);
        } catch (CentralConfigurationException e) {
            logger.error("An exception was thrown trying to get config for DB", e);
        }

        if (propertyList != null) {
            for (AppTranslation appTranslation : propertyList) {
                map = localTranslationsTable.get(appTranslation.getLanguage());
                if (map == null) {
                    map = new ConcurrentHashMap<String, AppTranslation>();
                    localTranslationsTable.put(appTranslation.getLanguage(), map);
                }
                map.put(appTranslation.getName(), appTranslation);
            }
        }
        return localTranslationsTable;
    }

    /**
     * Translate the key passed to the relevant locale and specified country and language, but if it isn't there then return the default supplied (if there isn't one, the key itself is returned).
     *
     * @param l            - The locale, which contains the language and country.
     * @param name         - The key to use to look up the properties file.
     * @param defaultValue - The value returned when no translation is found.
     */
    public static String translate(Locale l, String name, String defaultValue) {

        // Ensure that the Locale has a language
        if (l.getLanguage().length() == 0) {
            logger.error("Locale used for translation (" + l + ")does not have a language!");
            throw new RuntimeException("Locale used for translation (" + l + ")does not have a language!");
        }

        // Set return value equal to the default (supplied) value
        String value = defaultValue;

        // Only look up the translation if the relevant language is in the translations table
        if (translationsTable.containsKey(l.getLanguage())) {
            if (translationsTable.get(l.getLanguage()).get(name) != null) {
                // Found entry in hashmap for language - now retrieve the translation value
                value = translationsTable.get(l.getLanguage()).get(name).getValue();
            } else {

                /*
                 * No entry in the hashmap for the given language. Use the default if supplied, otherwise the key.
                 */

                logger.warn("Unable to find " + l.getLanguage() + "-translation for: " + name);

                // Handle case where there is no default translation to return
                if ((value == null) || (value.length() == 0)) {
                    // An empty or null default falls back to the key itself, so callers never get
                    // an empty string for a missing key.
                    value = name;
                }

                // Each missing key is written to the file once per process, whatever its language
                // or country; nothing is written when the file could not be opened.
                if (sRecordMissingProps.get(name) == null && sLogger != null) {
                    sRecordMissingProps.put(name, name);
                    sLogger.println("country=" + l.getCountry() + ", language=" + l.getLanguage() + ", missing key="
                            + name);
                }
            }
        } else {
            // Write message to the log that the required language has not been loaded.
            logger.error("Application has not loaded requested language: " + l.getLanguage() + " (Unable to find "
                    + l.getLanguage() + "-translation for: " + name + ")");
        }
        if (value != null) {
            return value.trim();
        } else {
            return value;
        }

    }

    /**
     * Translation under the assumption that the value for the key in the default language of the application is equal to the key passed
     *
     * @param l    - The locale, which contains the language and country.
     * @param name - The key to use to look up the properties file and also the defaultValue if nothing is found.
     */
    public static String translate(Locale l, String name) {

        // The key doubles as the default, so a missing translation returns the key trimmed.
        return translate(l, name, name);
    }


    /**
     * Returns a string showing what the configuration is, in the following format: "country=?, environment=?, appname=?"
     */
    public static String getConfigurationString() {
        String country = configProperties.get("central.configuration.country");
        String environment = configProperties.get("central.configuration.env.type");
        String appname = configProperties.get("central.configuration.appname");
        return "country=" + country + ", environment=" + environment + ", appname=" + appname;
    }

    /**
     * The flag is not passed on, so this always returns upper case.
     */
    public static List<String> getConfiguredCountries(boolean toLowerCase) {
        return getConfiguredCountries();
    }

    public static List<String> getConfiguredCountries() {
        return getConfiguredCountries(configProperties, false);
    }

    /**
     * Comma-separated countries, trimmed. For example " de, it" gives [DE, IT], or [de, it] with
     * toLowerCase. Null or blank gives an empty list.
     */
    public static List<String> getConfiguredCountries(Map<String, String> configProperties, boolean toLowerCase) {

        List<String> alConfiguredCountries = new ArrayList<String>();
        String countries = configProperties.get("central.configuration.country");
        if (countries != null && !countries.trim().isEmpty()) {
            String[] arrCountries = countries.split(",");
            for (String c : arrCountries) {
                if (toLowerCase) {
                    alConfiguredCountries.add(c.trim().toLowerCase());
                } else {
                    alConfiguredCountries.add(c.trim().toUpperCase());
                }
            }
        }

        return alConfiguredCountries;
    }

    private static void printProperties(Map<String, ConfigurationProperty> configTable, String fileName) {
        if (logger.isInfoEnabled()) {
            logger.info("|=============================================================|");
            logger.info("       " + configTable.size() + " properties found in " + fileName);
            logger.info("|=============================================================|");
            for (Map.Entry<String, ConfigurationProperty> entry : configTable.entrySet()) {
                logger.info(entry.getKey() + " = " + entry.getValue().getValue());
            }
            logger.info("|=============================================================|");
            logger.info("|=============================================================|");
        }

    }


    /**
     * Inserts the country before the last dot. For example "app.properties" with "de" gives
     * "app_DE.properties", and "app" gives "app_DE".
     */
    private static String compileFileNameForCountry(String fileName, String country) {
        int pos = fileName.lastIndexOf(".");
        if (fileName.lastIndexOf(".") != -1) {
            fileName = fileName.substring(0, pos) + "_" + country.toUpperCase() + fileName.substring(pos);
        } else {
            fileName = fileName + "_" + country.toUpperCase();
        }
        return fileName;

    }

    /**
     * Standalone always uses the single table. In multi mode the thread's country table wins only
     * if it holds this exact key, and otherwise AA is used, so per-country files need only the
     * overrides.
     */
    private static Map<String, ConfigurationProperty> getConfigTable(String name) {
        String reqCountry = RequestUtil.getRequestingCountry();
        logger.debug("getting config table for property " + name + " and country " + reqCountry);
        if (standaloneMode) {
            return mapConfigTables.get(configCountries.get(0));
        } else {
            if (reqCountry != null && !reqCountry.trim().isEmpty() && mapConfigTables.get(reqCountry) != null
                    && mapConfigTables.get(reqCountry).containsKey(name)) {
                return mapConfigTables.get(reqCountry);
            }

            return mapConfigTables.get(AA);
        }

    }


    /**
     * When central configuration is off and an alternative file is set, that file is used.
     * Otherwise the target file and path from the properties are used. AA and null use the base
     * name, and other countries get a suffixed name.
     */
    private static CentralConfigFileDao getFileDao(boolean ccEnabled, String altFile, String country) throws IOException {
        String fileName;
        if (!ccEnabled && altFile != null && !altFile.equals("")) {
            fileName = altFile;
            if (country != null && !AA.equals(country)) {
                fileName = compileFileNameForCountry(fileName, country);
            }
            return new CentralConfigFileDao(fileName);
        } else {
            fileName = configProperties.get("central.configuration.target.file");
            String filePath = configProperties.get("central.configuration.target.path");
            if (country != null && !AA.equals(country)) {
                fileName = compileFileNameForCountry(fileName, country);
            }
            return new CentralConfigFileDao(fileName, filePath);
        }
    }

    /**
     * Retrieves the configured String value for the country given - if not present, returns value attached to the default property.
     *
     * @param property - The property to fetch from the cache
     * @param country - The country (op-co) to fetch the configured value for. If it does not have a value then the default (AA/csp) value is returned
     */
    public static String getPropertyForCountry(String property, String country) {

        // The country is upper-cased to match the table keys. A blank country, or a key missing
        // for that country, falls back to the thread-based getProperty.
        if(!StringUtils.isBlank(country)) {
            Map<String, ConfigurationProperty> countryTable = mapConfigTables.get(country.toUpperCase());
            // Unlike getProperty, a value found for the country is returned untrimmed.
            if (countryTable != null && countryTable.get(property) != null) {
                // the property may be missing for this country
                return countryTable.get(property).getValue();
            }
        }
        return getProperty(property);
    }

    /**
     * Retrieves the configured Integer value for the country given - if not present, returns value attached to the default property. Use this method if you are expecting an Integer that must be defined for your country.
     *
     * @param name - The property to fetch from the cache
     * @param country - The country (op-co) to fetch the configured value for. If neither it nor the default has a value then null is returned
     */
    public static Integer getPropertyAsInteger(String name, String country) {

        Integer value = null;
        String v = getPropertyForCountry(name, country);
        if (v != null) {
            // Throws NumberFormatException on a present non-integer value. A missing value returns
            // null.
            value = Integer.parseInt(v);
        }
        return value;

    }


    public static boolean isMultiOpCoMode(){
        return !standaloneMode;
    }

    public static boolean isGlobalMode(){
        return globalMode;
    }

}

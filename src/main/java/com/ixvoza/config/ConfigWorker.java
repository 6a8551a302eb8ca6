package com.ixvoza.config;

import com.ixvoza.config.dao.CentralConfigFileDao;
import com.ixvoza.config.dao.CentralConfigOracleDao;
import com.ixvoza.config.dao.CentralConfigTranslationFileDao;
import com.ixvoza.config.dao.Utils;
import com.ixvoza.config.exception.CentralConfigurationDBException;
import com.ixvoza.config.exception.CentralConfigurationException;
import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Polls the central configuration store on a timer and merges new or changed properties and
 * translations into maps it shares with its caller. Observers are notified with the per-country
 * change lists only when some property value was new or differed.
 */
public class ConfigWorker extends Observable implements Runnable {

    /**
     * Keyed by country code, with "AA" for the generic table. The map is the caller's own, so
     * updates here are visible to readers at once.
     */
    private Map<String, ConcurrentHashMap<String, ConfigurationProperty>> mapConfigTables =
            new HashMap<String, ConcurrentHashMap<String, ConfigurationProperty>>();
    private final Map<String, String> configProperties;
    private long updatePeriod = 30;
    private boolean centralConfigEnabled = false;

    private boolean updateThreadEnabled = true;
    private volatile boolean terminated = false;

    /**
     * Static, so the last seen timestamp per country is shared by every worker instance in the
     * JVM. A second worker will see tables as already loaded.
     */
    private static HashMap<String, Date> mapLatestConfigTimeStamps = new HashMap<String, Date>();

    private CentralConfigOracleDao dbDao;
    private final HashMap<String, CentralConfigFileDao> mapFileDaos = new HashMap<String, CentralConfigFileDao>();

    private CentralConfigTranslationFileDao tFileDao;

    private final Map<String, List<String>> mapChangesList = new HashMap<String, List<String>>();

    private static final String AA = "AA";

    private ArrayList<String> configCountries = new ArrayList<String>();

    private final boolean standaloneMode;

    // TRANSLATIONS
    private boolean centralTranslationEnabled = false;
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>> translationsTable;
    /**
     * Static like the config timestamps. A value of Timestamp(0) here means no translations have
     * been loaded yet for that country.
     */
    private static ConcurrentHashMap<String, Timestamp> latestTranslationTimeStamps =
            new ConcurrentHashMap<String, Timestamp>();

    // 0 = normal operation from the database, 1 = operating from files
    private int configState = 0;
    private int translationState = 0;

    private Collection<String> countries = null;

    private static final Logger logger = Logger.getLogger(ConfigWorker.class);

    /**
     * [ConfigWorker(Object...)] Instantiates the worker thread object which
     * checks DB for changes in the configuration and propagates these changes to
     * the map backing ConfigProvider loaded data.
     *
     * @param mapConfigTable the backing map for ConfigProvider to be updated.
     * @param configProperties the properties from the properties file.
     */
    public ConfigWorker(
            Map<String, ConcurrentHashMap<String, ConfigurationProperty>> mapConfigTable,
            Map<String, String> configProperties,
            ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>> translationsTable,
            ArrayList<String> configCountries, boolean standaloneMode) {
        this.mapConfigTables = mapConfigTable;
        this.configProperties = configProperties;
        this.centralConfigEnabled = "true".equalsIgnoreCase(configProperties.get("central.configuration.enabled"));
        this.translationsTable = translationsTable;
        this.centralTranslationEnabled = "true".equalsIgnoreCase(configProperties.get("central.translation.enabled"));
        this.configCountries = configCountries;
        this.standaloneMode = standaloneMode;
        try {
            // A bad country setting fails construction rather than leaving the worker with no
            // countries to poll.
            this.countries = ConfigConstants.getCountries(configProperties);
        } catch (Exception e) {
            logger.error("couldn't get correct country/counties config", e);
            throw new RuntimeException(e);
        }
        // set update settings
        peruseUpdateSettings();
    }

    /**
     * [run()] this is the main process method which checks the central config
     * data dao at update timer events and makes updates to memory.
     *
     * @dependency dbDao, mapConfigTables for configuration values and mapFileDaos for
     * file values.
     * @postcondition mapConfigTables will contain new and updated values as needed.
     */
    @Override
    public void run() {
        // One update runs even when the thread is disabled or terminated before starting. The
        // flags are checked only after the sleep.
        do {
            logger.info("Configuration update thread is active and updating configuration.");

            // run check which checks for changes then updates config map and
            // persist to disk
            updateConfiguration();
            if (centralTranslationEnabled) {
                updateTranslations();
            }
            // reset update period and enabling flag
            peruseUpdateSettings();
            if (updateThreadEnabled) {
                try {
                    logger.info("Configuration update check complete. Thread will sleep for " + updatePeriod + " seconds.");
                    // updatePeriod is in seconds, for example 30 gives a 30000 ms sleep.
                    Thread.sleep(updatePeriod * 1000);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short. The loop still goes on unless
                    // terminated or disabled is set.
                    logger.warn("Config update thread interrupted");
                }
            }
        } while (updateThreadEnabled && !terminated);
        if (terminated) {
            logger.info("Configuration update thread was terminated");
        }
        if (!updateThreadEnabled) {
            logger.info("Configuration update thread was disabled");
        }
    }

    /**
     * [setTerminated(Object)] kill switch for this thread from another object.
     *
     * @param terminated
     */
    public void setTerminated(boolean terminated) {
        // The loop reads the field only once per cycle, so stopping can take up to one full sleep
        // period.
        this.terminated = terminated;
    }

    /**
     * [peruseUpdateSettings()] checks the current values for setting global
     * variables from config file.
     *
     * @dependency mapConfigTables
     * @postcondition updateThreadEnabled, updatePeriod
     */
    private void peruseUpdateSettings() {
        ConcurrentHashMap<String, ConfigurationProperty> configTable;
        if (standaloneMode) {
            // Standalone mode takes the settings from the first configured country, so
            // configCountries must not be empty. Otherwise they come from the generic "AA" table.
            configTable = mapConfigTables.get(configCountries.get(0));
        } else {
            configTable = mapConfigTables.get(AA);
        }
        if (configTable != null && configTable.containsKey("maintenance.thread.enabled")) {
            ConfigurationProperty prop = configTable.get("maintenance.thread.enabled");
            // A present key with a null property reads as false and stops the thread.
            this.updateThreadEnabled = "true".equalsIgnoreCase((prop != null) ? prop.getValue() : null);
        }
        if (configTable != null && configTable.containsKey("maintenance.thread.sleep.seconds")) {
            ConfigurationProperty prop = configTable.get("maintenance.thread.sleep.seconds");
            // Only plain digits are accepted, so "-5" or "10s" keeps the previous period. A value
            // too long for a long would still throw from parseLong.
            if (prop == null || !prop.getValue().matches("[\\d]+")) {
                logger.warn("maintenance.thread.sleep.seconds is not a number: ["
                        + configTable.get("maintenance.thread.sleep.seconds")
                        + "] - will set update period to " + updatePeriod + " seconds");
            } else {
                this.updatePeriod = Long.parseLong(prop.getValue());
            }
        }
    }

    /**
     * [updateConfiguration()] this method controls the work going on in the
     * worker to check, and load as necessary, new config data.
     *
     * @dependency dbDao, configCountries, standaloneMode,
     * mapLatestConfigTimeStamps
     * @postcondition mapLatestConfigTimeStamps updated.
     */
    private void updateConfiguration() {
        List<ConfigurationProperty> propertyList = null;
        Date latestTimestampfromDB = null;
        // useFile starts true when central config is off, or when the database DAO can't be built.
        // Any database failure below also sets it, and then the whole file pass runs after the
        // database pass.
        boolean useFile = (!centralConfigEnabled || getDbDao() == null);
        if (!useFile) {
            CentralConfigOracleDao dbDao = getDbDao();
            Date latestConfigTimeStamp = null;
            if (standaloneMode) {
                // The list holds only the first country, so the "AA" branch below never runs in
                // standalone mode and alExactGenericMatches stays empty.
                ArrayList<String> alCountries = new ArrayList<String>();
                alCountries.add(configCountries.get(0));
                List<ConfigurationProperty> allPropertyLists =
                        new ArrayList<ConfigurationProperty>();

                ArrayList<String> alExactGenericMatches = new ArrayList<String>();

                for (String c : alCountries) {
                    latestTimestampfromDB = null;
                    latestConfigTimeStamp = mapLatestConfigTimeStamps.get(c);
                    try {
                        latestTimestampfromDB = dbDao.getConfigTimestamp(c);
                        if (configState != 0) {
                            configState = 0;
                            logger.error("DB connection is back! :-D Using configuration from database.");
                        }
                    } catch (CentralConfigurationDBException e) {
                        configState = 1;
                        logger.error("Unable to check the latest config version from the DB: will use files instead", e);
                        useFile = true;
                    }
                    // Unlike the multi-country branch, this does not compare timestamps. The full
                    // configuration is reloaded on every cycle whenever the database is reachable.
                    if (!useFile) {
                        logger.warn("Detected new config: stored config timestamp ("
                                + latestConfigTimeStamp
                                + ") not the same as latest timestamp from DB: "
                                + latestTimestampfromDB);
                        logger.warn("Config has changed: Updating configuration from database.");
                        try {
                            // A null date requests the full set rather than changes since a
                            // timestamp.
                            propertyList = getDbDao().loadConfiguration(null, c, true);
                            logger.warn("Retrieved " + propertyList.size()
                                    + " new property entries from DB.");

                            // add all AA entries, only add country entries
                            // that have no exact generic match
                            if (AA.equals(c)) {
                                allPropertyLists.addAll(propertyList);
                                for (ConfigurationProperty addedParam : propertyList) {
                                    alExactGenericMatches.add(addedParam.getName());
                                }
                            } else {
                                int filterCount = 0;
                                List<ConfigurationProperty> tmpPropList = new ArrayList<ConfigurationProperty>();
                                for (ConfigurationProperty opcoParam : propertyList) {
                                    if (alExactGenericMatches.contains(opcoParam.getName())) {
                                        logger.warn("Filter opcoParam as exact generic match has already been found: " + opcoParam.getName());
                                        filterCount++;
                                    } else {
                                        tmpPropList.add(opcoParam);
                                    }
                                }
                                logger.warn(filterCount + " opcoParam had been filtered");
                                allPropertyLists.addAll(tmpPropList);
                            }
                        } catch (CentralConfigurationDBException e) {
                            configState = 1;
                            logger.error("Updating configuration from DB failed, will update from file instead.");
                            useFile = true;
                        }
                        // Stored even after a failed load, so the timestamp can advance although
                        // nothing was applied.
                        mapLatestConfigTimeStamps.put(c, latestTimestampfromDB);
                    }
                }
                // Always true, so the synchronise step runs even after a failure. It then gets an
                // empty or partial list, which adds nothing.
                if (allPropertyLists != null) {
                    // make refreshed data live
                    if (synchroniseConfiguration(allPropertyLists, configCountries.get(0), (latestConfigTimeStamp == null))) {
                        if (latestConfigTimeStamp == null) {
                            logger.warn("First config synch from db, saving synch'ed data to disk");

                        } else {
                            logger.warn(mapChangesList.get(configCountries.get(0)).size()
                                    + " in-memory configuration changes made, saving changes to disk for "
                                    + configCountries.get(0));
                        }
                        // save the in-memory configuration to disk
                        saveInMemoryConfigurationToFile(configCountries.get(0));
                    } else {
                        logger.warn("No in-memory configuration changes needed");
                    }
                }
            } else {
                // "AA" goes first so the generic table is refreshed before the country tables on
                // each cycle.
                ArrayList<String> alCountries = new ArrayList<String>();
                alCountries.add(AA);
                alCountries.addAll(configCountries);
                for (String c : alCountries) {
                    // get the latest version timestamp for the file config
                    // in memory
                    latestTimestampfromDB = null;
                    propertyList = null;
                    latestConfigTimeStamp = mapLatestConfigTimeStamps.get(c);
                    try {
                        latestTimestampfromDB = dbDao.getConfigTimestamp(c);
                        if (configState != 0) {
                            configState = 0;
                            logger.error("DB connection is back! :-D Using configuration from database.");
                        }
                    } catch (CentralConfigurationDBException e) {
                        configState = 1;
                        logger.error("Unable to check the latest config version from the DB: will use files instead", e);
                        useFile = true;
                    }
                    if (!useFile
                            && (latestConfigTimeStamp == null || latestConfigTimeStamp.before(latestTimestampfromDB))) {
                        logger.debug("Detected new config: stored config timestamp ("
                                + latestConfigTimeStamp
                                + ") not the same as latest timestamp from DB: "
                                + latestTimestampfromDB);
                        logger.debug("Config has changed: Updating configuration from database.");
                        try {
                            // Passes the stored timestamp so only changes since then are fetched.
                            // The flag is true only for "AA".
                            propertyList = dbDao.loadConfiguration(latestConfigTimeStamp, c, (c.equals(AA)));
                            logger.warn("Retrieved " + propertyList.size()
                                    + " new property entries from DB.");
                        } catch (CentralConfigurationDBException e) {
                            configState = 1;
                            logger.error("Updating configuration from DB failed, will update from file instead.");
                            useFile = true;
                        }
                        // propertyList is reset for each country, so it is null after a failed
                        // load.
                        if (propertyList != null) {
                            // make refreshed data live
                            if (synchroniseConfiguration(propertyList, c, (latestConfigTimeStamp == null))) {
                                if (latestConfigTimeStamp == null) {
                                    logger.warn("First config synch from db, saving synch'ed data to disk");

                                } else {
                                    logger.warn(mapChangesList.get(c).size()
                                            + " in-memory configuration changes made, saving changes to disk for "
                                            + c);
                                }
                                // save the in-memory configuration to disk
                                saveInMemoryConfigurationToFile(c);
                            } else {
                                logger.warn("No in-memory configuration changes needed");
                            }
                            // The timestamp is recorded only once a list was applied, so a failed
                            // first load is retried on the next cycle.
                            mapLatestConfigTimeStamps.put(c, latestTimestampfromDB);
                        }
                    }
                }
            }
        }
        // The file pass also runs after a database failure. A failure on any country sends every
        // country, including "AA" outside standalone mode, through file loading.
        if (!centralConfigEnabled || useFile) {
            logger.info("Updating configuration from file.");
            ArrayList<String> alCountries = new ArrayList<String>();
            if (!standaloneMode) {
                alCountries.add(AA);
            }
            alCountries.addAll(configCountries);
            for (String c : alCountries) {
                // get the configuration from the master file
                propertyList = getConfigurationFromFile(c);
                if (propertyList != null) {
                    // make refreshed data live
                    if (synchroniseConfiguration(propertyList, c, false)) {
                        logger.debug(mapChangesList.get(c).size() + " in-memory configuration changes made for " + c);
                    } else {
                        logger.debug("No changes to in-memory configuration needed");
                    }
                }
            }
        }
        // hasChanged is set only by new or value-changed properties. notifyObservers clears it,
        // and every observer gets the complete per-country change map.
        if (hasChanged()) {
            logger.debug("notifying " + countObservers() + " observers");
            notifyObservers(mapChangesList);
        }
    }

    /**
     * Built lazily and kept once created. After a failed construction it stays null, and creation
     * is tried again on the next call.
     */
    private CentralConfigOracleDao getDbDao() {
        if (dbDao == null) {
            try {
                dbDao = new CentralConfigOracleDao(configProperties);
            } catch (CentralConfigurationDBException e) {
                logger.error("Central Config is not correctly configured", e);
            } catch (SQLException e) {
                logger.error("An Exception occured while attempting to initialise central config datasource", e);
            } catch (CentralConfigurationException e) {
                logger.error("Central Config is not correctly configured", e);
            }
        }
        return dbDao;
    }

    /**
     * [getConfigurationFromFile()] retrieves the configuration of the given
     * country from file as a ConfigurationProperty list.
     *
     * @param country
     * @dependency the configured config file
     * @return List<ConfigurationProperty> from the configured config file
     */
    private List<ConfigurationProperty> getConfigurationFromFile(String country) {
        CentralConfigFileDao cFileDao = mapFileDaos.get(country);
        if (cFileDao == null) {
            logger.debug("filedao is null, initialising it");
            cFileDao = getConfigFileDao(country);
        }
        // getConfigFileDao returns null after an IOException, which gives no list.
        return (cFileDao != null) ? cFileDao.getAllPropertiesAsList() : null;
    }

    /**
     * [getConfigFileDao(String)] initialises a config file DAO for the country,
     * stores it in mapFileDaos and returns it.
     *
     * @param country
     * @dependency none
     * @return ConfigurationFileDao
     */
    private CentralConfigFileDao getConfigFileDao(String country) {
        // Used only when central config is disabled and the name is non-empty. Otherwise the
        // target file and path are used, which are the same files the database pass saves to.
        String altFile = configProperties.get("central.configuration.disabled.file");
        CentralConfigFileDao cFileDao = null;
        try {
            // user configures central config and wants it disabled despite
            // that
            if (!centralConfigEnabled && altFile != null && !altFile.equals("")) {
                // Country tables get their own file, while "AA" and standalone mode use the base
                // name unchanged.
                if (country != null && (!AA.equals(country) && (!standaloneMode))) {
                    altFile = compileFileNameForCountry(altFile, country);
                }
                cFileDao = new CentralConfigFileDao(altFile);
            } else {
                String fileName = configProperties.get("central.configuration.target.file");
                String filePath = configProperties.get("central.configuration.target.path");
                if (country != null && (!AA.equals(country) && (!standaloneMode))) {
                    fileName = compileFileNameForCountry(fileName, country);
                }
                cFileDao = new CentralConfigFileDao(fileName, filePath);
            }
            // Cached only on success, so a failed DAO is attempted again on the next call.
            mapFileDaos.put(country, cFileDao);
        } catch (IOException e) {
            logger.error(e);
        }
        return cFileDao;
    }

    /**
     * Inserts "_" and the upper-cased country before the last dot, for example "app.properties"
     * and "de" give "app_DE.properties". With no dot, "app" gives "app_DE". A dot inside a
     * directory name would be matched too.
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
     * [synchroniseConfiguration()] this method checks the diffs in the
     * configuration list and applies any changes to the backing map.
     *
     * @param list - either list from file or from DB, as uniquely defined in
     *            ConfigurationProperty.
     * @param firstSynchFromDb - indicates this is the first run, from DB.
     * @dependency mapConfigTables
     * @return boolean
     * @postcondition mapConfigTables, synched with provided list. Changes
     * recorded in mapChangesList.
     */
    private boolean synchroniseConfiguration(List<ConfigurationProperty> list, String country, boolean firstSynchFromDb) {
        // Returns true for any new or changed value. On the first database sync it also returns
        // true for a description-only difference, but only value and new-name changes are listed
        // and raise setChanged.
        boolean configurationChanged = false;
        List<String> changesList = new ArrayList<String>();
        if (list != null) {
            for (ConfigurationProperty property : list) {
                // according to params in, and decisions taken, we will need to
                // persist key and value to memory with control blocks
                boolean propertyChanged = false;
                // get the config table for the current country or AA, made here if its file
                // could not be loaded at the start
                ConcurrentHashMap<String, ConfigurationProperty> configTable = mapConfigTables.get(country);
                if (configTable == null) {
                    configTable = new ConcurrentHashMap<String, ConfigurationProperty>();
                    mapConfigTables.put(country, configTable);
                }
                // compare memory table contents with new property candidate
                // and see if it needs to be placed in the table.
                if (configTable.containsKey(property.getName())) {
                    // compare values
                    ConfigurationProperty memProperty = configTable.get(property.getName());

                    // Stored values are assumed non-null. A null in-memory value throws here.
                    if (!memProperty.getValue().equals(property.getValue())) {
                        configurationChanged = true;
                        propertyChanged = true;
                        setChanged();
                        changesList.add(property.getName());
                    } else if (firstSynchFromDb) {
                        // test for diffs with memory property, if any, flag for
                        // saving new value
                        String memDesc = (memProperty.getDescription() != null) ? memProperty.getDescription() : "";
                        // Values are already known to be equal here, so only the description
                        // comparison can be true. A null stored description counts as "".
                        if ((!memProperty.getValue().equals(property.getValue()) || (!memDesc.equals(property.getDescription()))))
                        {
                            configurationChanged = true;
                            propertyChanged = true;
                        }
                    }
                    if (propertyChanged) {
                        // The incoming object replaces the stored one rather than being copied
                        // into it.
                        mapConfigTables.get(country).put(property.getName(), property);
                        logger.info("Changed property: " + property.getName());
                    } else {
                        logger.debug("property [" + property.getName() + "] unchanged: value=" + property.getValue());
                    }

                } else {
                    // property name does not exist so is new
                    configurationChanged = true;
                    setChanged();
                    changesList.add(property.getName());
                    // flag for saving new key and value
                    mapConfigTables.get(country).put(property.getName(), property);
                    logger.info("New property: " + property.getName());
                }
            }
        }
        // Replaced on every call, including calls with no changes, so observers only see the
        // latest pass for each country.
        mapChangesList.put(country, changesList);
        logger.debug("synchConfig, size=" + ((list != null) ? list.size() : null) + ", firstSynchFromDb=" + firstSynchFromDb + ", configurationChanged=" + configurationChanged);
        return configurationChanged;
    }

    /**
     * [synchroniseTranslations()] applies the given translations to the
     * in-memory translations table.
     *
     * @dependency translationsTable
     * @return the number of new or changed translations.
     */
    private int synchroniseTranslations(List<AppTranslation> list) {
        int translationChanged = 0;
        // Built and filled but never read within this method.
        HashSet<String> countrySet = new HashSet<String>(countries.size());
        for (String s : countries) {
            countrySet.add(s);
        }
        if (list != null) {
            for (AppTranslation dbTranslation : list) {
                String language = dbTranslation.getLanguage();
                // Only languages that already have a table are filled. Translations for other
                // languages are dropped.
                if (translationsTable.get(language) == null) {
                    // skip languages without a translation table
                    continue;
                }
                boolean containsKey = translationsTable.get(language).containsKey(dbTranslation.getName());
                if (containsKey) {
                    AppTranslation memTranslation = translationsTable.get(language).get(dbTranslation.getName());
                    String memValue = memTranslation.getValue();
                    if (!memValue.equals(dbTranslation.getValue())) {
                        translationChanged++;
                        // simply modifying the value in the translations
                        // hashtable will modify the live version
                        memTranslation.setValue(dbTranslation.getValue());
                        logger.info("Changed translation: " + dbTranslation.getName());
                    }
                } else {
                    // property name does not exist so is new
                    translationChanged++;
                    translationsTable.get(language).put(dbTranslation.getName(), dbTranslation);
                    logger.info("New translation: " + dbTranslation.getName());
                }
            }
        }
        return translationChanged;
    }

    /**
     * [saveInMemoryConfigurationToFile()] will save the map currently in memory
     * to file.
     *
     * @param country
     * @dependency none
     * @postcondition configuration properties file saved to disk with everything
     * in mapConfigTables.
     */
    private void saveInMemoryConfigurationToFile(String country) {
        CentralConfigFileDao cFileDao = mapFileDaos.get(country);
        if (cFileDao == null) {
            cFileDao = getConfigFileDao(country);
        }
        if (cFileDao == null) {
            // already logged by getConfigFileDao
            return;
        }
        try {
            Enumeration<ConfigurationProperty> e = mapConfigTables.get(country).elements();
            List<ConfigurationProperty> propertyList = Collections.list(e);
            // Throws if "central.configuration.country" is absent. Only FileNotFoundException is
            // caught.
            cFileDao.saveProperties(propertyList, configProperties.get("central.configuration.country").equalsIgnoreCase("default"));
        } catch (FileNotFoundException e) {
            logger.error("Exception thrown while saving properties to disk", e);
        }
    }

    private void saveInMemoryTranslationsToFile() {
        if (tFileDao == null) {
            createTranslationFileDao();
        }
        if (tFileDao == null) {
            // A failed DAO creation, already logged, leaves nothing to save with.
            return;
        }
        try {
            tFileDao.saveTranslations(Utils.getListFromTable(translationsTable), configProperties.get("central.translation.target.fileroot"),
                    ".properties", configProperties.get("central.configuration.target.file"),
                    configProperties.get("central.configuration.target.path"),
                    ConfigConstants.getCountriesList(configProperties));
        } catch (IOException e) {
            logger.error("Exception thrown while saving translations to disk", e);
        }
    }

    private void createTranslationFileDao() {
        try {
            tFileDao =
                    new CentralConfigTranslationFileDao(configProperties.get("central.translation.target.fileroot"),
                            ".properties",
                            configProperties.get("central.configuration.target.path"),
                            configProperties.get("central.configuration.target.file"));
        } catch (IOException e) {
            logger.error(e);
        }
    }

    /**
     * [updateTranslations()] checks the central config DB for newer versions of
     * the translations after the last write/sync then applies the new
     * translations list.
     *
     * @dependency dbDao, latestTranslationTimeStamps for timestamps.
     * @postcondition translationsTable updated.
     */
    private void updateTranslations() {
        List<AppTranslation> translationListAll = new ArrayList<AppTranslation>();
        List<AppTranslation> translationListByCountry = new ArrayList<AppTranslation>();
        Timestamp latestTimestampfromDB = null;
        boolean useFile = (!centralTranslationEnabled || getDbDao() == null);

        if (!useFile) {
            for (String country : countries) {
                try {
                    latestTimestampfromDB = getDbDao().getTranslationTimestamp(country);
                    if (translationState != 0) {
                        translationState = 0;
                        logger.error("DB connection is back! :-D Using translations from database again.");
                    }
                } catch (CentralConfigurationDBException e) {
                    translationState = 1;
                    logger.error("unable to check the latest translation version from the DB: will use files instead", e);
                    useFile = true;
                }

                // A missing entry is treated as Timestamp(0), meaning nothing loaded yet.
                Timestamp latestTranslationTimeStamp = latestTranslationTimeStamps.get(country);
                if (latestTranslationTimeStamp == null) {
                    latestTranslationTimeStamp = new Timestamp(0);
                }
                if (latestTimestampfromDB != null) {
                    // Stores the old value, not the new one. The new timestamp is recorded only
                    // after a load below.
                    latestTranslationTimeStamps.put(country, latestTranslationTimeStamp);
                }

                // Countries with no translation audit rows are skipped while the database is
                // reachable. After a failure, translationState is 1 and the file fallback handles
                // them.
                if (latestTimestampfromDB == null
                        && translationState != 1) {
                    logger.info("There are no audit entries for translations for country: " + country + " in the db. Will not retrieve translations for " + country);
                    continue;
                }

                // Timestamp(0) forces a load. A null database timestamp gets here only after a
                // failure, when useFile is already true, so before() is never passed null.
                if (!useFile && (latestTranslationTimeStamp.equals(new Timestamp(0))
                        || latestTranslationTimeStamp.before(latestTimestampfromDB))) {

                    logger.debug("Detected new translation: stored latestTranslationTimeStamp (" +
                            latestTranslationTimeStamp
                            + ") not the same as latest timestamp from DB: " +
                            latestTimestampfromDB);
                    logger.debug("Translations have changed: Updating translations from database.");
                    try {
                        translationListByCountry =
                                getDbDao().loadTranslations(country, latestTranslationTimeStamp);
                        logger.warn("Retrieved " + translationListByCountry.size() +
                                " new translation entries from DB for " + country);
                    } catch (CentralConfigurationDBException e) {
                        translationState = 1;
                        logger.error("An exception occured while updating translationListByCountry from db", e);
                        useFile = true;
                    }
                    if (translationListByCountry != null && (translationListByCountry.size() > 0)) {
                        translationListAll.addAll(translationListByCountry);
                    }
                    // Advances only after a load, so a failed one is fetched again on the next
                    // cycle.
                    if (!useFile) {
                        latestTranslationTimeStamps.put(country, latestTimestampfromDB);
                    }
                }
            }
            if (translationListAll.size() > 0) {
                int translationChanged = synchroniseTranslations(translationListAll);
                if (translationChanged > 0) {
                    logger.warn(translationChanged +
                            " change(s) to in-memory translations made, saving changes to disk");
                    saveInMemoryTranslationsToFile();
                } else {
                    logger.warn("No changes to in-memory translations needed");
                }
            }
        }
        // One failed country sends the whole translation set through file loading as well.
        if (!centralTranslationEnabled || useFile) {
            // load the translations from file
            logger.info("Updating translation from file.");
            translationListAll = getTranslationsFromFile();
            if (translationListAll.size() > 0) {
                int translationChanged = synchroniseTranslations(translationListAll);
                if (translationChanged > 0) {
                    logger.info(translationChanged +
                            " translation change(s) made");
                } else {
                    logger.info("No changes to in-memory translation values needed");
                }
            }
        }
    }

    /**
     * [getTranslationsFromFile()] retrieves all translations from the configured
     * file.
     *
     * @dependency the configured translation file.
     * @return retrieves List<AppTranslation> from file.
     */
    private List<AppTranslation> getTranslationsFromFile() {
        if (tFileDao == null) {
            logger.debug("translationfiledao is null, initialising it");
            createTranslationFileDao();
        }
        if (tFileDao == null) {
            // A failed DAO creation, already logged, gives no translations.
            return new ArrayList<AppTranslation>();
        }
        return Utils.getListFromTable(tFileDao.getAllTranslations());
    }
}

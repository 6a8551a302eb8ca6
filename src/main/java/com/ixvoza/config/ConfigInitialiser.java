/*
 * Reads a bootstrap properties file that names the database and the target files, then uses the
 * configured country list to choose between a single-country run and a multi-country run. When
 * central configuration is enabled, it renames existing property files to timestamped backups,
 * loads properties from the database, and writes either one file or an AA base file plus one file
 * per country. Otherwise it reads those same files back into memory. Translations are loaded from
 * the database and saved separately when their own flag is on. Mode flags and property lists sit
 * in static fields that updateConfig sets and the read, write and isGlobalMode methods use, so
 * updateConfig must run first.
 */
package com.ixvoza.config;

import static com.ixvoza.config.ConfigConstants.CENTRAL_CONFIG_COUNTRY;
import static com.ixvoza.config.ConfigConstants.CENTRAL_CONFIG_ENABLED;
import static com.ixvoza.config.ConfigConstants.CENTRAL_CONFIG_FILENAME;
import static com.ixvoza.config.ConfigConstants.CENTRAL_CONFIG_TARGET_FILE;
import static com.ixvoza.config.ConfigConstants.CENTRAL_CONFIG_TARGET_PATH;
import static com.ixvoza.config.ConfigConstants.CENTRAL_TRANSLATION_ENABLED;
import static com.ixvoza.config.ConfigConstants.CENTRAL_TRANSLATION_TARGET_FILEEXT;
import static com.ixvoza.config.ConfigConstants.CENTRAL_TRANSLATION_TARGET_FILEROOT;

import com.ixvoza.config.dao.CentralConfigFileDao;
import com.ixvoza.config.dao.CentralConfigOracleDao;
import com.ixvoza.config.dao.CentralConfigTranslationFileDao;
import com.ixvoza.config.dao.Utils;
import com.ixvoza.config.exception.CentralConfigurationException;
import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Initialises application configuration properties by loading properties and translations from a database and then storing them in file/s.
 */
public class ConfigInitialiser {

	private static final Logger logger = Logger.getLogger(ConfigInitialiser.class);
	/**
	 * This country code marks the shared base property set. It is allowed only as the sole
	 * configured country.
	 */
	private static final String AA = "AA";
	private static List<String> alCountries = new ArrayList<String>();
	private static boolean standaloneMode;
	private static boolean globalMode;
	/**
	 * In a multi-country run this holds the AA properties, which are written to or read from the
	 * unsuffixed target file.
	 */
	private static List<ConfigurationProperty> aaProps = new ArrayList<ConfigurationProperty>();
	/**
	 * Maps each country code to its property list, whether loaded from the database or read from
	 * that country's file.
	 */
	private static Map<String,List<ConfigurationProperty>> mapOpcoProps = new HashMap<String,List<ConfigurationProperty>>();

	/**
	 * 
	 * @param args an array of zero to two Strings, representing the name of a properties file pointing to the database of configuration properties and the target path of the configuration file
	 * @throws Exception if a problem occurs during initialisation
	 */
	
	public static void main(String[] args) throws Exception {
		// With one argument it names the bootstrap file, and with two the second overrides the
		// target path. Zero arguments, a null array or more than two all fall back to the default
		// file name.
		if (args != null && args.length == 1) {
		    initialiseConfig(args[0]);
		} else if (args != null && args.length == 2) {
    		initialiseConfig(args[0],args[1]);
		} else {
			initialiseConfig(CENTRAL_CONFIG_FILENAME);
		}
	}

	/**
	 * 
	 * @param dbConfigFile a String representing the name of a file which exists somewhere on the classpath, containing a JDBC connection string and other initial configuration properties required to read the configuration database
	 * @throws SQLException              if a problem occurs regarding the database configuration
	 * @throws IOException               if a problem occurs reading or writing files
	 * @throws CentralConfigurationException if the configuration values are not sensible
	 */
	private static void initialiseConfig(String dbConfigFile) throws SQLException, IOException, CentralConfigurationException {
		initialiseConfig (dbConfigFile, null);
	}
	
	/**
	 * The target path is put into the string map after the file is copied, so an argument replaces
	 * any target path set in the file.
	 */
	private static void initialiseConfig(String dbConfigFile, String targetPath) throws SQLException, IOException, CentralConfigurationException {

		CentralConfigFileDao initFileDao = new CentralConfigFileDao(dbConfigFile);
		Map<String, ConfigurationProperty> configProps = initFileDao.getAllProperties();
		Map<String, String> configPropsStrings = Utils.copyToStringMap(configProps);
		if (targetPath != null) {
			configPropsStrings.put (ConfigConstants.CENTRAL_CONFIG_TARGET_PATH, targetPath);
		}
		updateConfig (configPropsStrings);
	}

	private static void updateConfig(Map<String, String> configProps) throws SQLException, IOException, CentralConfigurationException {

		CentralConfigOracleDao dbDao = null;
		// The flags are compared case-insensitively, and a missing key counts as false. dbDao
		// stays null unless one flag is on, and it is used only under those same flags.
		if ("true".equalsIgnoreCase(configProps.get(CENTRAL_CONFIG_ENABLED)) == true
			|| "true".equalsIgnoreCase(configProps.get(CENTRAL_TRANSLATION_ENABLED)) == true) {
			dbDao = new CentralConfigOracleDao(configProps);
		}

		alCountries = getConfiguredCountries(configProps);
		
		// A single country means standalone mode, and a single "AA" also means global mode. An
		// empty list sets neither flag, so it takes the multi-country path with no per-country
		// files.
		if (alCountries.size() == 1) {
			standaloneMode = true;
			if (alCountries.get(0).equals(AA)) {
				globalMode = true;
			}
		}
		
		if (alCountries.size() > 1 && Collections.frequency(alCountries, AA) > 0) {
			logger.error("AA configured as one of Multi tenancy countries");
			throw new CentralConfigurationException("AA configured as one of Multi tenancy countries");
		}
		

		if ("true".equalsIgnoreCase(configProps.get(CENTRAL_CONFIG_ENABLED)) == true) {
			// Backups are renamed away before the new files are written, so the previous files
			// survive under their timestamped names.
			backupExistingProperties(configProps);
			logger.error("Getting configuration from database.");
			if (standaloneMode) {
				String opco = alCountries.get(0);
				List<ConfigurationProperty> props = dbDao.loadConfiguration(null, opco, true);
				logger.error("Loaded "+props.size()+" properties " );
				mapOpcoProps.put(opco, props);
			} else {
				// In a multi-country run, AA is loaded once with the third argument true and each
				// country with false. In a standalone run the sole country gets true.
				aaProps = dbDao.loadConfiguration(null, AA, true);
				logger.error("Loaded "+aaProps.size()+" properties for "+AA);
				for (String opco: alCountries) {
					List<ConfigurationProperty> props = dbDao.loadConfiguration(null, opco, false);
					logger.error("Loaded "+props.size()+" properties for "+opco);
					mapOpcoProps.put(opco, props);
				}
			}
			writeEnvProps(configProps);
		} else {
			logger.error("Will use configuration from file");
			readEnvProps(configProps);
		}

		if ("true".equalsIgnoreCase(configProps.get(CENTRAL_TRANSLATION_ENABLED)) == true) {
			logger.error("Getting translations from database.");
			ArrayList<AppTranslation> translations = dbDao.loadTranslations();
			CentralConfigTranslationFileDao tFileDao = new CentralConfigTranslationFileDao(configProps.get(CENTRAL_TRANSLATION_TARGET_FILEROOT), CENTRAL_TRANSLATION_TARGET_FILEEXT
								, configProps.get(CENTRAL_CONFIG_TARGET_PATH), configProps.get(CENTRAL_CONFIG_TARGET_FILE));
			// The country string here comes from ConfigConstants.getCountriesList, which also
			// checks system properties, not from the list used above.
			tFileDao.saveTranslations(translations, configProps.get(CENTRAL_TRANSLATION_TARGET_FILEROOT), CENTRAL_TRANSLATION_TARGET_FILEEXT
												, configProps.get(CENTRAL_CONFIG_TARGET_FILE), configProps.get(CENTRAL_CONFIG_TARGET_PATH), ConfigConstants.getCountriesList(configProps));
		} else {
			logger.error("Will use translations from files");
		}
	}


		
	/**
	 * Joins the path and name with the platform separator when a path is given. If no file exists
	 * there, it looks up the bare name as a context class loader resource. It returns null when
	 * neither is found.
	 */
	private static File loadFile (String fileName, String filePath) {
		File file = null;
		String tmpPath = null;
		if (filePath != null && !filePath.equals("")) {
			tmpPath = filePath + System.getProperty("file.separator") + fileName; 
		} else {
			tmpPath = fileName;
		}
		File tmpFile = new File (tmpPath);

		if (tmpFile.exists()) {
			file = tmpFile;
		} else {			
			URL fileUrl = Thread.currentThread().getContextClassLoader().getResource(fileName);
			if (fileUrl != null) {
				file = Utils.toFile(fileUrl);
			}
		}
		return file;
	}

	
	private static void backupExistingProperties(final Map<String, String> configProps) {

		String fileName = configProps.get(CENTRAL_CONFIG_TARGET_FILE);
		String filePath = configProps.get(CENTRAL_CONFIG_TARGET_PATH);
		
		File file = loadFile (fileName,filePath);

		final String fileNameBase;
		final String fileNameExt;

		// Nothing is backed up when the target file cannot be located on disk or on the classpath.
		if (file != null && file.exists()) {

			// rename existing property files (base and per-country) to timestamped backups
			fileNameBase = getFileNameBase (fileName);
			fileNameExt = getFileNameExt (fileName);

			File parentFolder = file.getAbsoluteFile().getParentFile();

			// Selects the file itself and every file whose name starts with the base and "_" and
			// ends with the extension, so per-country files such as "app_UK.properties" for
			// "app.properties" are backed up too.
			File[] files = parentFolder.listFiles(new FilenameFilter() {

				@Override
				public boolean accept (File dir, String name) {
					return (name.equals(fileNameBase + fileNameExt)
							|| (name.startsWith(fileNameBase + "_") && name.endsWith(fileNameExt)));
				}
			});

			// One timestamp is shared by every file renamed in this run, so "app.properties" and
			// "app_UK.properties" get the same ".bak" suffix followed by the yyyyMMdd'T'HHmmss
			// time.
			String timestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format (new Date());
			File backupFile;
			for (File f : files) {
				backupFile = new File (f.getAbsolutePath() + ".bak" + timestamp);
				backUpFile(f, backupFile, true);
			}

		}

	}
	
	/**
	 * Returns false when either file is null or the source is missing. With doRename it moves the
	 * file and returns the result of renameTo. Otherwise it copies the bytes in 1024-byte chunks
	 * and returns true once both streams are closed.
	 */
	private static boolean backUpFile(File f, File fBackUp, boolean doRename) {
		boolean backedUp = false;
		if (f == null) {
			logger.error("Error backing up file, source file object is null");
			return backedUp;
		}
		if (fBackUp == null) {
			logger.error("Error backing up file, destination file object is null");
			return backedUp;
		}
		String fPath = f.getAbsolutePath();
		String fBackUpPath = fBackUp.getAbsolutePath();
		if (!f.exists()) {
			logger.error("Error backing up file, source file does not exist: " + fPath);
			return backedUp;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Backing up file '" + fPath + "' to '" + fBackUpPath + "'");
		}
		if (doRename) {
			backedUp = f.renameTo(fBackUp);
			if (backedUp) {
				if (logger.isDebugEnabled()) {
					logger.debug("Done backing up file '" + fPath + "' to '" + fBackUpPath + "'");
				}
			} else {
				logger.warn("Unable to back up file '" + fPath + "' to '" + fBackUpPath + "'");
			}
			return backedUp;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(f);
			fos = new FileOutputStream(fBackUp);
			byte[] b = new byte[1024];
			int len;
			while ((len = fis.read(b)) > 0) {
				fos.write(b, 0, len);
			}
			fis.close();
			fos.close();
			backedUp = true;
			if (logger.isDebugEnabled()) {
				logger.debug("Done backing up file '" + fPath + "' to '" + fBackUpPath + "'");
			}
		} catch (FileNotFoundException e) {
			logger.error("Error backing up file to: " + fBackUpPath, e);
		} catch (IOException e) {
			logger.error("Error backing up file to: " + fBackUpPath, e);
		}
		return backedUp;
	}

	
	/**
	 * The country is upper-cased and inserted before the last dot, so ("app.properties", "uk")
	 * gives "app_UK.properties" and ("a.b.properties", "uk") gives "a.b_UK.properties". A name
	 * without a dot just gets the suffix, as in "app_UK".
	 */
	private static String compileFileNameForCountry(String fileName, String country) {
		int pos = fileName.lastIndexOf(".");
		if (fileName.lastIndexOf(".") != -1) {
			fileName = fileName.substring(0, pos)+"_"+country.toUpperCase()+fileName.substring(pos);
		} else {
			fileName = fileName+"_"+country.toUpperCase();
		}
		return fileName;
	}
	

	/**
	 * In standalone mode the sole country's properties go to the target file itself. Otherwise AA
	 * goes there and each country goes to its suffixed file, matching the names the backup filter
	 * picks up.
	 */
	private static void writeEnvProps(final Map<String, String> configProps) throws IOException {

		String fileName = configProps.get(CENTRAL_CONFIG_TARGET_FILE);
		String filePath = configProps.get(CENTRAL_CONFIG_TARGET_PATH);
		if (standaloneMode) {
			CentralConfigFileDao cFileDao = new CentralConfigFileDao(fileName, filePath);
			cFileDao.saveProperties(mapOpcoProps.get(alCountries.get(0)), false);
		} else {
			CentralConfigFileDao cFileDao = new CentralConfigFileDao(fileName, filePath);
			cFileDao.saveProperties(aaProps, false);
			for (String c:alCountries) {
				String opcoFileName = compileFileNameForCountry(fileName, c);
				cFileDao = new CentralConfigFileDao(opcoFileName, filePath);
				cFileDao.saveProperties(mapOpcoProps.get(c), false);
			}
		}

	}


	/**
	 * Mirrors writeEnvProps: it reads the same file names into aaProps and mapOpcoProps when the
	 * database is not used.
	 */
	private static void readEnvProps(final Map<String, String> configProps) throws IOException {

		String fileName = configProps.get(CENTRAL_CONFIG_TARGET_FILE);
		String filePath = configProps.get(CENTRAL_CONFIG_TARGET_PATH);
		if (standaloneMode) {
			CentralConfigFileDao cFileDao = new CentralConfigFileDao(fileName, filePath);
			mapOpcoProps.put(alCountries.get(0), cFileDao.getAllPropertiesAsList()) ; 
		} else {
			CentralConfigFileDao cFileDao = new CentralConfigFileDao(fileName, filePath);
			aaProps = cFileDao.getAllPropertiesAsList();
			for (String c:alCountries) {
				String opcoFileName = compileFileNameForCountry(fileName, c);
				cFileDao = new CentralConfigFileDao(opcoFileName, filePath);
				mapOpcoProps.put(c, cFileDao.getAllPropertiesAsList()) ;
			}
		}

	}


	/**
	 * Cuts at the last dot, so "app.properties" gives "app" and "app" stays "app".
	 */
	public static String getFileNameBase(final String fileName) {

		int pos = fileName.lastIndexOf(".");
		final String fileNameBase;
		if (pos != -1) {
			fileNameBase = fileName.substring(0, pos);
		} else {
			fileNameBase = fileName;
		}
		return fileNameBase;
	}


	/**
	 * Keeps the dot, so "app.properties" gives ".properties". A name without a dot gives an empty
	 * extension.
	 */
	public static String getFileNameExt(final String fileName) {

		int pos = fileName.lastIndexOf(".");
		final String fileNameExt;
		if (pos != -1) {
			fileNameExt = fileName.substring(pos);
		} else {
			fileNameExt = "";
		}
		return fileNameExt;
	}
	
	/**
	 * Reads only the map entry, not system properties. Each entry is trimmed and upper-cased, so "
	 * uk, de " gives ["UK", "DE"]. Duplicates are kept, and a blank or missing value gives an
	 * empty list.
	 */
	public static ArrayList<String> getConfiguredCountries(final Map<String, String> configProps){
		ArrayList<String> alConfiguredCountries = new ArrayList<String>();
		
		String countries = configProps.get(CENTRAL_CONFIG_COUNTRY);
		if (countries != null && !countries.trim().isEmpty()) {
			for (String c:countries.split(",")) {
				alConfiguredCountries.add(c.trim().toUpperCase());
			}
		}

		return alConfiguredCountries;
		
	}

	/**
	 * This stays false until updateConfig has seen "AA" as the only configured country.
	 */
	public static boolean isGlobalMode() {
		return globalMode;
	}
}

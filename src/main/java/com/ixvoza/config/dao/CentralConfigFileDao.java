package com.ixvoza.config.dao;

import com.ixvoza.config.types.ConfigurationProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A Data Access Object to handle persistance of a central configuration File.
 * 
 */
public class CentralConfigFileDao {

    private File propertiesFile;
    /**
     * Set only when an existing file is found, on the classpath or on disk; a file created by
     * loadFile leaves it false, so the first save of a new file makes no backup.
     */
    private boolean doBackup = false;
    private static final Logger logger = Logger
            .getLogger(CentralConfigFileDao.class);

	/**
	 * Create backing filedb object.
	 * @param propertiesFileName	filename of file backing the central config
	 * @throws FileNotFoundException if no file exists with the given path, and cannot be 
	 * 	found on the classpath.
	 */
	public CentralConfigFileDao(String propertiesFileName) throws IOException {
		// The classpath wins over the working directory here; the two-argument constructor tries
		// the given directory first and the classpath second.
		File newFile = this.loadFileFromClassPath(propertiesFileName);
		if (newFile == null) {
			logger.warn("Couldn't find config file '" + propertiesFileName + "' in the classpath, will look in working directory");
			newFile = this.loadFile(propertiesFileName, null, false);
		}
		if (newFile != null) {
			this.propertiesFile = newFile;
		} else {
			throw new FileNotFoundException("The configuration file '" + propertiesFileName + "' was not found.");
		}
	}

	/**
	 * Create backing filedb object.
	 * @param propertiesFileName	filename of file backing the central config
	 * @param filepath	path to backing file
	 *  Creates the file if it doesn't exist in the path.
	 */
	public CentralConfigFileDao(String propertiesFileName, String filepath) throws IOException {
		// canCreate is true, so this lookup returns an empty new file whenever the path is
		// writable, and the classpath fallback below runs only if the path yields no file at all.
		File newFile = this.loadFile(propertiesFileName, filepath, true);
		if (newFile == null) {
			logger.warn("Couldn't find config file '" + propertiesFileName + "' in the specified directory, will look in the classpath");
			newFile = this.loadFileFromClassPath(propertiesFileName);
		}
		if (newFile != null) {
			this.propertiesFile = newFile;
		} else {
			throw new FileNotFoundException("The configuration file '" + propertiesFileName + "' was not found at the path '" + filepath + "'.");
		}
	}

	/**
	 * Try to get the file from the classpath
	 */
	private File loadFileFromClassPath(String filename) {
		// A resource inside a jar gives a path that does not exist as a plain File; later reads
		// then log an error and return nothing.
		URL fileurl = Thread.currentThread().getContextClassLoader().getResource(filename);
		if (fileurl != null) {
			doBackup = true;
			return Utils.toFile(fileurl);
		}
		else {
			return null;
		}
	}

	/**
	 * Try to load the file, optionally creating it
	 */
	private File loadFile(String filename, String filepath, boolean canCreate) throws IOException {
		// Build full file name
		String fullPropertiesFileName;
		if (filepath == null || filepath.equals("")) {
			fullPropertiesFileName = filename;
		} else {
			 // With filepath "conf" and filename "app.properties" on Unix this gives
			 // "conf/app.properties".
			 fullPropertiesFileName = filepath + System.getProperty("file.separator") + filename;
		}

		logger.info("Loading configuration file: " + fullPropertiesFileName);

		// Check file exists
		File file = new File(fullPropertiesFileName);
		if (file.exists()) {
			doBackup = true;
			return file;
		} 
		if (canCreate) {
			// The result of createNewFile is ignored; a failure to create surfaces as an
			// IOException or later as a missing file on read.
			file.createNewFile();
			return file;
		} 
		return null;
	}

	// Hidden constructor
	private CentralConfigFileDao() throws FileNotFoundException {
	}

	/**
	 * Read all properties from config file and build a map keyed by property key name and with,  
	 * as a value, the ConfigurationProperty object including name, value and empty description.
	 * @return Map<String,ConfigurationProperty> the set of properties with its values.
	 */	
	public Map<String, ConfigurationProperty> getAllProperties() {
		Properties properties = new Properties();
		Map<String, ConfigurationProperty> propertyMap = new HashMap<String, ConfigurationProperty>();
	
		FileInputStream fis = null;
		try {
			// A missing or unreadable file is logged, not thrown, so callers get an empty map and
			// cannot tell it from an empty file.
			fis = new FileInputStream(propertiesFile);
			properties.load(fis);
			Set<Map.Entry<Object,Object>> entrySet = properties.entrySet();
			for (Map.Entry<Object,Object> property: entrySet) {
				String name = (String) property.getKey();
				String value = (String) property.getValue();
				// Every entry gets an empty description, unlike getAllPropertiesAsList, which
				// passes null.
				propertyMap.put(name, new ConfigurationProperty(name, value, ""));
			}
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}
		return propertyMap;
	}

	/**
	 * Read all properties from config file and build a list of ConfigurationProperty objects including name, value and empty description.
	 * @return List<ConfigurationProperty> the set of properties with its values.
	 */	
	public List<ConfigurationProperty> getAllPropertiesAsList() {
		Properties properties = new Properties();

		List<ConfigurationProperty> propertyList = new ArrayList<ConfigurationProperty>();
	
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(propertiesFile);
			properties.load(fis);
			Set<Map.Entry<Object,Object>> entrySet = properties.entrySet();
			for (Map.Entry<Object,Object> property: entrySet) {
				String name = (String) property.getKey();
				String value = (String) property.getValue();

				// A null description means saveProperties writes no description comment lines for
				// these entries.
				propertyList.add(new ConfigurationProperty(name, value, null));
			}
		} catch (FileNotFoundException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.warn(e);
				}
			}
		}
		return propertyList;
	}
	
	/**
	 * Read all properties from config file and build a Map of properties as simple name/value.
	 * @return Map<String,String> the set of properties with its values as strings.
	 */	
	public Map<String,String> getAllPropertiesAsStringsMap() {
		Map<String, ConfigurationProperty> propertyMap = this.getAllProperties();
		return Utils.copyToStringMap(propertyMap);
	}
	
	/**
	 * Save the central configuration to the backing file
	 * @param params the complete list of property name/values to save
	 */
	public void saveProperties(List<ConfigurationProperty> params, boolean writeDefault) throws FileNotFoundException {
		// Checked before the empty-list return, so an unwritable file fails even when there is
		// nothing to save.
		if (this.propertiesFile.exists() && !this.propertiesFile.canWrite()) {
			throw new IllegalArgumentException(propertiesFile.getAbsolutePath() + " exists and is not writable");
		}
		// A null or empty list leaves the file untouched and makes no backup.
		if (params == null || params.isEmpty()) {
			return;
		}
		
		if (doBackup) {
			String timestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
			File backupFile = new File(propertiesFile.getAbsolutePath() + ".bak"+timestamp);
			// Renaming moves the old file away, so the writer below always starts a new file; a
			// failed rename is only logged and the old content is overwritten.
			boolean backedup = propertiesFile.renameTo(backupFile);
			if (backedup) {
				logger.info("Backed up previous properties file to " + backupFile.getAbsolutePath());
			} else {
				logger.warn("Unable to backup properties file to " + backupFile.getAbsolutePath());
			}
		}
		PrintWriter writer = new PrintWriter(propertiesFile);
		writer.println("###############################################################");
		writer.println("# Properties retrieved from Central Config DB ("+params.size()+" properties)");
		writer.println("###############################################################");
		
		for (ConfigurationProperty param: params) {
			writer.println();
			if (param.getDescription()!=null) {
				// Each description line becomes its own comment line so a multi-line description
				// cannot leak into property syntax.
				String[] lines = param.getDescription().split("\n");
				for (String line : lines) {
					writer.println("# " + line);
				}
			}
			writer.println("# country=" +param.getOpco() + ", env=" + param.getEnvType() + ", app=" + param.getAppname());
			// A null value is written as an empty string so the key is still present on reload.
			if (param.getValue() == null) {
				Utils.writeProperty(writer, param.getName(), "");
			} else {
				Utils.writeProperty(writer, param.getName(), param.getValue());
			}
		}		
		logger.warn(params.size() + " properties written into file " + propertiesFile.getAbsolutePath());
		// Closed only on the normal path; an exception from a property getter or writeProperty
		// leaves the writer open and the file partly written.
		writer.close();
	}

	public String getPropertiesFilePath() {
		try {
			return propertiesFile.getCanonicalPath();
		} catch (IOException e) {
			return propertiesFile.getPath();
		}
	}
}

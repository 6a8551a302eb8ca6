/*
 * Locates per-language translation files and either reads them or rewrites them. The constructors
 * and findTranslations search a directory for files whose names start with the root and end with
 * the extension. If that finds nothing, they search the directory of a config file on the
 * classpath and keep the result in translationFiles, keyed by a two-character language code.
 * getAllTranslations loads each kept file as UTF-8 properties into AppTranslation maps.
 * saveTranslations first renames the kept files to timestamped backups, then writes one file per
 * language from the given list. translationFiles stays null until a search returns a map, and both
 * the reader and the writer check for that.
 */
package com.ixvoza.config.dao;

import com.ixvoza.config.types.AppTranslation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Find the translation files and either retrieve them or save AppTranslations to them
 * 
 */
public class CentralConfigTranslationFileDao {
	/**
	 * Maps language code to file, as set by the last search that returned a map. It is null until
	 * then, and a later search that returns null leaves it unchanged.
	 */
	private HashMap<String, File> translationFiles;
	
	private static final Logger logger = Logger.getLogger(CentralConfigTranslationFileDao.class);

	/**
	 * Same as the four-argument constructor but with no config file name, so the classpath
	 * fallback is never tried.
	 */
	public CentralConfigTranslationFileDao(String translationFileNameRoot,
			String translationFileExt, String configFilePath) throws IOException {
		findTranslations(translationFileNameRoot, translationFileExt, configFilePath, null);
	}
	
	public CentralConfigTranslationFileDao(String translationFileNameRoot,
			String translationFileExt, String configFilePath, String configFileName) throws IOException {
		findTranslations(translationFileNameRoot, translationFileExt, configFilePath, configFileName);
	}
	
	/**
	 * The classpath search runs only when the path search finds nothing and configFileName is
	 * given. That search returns a map, never null, so once it runs the field is replaced, even by
	 * an empty map.
	 */
	public void findTranslations(String fileNameRoot, String fileExt, String filePath, String configFileName) throws IOException {
		HashMap<String, File> newFiles = findTranslationFiles(fileNameRoot, fileExt, filePath);
		
		if (newFiles == null && configFileName!=null){
			logger.warn("Couldn't find translation files with root: '" + fileNameRoot + "' " +
					"in the specified directory, will look in the classpath using the location " +
					"of the props config file: " + configFileName);
			newFiles = findTranslationFilesInClassPath(fileNameRoot, fileExt, configFileName);
		}
		
		if (newFiles != null) {
			this.translationFiles = newFiles;
		} else {
			// Reached only when configFileName is null and the path search found nothing, which is
			// why only filePath is reported.
			logger.warn("The translation files with root '" + fileNameRoot + "' were not found at the path '" + filePath + "'.");
		}
	}


	private HashMap<String, File> findTranslationFiles(String fileNameRoot,
			String fileExt, String filePath) throws IOException {
		String fileUrl;
		// Path and root are joined with the platform separator, e.g. path "conf" and root "msg_"
		// give "conf/msg_" on Unix, whose parent "conf" is the directory listed.
		if (filePath!=null && !filePath.equals("")){
			fileUrl = filePath+System.getProperty("file.separator")+fileNameRoot;
		} else {
			fileUrl = fileNameRoot;
		}
		// With an empty path, the root alone is used, and a root without a directory part has no
		// parent, so nothing is listed and null is returned.
		File parentDir = new File(fileUrl).getParentFile();
		// the files of this search only, null when it finds none
		HashMap<String, File> translationFiles = null;
		File translationFilesArr[] = null;
		File file = null;
		String language = null;
		FileFilter filter = new TranslationFileFilter(fileNameRoot, fileExt);
		if (parentDir!=null){
			// listFiles gives null when parentDir cannot be listed as a directory; that and an
			// empty listing both leave the result null.
			translationFilesArr = parentDir.listFiles(filter);
			if (translationFilesArr!=null && translationFilesArr.length>0){
				translationFiles = new HashMap<String, File>();
				for (int i=0; i<translationFilesArr.length; i++) {
					file = translationFilesArr[i];
					// The language is the two characters right after the root: root "msg_" and
					// file "msg_en.properties" give "en". A matching name needs at least two
					// characters after the root, and "msg_en_GB.properties" would also map to
					// "en", so the file listed last takes the key.
					language = file.getName().substring(
							fileNameRoot.length(), fileNameRoot.length()+2);
					logger.info("Loading language file for language=" + language);
					translationFiles.put(language,file);
				}
			}
		}
		return translationFiles;
	}
	
	/**
	 * Looks beside configFileName as the context class loader resolves it. URLDecoder turns
	 * escapes such as %20 in the URL path back into characters before the path becomes a File.
	 * Returns an empty map when the resource or the files are not found.
	 */
	private HashMap<String, File> findTranslationFilesInClassPath(String fileNameRoot,
			String fileExt, String configFileName) throws IOException {
		HashMap<String, File> translationFiles = new HashMap<String, File>();
		File translationFilesArr[] = null;
		
		URL url = Thread.currentThread().getContextClassLoader().getResource(configFileName);
		if (url!=null) {
	        String path = URLDecoder.decode(url.getPath(), "UTF-8");
	        File parentDir = new File(path).getParentFile();
			FileFilter filter = new TranslationFileFilter(fileNameRoot, fileExt);
			translationFilesArr = parentDir.listFiles(filter);
			for (int i=0; (translationFilesArr!=null && i<translationFilesArr.length); i++) {
				File file = translationFilesArr[i];
				String language = file.getName().substring(
						fileNameRoot.length(), fileNameRoot.length()+2);
				logger.info("language ="+language);
				translationFiles.put(language,file);
			}
		}
		return translationFiles;
	}

	/**
	 * Runs in two phases: every file currently known is renamed to a backup, then one file per
	 * language in translationsList is written. The write targets are built from filePath, root,
	 * language and extension, not taken from translationFiles, so files found on the classpath are
	 * backed up while new ones go to filePath. Languages on file but absent from the list keep
	 * only their backup. A null or empty list changes no file.
	 */
	public void saveTranslations(List<AppTranslation> translationsList, String fileNameRoot, String fileExt, String configFileName, String filePath, String country) throws IOException{
		if (translationFiles==null){
			findTranslations(fileNameRoot, fileExt, filePath, configFileName);
		}
		File f;
		if (translationFiles!=null && translationsList!=null && translationsList.size()>0) {
			Set<String> langsOnFile = translationFiles.keySet();
			for (Iterator<String> iterator = langsOnFile.iterator(); iterator
					.hasNext();) {
				String lang = iterator.next();
				f = translationFiles.get(lang);
				// This check runs per file inside the rename loop, so files renamed earlier in the
				// loop stay renamed when it throws.
				if (f.exists() && !f.canWrite()){
					throw new IllegalArgumentException(f.getAbsolutePath() +" exists and is not writable");
				}
				
				if (f.exists()){
					// The backup name is the full path plus ".bak" and a timestamp with second
					// resolution. A failed rename is only logged and saving goes on.
					String timestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
					File backupFile = new File(f.getAbsolutePath()+".bak"+ timestamp);
					boolean backedUp = f.renameTo(backupFile);
					if (backedUp){
						logger.info("Backed up previous translation file to " + backupFile.getAbsolutePath());
					} else {
						logger.warn("Unable to backup translation file to " + backupFile.getAbsolutePath());
					}
				}
			}
		}
		if (translationsList!=null && translationsList.size()>0) {
			// The keys of this table become the language part of each file name, e.g. root "msg_",
			// key "en" and extension ".properties" give "msg_en.properties".
			HashMap<String,List<AppTranslation>> translations = Utils.getTableFromList(translationsList);
			Set<String> langsInDb = translations.keySet();
			for (Iterator<String> iterator = langsInDb.iterator(); iterator.hasNext();) {
				String lang = iterator.next();
				String fileUrl;
				if (filePath!=null && !filePath.equals("")){
					fileUrl = filePath+System.getProperty("file.separator")+fileNameRoot+lang+fileExt;
				} else {
					fileUrl = fileNameRoot+lang+fileExt;
				}
				f = new File(fileUrl);
				// When the file already exists createNewFile does nothing, and opening the
				// FileOutputStream below truncates it.
				f.createNewFile();
				List<AppTranslation> translationsByLang = translations.get(lang);
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
				try {
					// Every header line and entry begins with a newline, so the file starts with
					// an empty line. Each description line becomes a "# " comment above its entry,
					// which properties loading ignores.
					writer.write("\n###############################################################");
					writer.write("\n# "+lang+"-translations for countries: "+country);
					writer.write("\n# retrieved from Central Config DB ("+translationsByLang.size()+")");
					writer.write("\n###############################################################");
					for (AppTranslation translation : translationsByLang) {
						writer.write("\n");
						if (translation.getDescription()!=null){
							String[] lines = translation.getDescription().split("\n");
							for (String line : lines) {
								writer.write("# "+line+"\n");
							}
						}
					
						Utils.writeTranslation(writer, translation.getName(), translation.getValue());
					}
					logger.warn(translationsByLang.size() + " " + lang + "-translations " +
							"written into file " + f.getAbsolutePath());
					writer.flush();
				} finally {
					writer.close();
				}
			}
		}
	}

	/**
	 * Builds a fresh map per known language, keyed by property name. A file that cannot be opened
	 * or read is logged, and its language still gets whatever was loaded, which is empty when
	 * opening failed. When no files are known, the table is empty.
	 */
	public ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>> getAllTranslations() {
		ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>> translationsTable = new ConcurrentHashMap<String, ConcurrentHashMap<String, AppTranslation>>();
		ConcurrentHashMap<String, AppTranslation> propertyMap = null; 
		Properties properties = null;
		FileInputStream inputStream = null;
		File f = null;
		if (translationFiles!=null) {
			Set<String> langsOnFile = translationFiles.keySet();
			for (Iterator<String> iterator = langsOnFile.iterator(); iterator.hasNext();) {
				propertyMap = new ConcurrentHashMap<String, AppTranslation>();
				properties= new Properties();
				
				String lang = iterator.next();
				f = translationFiles.get(lang);
				try {
					inputStream = new FileInputStream(f);
					InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
					// Reading through an InputStreamReader applies UTF-8, matching the encoding
					// saveTranslations writes.
					properties.load(new BufferedReader(reader));
					Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
					for (Map.Entry<Object, Object> property : entrySet) {
						AppTranslation translation = new AppTranslation();
						translation.setName((String)property.getKey());
						translation.setValue((String)property.getValue());
						translation.setLanguage(lang);
						propertyMap.put((String)property.getKey(), translation);
					}
				} catch (FileNotFoundException e) {
					logger.error(e);
				} catch (IOException e) {
					logger.error(e);
				} finally {
					if (inputStream != null){
						try {
							inputStream.close();
						} catch (IOException e) {
							logger.warn(e);
						}
					}
				}
				translationsTable.put(lang, propertyMap);
			}
		}
		return translationsTable;
	}
}

/*
 * Writes properties and translations through the file DAOs into a temporary folder and reads them
 * back. It checks that names and values full of separators, comment marks, backslashes, line
 * breaks and characters beyond ISO-8859-1 survive unchanged. A property with a null value reads
 * back as an empty string. Translations go into one file per language, and saving backs up a file
 * that appeared after the DAO was made.
 */
package com.ixvoza.config.dao;

import static org.junit.Assert.assertEquals;

import com.ixvoza.config.types.AppTranslation;
import com.ixvoza.config.types.ConfigurationProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CentralConfigFileDaoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each pair defeats a naive line writer: = and : in names, a leading # or !, leading blanks,
	 * backslashes, line ends, and the euro sign and ü, which need escaping.
	 */
	private static final String[][] AWKWARD = { { "plain", "value" }, { "a=b:c", "x=y:z" },
			{ "#not.a.comment", "!bang # hash" }, { " blank key", "  leading blanks" },
			{ "path", "C:\\dir\\file" }, { "lines", "line one\nline two\r\n" }, { "euro", "100 \u20ac \u00fc" } };

	@Test
	public void savedPropertiesReadBackTheSameNamesAndValues() throws Exception {
		List<ConfigurationProperty> params = new ArrayList<ConfigurationProperty>();
		for (String[] entry : AWKWARD) {
			// A two-line description must not add a stray entry, since the number of entries read
			// back is checked exactly.
			params.add(new ConfigurationProperty(entry[0], entry[1], "described\nover two lines"));
		}
		params.add(new ConfigurationProperty("no.value", null, null));
		String path = folder.getRoot().getPath();
		new CentralConfigFileDao("app.properties", path).saveProperties(params, false);

		Map<String, ConfigurationProperty> read = new CentralConfigFileDao("app.properties", path).getAllProperties();
		assertEquals(AWKWARD.length + 1, read.size());
		for (String[] entry : AWKWARD) {
			assertEquals(entry[1], read.get(entry[0]).getValue());
		}
		// Saved with a null value, the entry reads back as an empty string.
		assertEquals("", read.get("no.value").getValue());
	}

	@Test
	public void savedTranslationsReadBackTheSameNamesAndValuesPerLanguage() throws Exception {
		List<AppTranslation> translations = new ArrayList<AppTranslation>();
		for (String[] entry : AWKWARD) {
			translations.add(new AppTranslation(1, "DE", "de", entry[0], entry[1], null));
		}
		translations.add(new AppTranslation(2, "DE", "en", "greeting", "Hello", "Home page\ntitle"));
		String path = folder.getRoot().getPath();
		// Saved for country DE; on reading, the languages de and en become the table's keys.
		new CentralConfigTranslationFileDao("translation_", ".properties", path, "app.properties")
				.saveTranslations(translations, "translation_", ".properties", "app.properties", path, "DE");

		Map<String, ? extends Map<String, AppTranslation>> read = new CentralConfigTranslationFileDao("translation_",
				".properties", path, "app.properties").getAllTranslations();
		assertEquals(new TreeSet<String>(Arrays.asList("de", "en")), new TreeSet<String>(read.keySet()));
		for (String[] entry : AWKWARD) {
			assertEquals(entry[1], read.get("de").get(entry[0]).getValue());
		}
		assertEquals("Hello", read.get("en").get("greeting").getValue());
	}

	@Test
	public void savingTranslationsBacksUpTheFilesThatCameAfterTheDao() throws Exception {
		String path = folder.getRoot().getPath();
		// The DAO is made before the translation file exists. The backup must therefore come from
		// a check made when saving, not when the DAO is built.
		CentralConfigTranslationFileDao dao = new CentralConfigTranslationFileDao("translation_", ".properties", path);
		folder.newFile("translation_en.properties");
		dao.saveTranslations(Arrays.asList(new AppTranslation(1, "DE", "en", "greeting", "Hello", null)),
				"translation_", ".properties", "app.properties", path, "DE");
		// The backup name only starts with the file's name, so exactly one file with that prefix
		// is expected.
		assertEquals(1, folder.getRoot().list((dir, name) -> name.startsWith("translation_en.properties.bak")).length);
	}
}

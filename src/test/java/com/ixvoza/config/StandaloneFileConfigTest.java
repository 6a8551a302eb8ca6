/*
 * Serves one country from an alternative property file in a folder whose name holds a space. It
 * checks the typed getters, list splitting, the configuration string, and decryption of stored
 * values with the default key and with a given one. A value that is not Base64, one that needs
 * another key, and a key of the wrong length must each throw the decryption exception.
 */
package com.ixvoza.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoza.config.exception.CentralConfigurationDecryptionException;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One country, from the alternative file, with central configuration off.
 */
public class StandaloneFileConfigTest {

	@BeforeClass
	public static void settings() throws Exception {
		// a space in the folder's name is escaped in its class path URL
		File dir = new File(TestSupport.folder(), "with space");
		dir.mkdir();
		TestSupport.useSettings(dir, "central.configuration.enabled", "false",
				"central.configuration.disabled.file", "standalone.properties",
				"central.configuration.country", "de",
				"central.configuration.appname", "shop");
		TestSupport.write(new File(dir, "standalone.properties"),
				"maintenance.thread.enabled=false",
				"greeting =  Hello  ",
				"count=42",
				"flag=on",
				"items=a, b,,c",
				// "s3cret value" with the default key, "other secret" with the key 0123456789abcdef
				"segxmt=aJFu9JhEEczT7/DqVPPB6s==",
				"keyed.secret=8hFZ6gzBR9QWRCpOPVkkFc==",
				"broken=not base64!");
	}

	@Test
	public void servesTheAlternativeFileOfTheOneCountry() {
		assertEquals("Hello", ConfigProvider.getProperty("greeting"));
		assertEquals("fallback", ConfigProvider.getProperty("missing", "fallback"));
		assertEquals(Integer.valueOf(42), ConfigProvider.getPropertyAsInteger("count", 0));
		assertEquals(Long.valueOf(42), ConfigProvider.getPropertyAsLong("count", 0L));
		assertTrue(ConfigProvider.getPropertyAsBoolean("flag", false));
		assertEquals(Arrays.asList("a", "b", "", "c"), ConfigProvider.getPropertyAsStringList("items"));
		assertEquals("42", ConfigProvider.getConfigurationMap(true).get("count"));
		// The lower-case country comes back upper-cased, while the configuration string shows it
		// as written.
		assertEquals(Arrays.asList("DE"), ConfigProvider.getConfiguredCountries());
		assertEquals("country=de, environment=null, appname=shop", ConfigProvider.getConfigurationString());
		assertFalse(ConfigProvider.isMultiOpCoMode());
		assertFalse(ConfigProvider.isGlobalMode());
	}

	@Test
	public void decryptsWithTheDefaultKeyOrAGivenOne() {
		assertEquals("s3cret value", ConfigProvider.getEncryptedProperty("secret", null));
		assertEquals("other secret", ConfigProvider.getEncryptedProperty("keyed.secret", "0123456789abcdef", null));
		// A missing key gives the default without any decryption.
		assertEquals("none", ConfigProvider.getEncryptedProperty("missing", "none"));
	}

	@Test
	public void valuesThatDoNotDecryptThrow() {
		// Three failures: text that is not Base64, a value encrypted with another key, and a
		// nine-character key where AES needs 16 bytes.
		String[][] cases = { { "broken", null }, { "keyed.secret", null }, { "secret", "short key" } };
		for (String[] c : cases) {
			try {
				if (c[1] == null) {
					ConfigProvider.getEncryptedProperty(c[0], null);
				} else {
					ConfigProvider.getEncryptedProperty(c[0], c[1], null);
				}
				fail(c[0] + " decrypted");
			} catch (CentralConfigurationDecryptionException expected) {
			}
		}
	}
}

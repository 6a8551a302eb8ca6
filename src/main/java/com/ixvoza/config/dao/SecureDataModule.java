package com.ixvoza.config.dao;

import com.ixvoza.config.exception.CentralConfigurationException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts encrypted configuration values: Base64 text of AES/ECB/PKCS5Padding cipher bytes, the
 * key being the bytes of a 16 character string.
 */
public class SecureDataModule {

	private static final String DEFAULT_KEY = "Ixv0zaCentralCfg";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public SecureDataModule() {
	}

	/**
	 * Decrypts with the module's default key
	 */
	public static String decrypt(String value) throws CentralConfigurationException {
		return decrypt(value, DEFAULT_KEY);
	}

	/**
	 * Decrypts with the given key
	 * @throws CentralConfigurationException if the value is not Base64, or does not decrypt with the key
	 */
	public static String decrypt(String value, String key) throws CentralConfigurationException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// AES takes 16, 24 or 32 key bytes; any other length, such as the 9 of "short key",
			// fails here and is reported as "Unable to decrypt value".
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"));
			// Base64 is decoded before doFinal. Cipher bytes whose length is not a multiple of 16,
			// or whose padding does not check out, throw a GeneralSecurityException.
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), UTF8);
		} catch (GeneralSecurityException e) {
			throw new CentralConfigurationException("Unable to decrypt value", e);
		} catch (IllegalArgumentException e) {
			throw new CentralConfigurationException("Encrypted value is not Base64", e);
		}
	}
}

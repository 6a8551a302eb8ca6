package com.ixvoza.config.exception;

/**
 * Any kind of exception that occurs when attempting to decrypt a configuration parameter
 */	
public class CentralConfigurationDecryptionException extends RuntimeException {

	/**
	 * This is unchecked, unlike CentralConfigurationException, so it needs no declaration and
	 * passes through handlers that catch only that type.
	 */
	private static final long serialVersionUID = 7928822845487397132L;

	public CentralConfigurationDecryptionException() {
		super();
	}

	public CentralConfigurationDecryptionException(String message) {
		super(message);
	}

	public CentralConfigurationDecryptionException(Throwable cause) {
		super(cause);
	}

	public CentralConfigurationDecryptionException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Checked base exception for central configuration failures; its four constructors hand message
 * and cause unchanged to Exception, so callers must catch or declare it.
 */
package com.ixvoza.config.exception;

/**
 * The parent class of the generic central configuration exceptions
 * 
 *
 */
public class CentralConfigurationException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public CentralConfigurationException() {
		super();
	}

	public CentralConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CentralConfigurationException(String message) {
		super(message);
	}

	public CentralConfigurationException(Throwable cause) {
		super(cause);
	}
	 
}

/*
 * Checked exception for database failures. It extends CentralConfigurationException, so catching
 * the parent also catches it, and each constructor passes its arguments straight up.
 */
package com.ixvoza.config.exception;

/**
 * Central configuration exception raised for database problems
 * 
 *
 */
public class CentralConfigurationDBException extends CentralConfigurationException {

	private static final long serialVersionUID = 1L;

	public CentralConfigurationDBException() {
		super();
	}

	public CentralConfigurationDBException(String message, Throwable cause) {
		super(message, cause);
	}

	public CentralConfigurationDBException(String message) {
		super(message);
	}

	public CentralConfigurationDBException(Throwable cause) {
		super(cause);
	}
	 
}

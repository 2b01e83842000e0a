/*
 * Checked exception for database-instance operations, declared by both CloudDBManager methods.
 * Each constructor passes its arguments straight to Exception, so message, cause, suppression and
 * stack-trace behaviour match the standard class.
 */
package com.appdynamics.cloud.modern.cloud.db;

public class CloudDBException extends Exception {
	
	private static final long serialVersionUID = 6742664901381227834L;

	public CloudDBException() {
	
	}
	
	public CloudDBException(String message) {
		super(message);
	}
	
	public CloudDBException(Throwable cause) {
		super(cause);
	}
	
	public CloudDBException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CloudDBException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

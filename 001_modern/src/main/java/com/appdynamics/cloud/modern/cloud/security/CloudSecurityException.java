/*
 * Checked exception thrown by the CloudSecurityManager operations. Its five constructors forward
 * directly to the matching Exception constructors, so it adds no state or behaviour of its own.
 */
package com.appdynamics.cloud.modern.cloud.security;

public class CloudSecurityException extends Exception {
	
	private static final long serialVersionUID = 3747740998648942436L;

	public CloudSecurityException() {
		
	}
	
	public CloudSecurityException(String message) {
		super(message);
	}
	
	public CloudSecurityException(Throwable cause) {
		super(cause);
	}
	
	public CloudSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public CloudSecurityException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

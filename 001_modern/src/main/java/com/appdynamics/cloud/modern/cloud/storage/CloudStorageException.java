/*
 * Checked exception for storage operations, declared by CloudStorageManager and
 * CloudStorageInstance. AwsCloudStorageInstance wraps any S3 failure in it and keeps the cause.
 * The constructors forward straight to Exception.
 */
package com.appdynamics.cloud.modern.cloud.storage;

public class CloudStorageException extends Exception {
	
	private static final long serialVersionUID = -2510085311289995897L;
	
	public CloudStorageException() {
		
	}
	
	public CloudStorageException(String message) {
		super(message);
	}
	
	public CloudStorageException(Throwable cause) {
		super(cause);
	}
	
	public CloudStorageException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public CloudStorageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}

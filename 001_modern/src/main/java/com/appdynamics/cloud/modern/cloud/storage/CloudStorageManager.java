/*
 * Creates and deletes storage instances by name, reporting failures as CloudStorageException.
 */
package com.appdynamics.cloud.modern.cloud.storage;

public interface CloudStorageManager {

	public CloudStorageInstance createStorageInstance( String name) throws CloudStorageException;
	
	public void deleteStorageInstance( String name) throws CloudStorageException;

}

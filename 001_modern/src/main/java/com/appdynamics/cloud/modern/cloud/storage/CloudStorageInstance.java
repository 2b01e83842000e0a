/*
 * A named storage container that can take a keyed text record and have all of its records removed.
 */
package com.appdynamics.cloud.modern.cloud.storage;

import java.io.Serializable;

public interface CloudStorageInstance extends Serializable {

	public String getInstanceName();
	public void addRecord(String key, String contents) throws CloudStorageException;
	public void deleteAllRecords() throws CloudStorageException;

}

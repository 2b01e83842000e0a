/*
 * Implements CloudStorageInstance over Amazon S3, treating the bucket named instanceName as the
 * store and each object key as a record. Both operations wrap any failure from the S3 client in
 * CloudStorageException.
 */
package com.appdynamics.cloud.modern.cloud.storage;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.Iterator;

public class AwsCloudStorageInstance implements CloudStorageInstance {
	
	private static final long serialVersionUID = 3054570032888896144L;
	
	/**
	 * Marked transient, so serialization skips the client; a deserialized instance keeps its name
	 * but has a null client, and its operations then throw CloudStorageException.
	 */
	private transient AmazonS3 s3;
	public String instanceName;
	
	public AwsCloudStorageInstance( AmazonS3 s3, String instanceName) {
		this.s3 = s3;
		this.instanceName = instanceName;
	}
	
	public String getInstanceName() {
		return this.instanceName;
	}

	/**
	 * Writes the contents as an object, waits 600 ms, then deletes it, so the record exists only
	 * briefly. An interrupt during the sleep leaves the object in place and is rethrown as
	 * CloudStorageException.
	 */
	public void addRecord(String key, String contents) throws CloudStorageException {
		try {
			// Add a record (as an S3 Object)
			s3.putObject(instanceName, key, contents);
			Thread.sleep(600);
			s3.deleteObject(instanceName, key); // Delete the object again after a short delay
		} catch( Throwable ex) {ex.printStackTrace();
			throw new CloudStorageException(ex);
		}
	}

	public void deleteAllRecords() throws CloudStorageException {
		try {
		   // S3 returns listings in pages: each page's keys are deleted, then
		   // listNextBatchOfObjects fetches the next page until isTruncated is false. An empty
		   // bucket yields one empty page and the loop ends at once.
		   ObjectListing object_listing = s3.listObjects(instanceName);
           while( true ) {
               Iterator<S3ObjectSummary> it = object_listing.getObjectSummaries().iterator();
               while( it.hasNext() ) {
                   S3ObjectSummary objectSummary = it.next();
                   s3.deleteObject(instanceName, objectSummary.getKey());
               }
             if( object_listing.isTruncated()) {
               object_listing = s3.listNextBatchOfObjects(object_listing);
             } else {
               break;
             }
           }
		} catch( Throwable ex) {ex.printStackTrace();
			throw new CloudStorageException(ex);
		}
	}
}

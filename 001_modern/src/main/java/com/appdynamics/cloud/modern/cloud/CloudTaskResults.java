/*
 * Collects the cloud resources created during setup (database instances, storage instances and
 * security groups) in three public lists. The lists start empty rather than null, and the class is
 * Serializable so it can be kept inside SetupStepsState.
 */
package com.appdynamics.cloud.modern.cloud;

import com.appdynamics.cloud.modern.cloud.db.CloudDBInstance;
import com.appdynamics.cloud.modern.cloud.security.CloudSecurityGroup;
import com.appdynamics.cloud.modern.cloud.storage.CloudStorageInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CloudTaskResults implements Serializable {
	
	private static final long serialVersionUID = -7900748611504554987L;
	public List<CloudDBInstance> dbInstances = new ArrayList<CloudDBInstance>();
	public List<CloudStorageInstance> storageInstances = new ArrayList<CloudStorageInstance>();
	public List<CloudSecurityGroup> secGroupInstances = new ArrayList<CloudSecurityGroup>();

}

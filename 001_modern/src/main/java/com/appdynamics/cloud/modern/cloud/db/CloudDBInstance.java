/*
 * Describes a created database instance through read-only getters: identifier, name, endpoint,
 * type, port and login credentials.
 */
package com.appdynamics.cloud.modern.cloud.db;

import java.io.Serializable;

public interface CloudDBInstance extends Serializable {

	public String getInstanceIdentifier();
	public String getInstanceName();
	public String getInstanceEndpoint();
	public String getInstanceType();
	public int getInstancePort();
	public String getInstanceUser();
	public String getInstancePassword();

}

/*
 * Creates a database instance from a name, engine, identifier, port, credentials and security
 * group, and deletes one by id; failures surface as CloudDBException.
 */
package com.appdynamics.cloud.modern.cloud.db;

import com.appdynamics.cloud.modern.cloud.security.CloudSecurityGroup;

public interface CloudDBManager {

	CloudDBInstance createDBInstance(String instanceName, String engine, String identifier, int port, String user, String password, CloudSecurityGroup securityGroup) throws CloudDBException;

	void deleteDBInstance(String id) throws CloudDBException;

}

/*
 * Creates, updates, looks up and deletes security groups, each addressed by group name; create and
 * update also take a map of tags. Failures surface as CloudSecurityException.
 */
package com.appdynamics.cloud.modern.cloud.security;

import java.util.Map;

public interface CloudSecurityManager {

	CloudSecurityGroup createSecurityGroup(String groupName, Map<String,String> tags) throws CloudSecurityException;
	
	void updateSecurityGroup(String groupName, Map<String,String> tags) throws CloudSecurityException;
	
	void deleteSecurityGroup(String groupName) throws CloudSecurityException;
	
	CloudSecurityGroup getSecurityGroup(String groupName) throws CloudSecurityException;

}

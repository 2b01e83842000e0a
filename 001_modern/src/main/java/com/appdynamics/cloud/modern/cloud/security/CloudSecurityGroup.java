/*
 * A security group as callers see it: only its name and id.
 */
package com.appdynamics.cloud.modern.cloud.security;

import java.io.Serializable;

public interface CloudSecurityGroup extends Serializable {

	public String getGroupName();
	public String getGroupId();

}

package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * The role created for the lab user, with the id the controller gave it.
 */
public class RbacRole implements Serializable {

	private static final long serialVersionUID = -618300117052385004L;

	public String roleName;
	/**
	 * The teardown file lists it only when it is greater than 0.
	 */
	public long roleId;

}

package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * The lab user: its name, its generated password and the id the controller gave it.
 */
public class RbacUser implements Serializable {

	private static final long serialVersionUID = 3921065348107155912L;

	public String userName;
	public String userPwd;
	/**
	 * The teardown file lists it only when it is greater than 0.
	 */
	public long userId;

}

package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * A business transaction of an application, as the controller lists it.
 */
public class BusinessTransaction implements Serializable {

	/**
	 * Kept fixed, so that a saved setup state still deserializes after compatible changes.
	 */
	private static final long serialVersionUID = -6012987714386451017L;

	public long id;
	public String name;
	public String tierName;

}

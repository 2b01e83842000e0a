package com.appdynamics.cloud.modern.controller;

import java.io.Serializable;

/**
 * An infrastructure based license allocation; the controller returns its id and license key.
 */
public class IblLicenseRule implements Serializable {

	private static final long serialVersionUID = 2981634100512743118L;

	public String ruleName;
	/**
	 * Written to the teardown file together with ruleId whenever this rule is set.
	 */
	public String accountId;
	public int numberOfEntr;
	public int numberOfPrem;
	public String ruleId;
	public String licenseKey;

}

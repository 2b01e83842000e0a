package com.appdynamics.cloud.modern.config;

import java.io.Serializable;

/**
 * A placeholder key, the value given for it in the setup file, and the value a task resolved for
 * it (null until a task sets it).
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 2405866421773862201L;

	private String tagKey;
	private String tagValue;
	/**
	 * Null until a task resolves it. writeTemplateFile then leaves tagKey in the file unchanged.
	 */
	private String tagValueResult;

	public String getTagKey() {
		return tagKey;
	}
	public void setTagKey(String tagKey) {
		this.tagKey = tagKey;
	}
	public String getTagValue() {
		return tagValue;
	}
	public void setTagValue(String tagValue) {
		this.tagValue = tagValue;
	}
	public String getTagValueResult() {
		return tagValueResult;
	}
	public void setTagValueResult(String tagValueResult) {
		this.tagValueResult = tagValueResult;
	}

}

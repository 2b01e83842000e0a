package com.appdynamics.cloud.modern.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file written at the end of setup: the source file with each tag key replaced by the tag's
 * result, saved as the destination file.
 */
public class Template implements Serializable {

	private static final long serialVersionUID = 8125933196374446031L;

	/**
	 * Task templateTargets match this name exactly.
	 */
	private String templateName;
	private String sourceFile;
	private String destinationFile;
	/**
	 * Results are set by tasks through processTemplateTargets. Tags left without one keep their
	 * key in the written file.
	 */
	private List<Tag> tags = new ArrayList<Tag>();

	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public String getSourceFile() {
		return sourceFile;
	}
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}
	public String getDestinationFile() {
		return destinationFile;
	}
	public void setDestinationFile(String destinationFile) {
		this.destinationFile = destinationFile;
	}
	public List<Tag> getTags() {
		return tags;
	}
	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

}

/*
 * Holds file details for one decision log entry: file name, ruleset name, path, size and a file
 * ID, each with a setter and a chained with-method. The getters for path and size carry
 * file-prefixed names but are bound to the XML elements "path" and "size"; the file ID getter
 * carries no element annotation.
 */
package com.pelsavio.ds.appcontrol.rest.object;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DecisionLogDetail {
	
	private Long size;
	private Long id;
	private String rulesetName;
	private String fileName;
	private String path;

	@XmlElement(name = "fileName", required = true)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DecisionLogDetail withFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	@XmlElement(name = "rulesetName", required = true)
	public String getRulesetName() {
		return rulesetName;
	}
	
	/**
	 * Writes the same field as setRulesetName, so either call has the same effect.
	 */
	public void setgetRulesetName(String rulesetName) {
		this.rulesetName = rulesetName;
	}

	public void setRulesetName(String rulesetName) {
		this.rulesetName = rulesetName;
	}
	
	public DecisionLogDetail withRulesetName(String rulesetName) {
		this.rulesetName = rulesetName;
		return this;
	}
	
	/**
	 * The element name comes from the annotation, so the XML says path although the Java property
	 * is filePath.
	 */
	@XmlElement(name = "path", required = true)
	public String getFilePath() {
		return path;
	}

	public void setFilePath(String path) {
		this.path = path;
	}

	public DecisionLogDetail withFilePath(String path) {
		this.path = path;
		return this;
	}

	@XmlElement(name = "size", required = true)
	public Long getFileSize() {
		return size;
	}

	public void setFileSize(Long size) {
		this.size = size;
	}

	public DecisionLogDetail withFileSize(Long size) {
		this.size = size;
		return this;
	}

	public Long getFileID() {
		return id;
	}

	public void setFileID(Long id) {
		this.id = id;
	}

	public DecisionLogDetail withFileID(Long id) {
		this.id = id;
		return this;
	}

}

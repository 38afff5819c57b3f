/*
 * Holds one container control event as plain fields that ContainerControlEventConverter reads when
 * it builds a JSON event. Every setter stores its value as given except the log time, which
 * arrives as a long and is kept as a Date.
 */
package com.pelsavio.ds.containercontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

import java.util.Date;

public class ContainerControlEvent extends ProtocolObject {

	private String eventType;
	/**
	 * Built in setLogTime; getLogTime hands out this same mutable Date, so a caller that changes
	 * it changes the event.
	 */
	private Date logTime;
	/**
	 * Boxed, so it stays null until set, and the converter then stores null under ActionTaken.
	 */
	private Integer actionTaken;
	/**
	 * Reached only through getBlockReason and setBlockReason, whatever the field spelling.
	 */
	private Integer blockeReason;
	private String repositoryTag;
	private String imageDigest;
	private String dockerAction;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Date getLogTime() {
		return logTime;
	}

	/**
	 * Takes milliseconds since the epoch, as java.util.Date(long) expects; for example 0 gives the
	 * epoch instant.
	 */
	public void setLogTime(long logTime) {
		this.logTime = new Date(logTime);
	}

	public Integer getActionTaken() {
		return actionTaken;
	}

	public void setActionTaken(Integer actionTaken) {
		this.actionTaken = actionTaken;
	}

	public Integer getBlockReason() {
		return blockeReason;
	}

	public void setBlockReason(Integer blockeReason) {
		this.blockeReason = blockeReason;
	}

	public String getRepositoryTag() {
		return repositoryTag;
	}

	public void setRepositoryTag(String repositoryTag) {
		this.repositoryTag = repositoryTag;
	}

	public String getImageDigest() {
		return imageDigest;
	}

	public void setImageDigest(String imageDigest) {
		this.imageDigest = imageDigest;
	}

	public String getDockerAction() {
		return dockerAction;
	}

	public void setDockerAction(String dockerAction) {
		this.dockerAction = dockerAction;
	}
}

/*
 * Keeps a registry of job types keyed by numeric code, each optionally tied to a factory that
 * builds the JobAction for it. The constants below register themselves as the class initialises,
 * and the protected constructor and registerTypeAndAction let subclasses add more types. Two
 * JobType objects are equal whenever their codes match, whatever their names.
 */
package com.pelsavio.ds.connector.common.job;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JobType {
	
	/**
	 * These maps must be declared above the constants: static fields initialise in source order,
	 * and each constant's registerTypeAndAction call writes into them.
	 */
	private static Map<Integer, JobType> jobTypeIndexByIDMap = new HashMap<>(); 
	private static Map<JobType, JobAction.JobActionFactory> jobActionFactoryIndexByFactoryMap = new HashMap<>();

	/**
	 * Following value are default registered value.
	 * Pls DO NOT update value of the static field listed below, once it is defined.
	 * 
	 * It is recommended that any simple string field will be persisted in db using typeCode instead of typeName.
	 * 
	 */
	public static final JobType CONNECTOR_FULL_SYNC = registerTypeAndAction(new JobType(10, "CONNECTOR_FULL_SYNC"), ConnectorFullSyncJobAction::new);
	/**
	 * Registered without a factory, so getActionFactory returns null for this type, as it does for
	 * codes 30 and 40.
	 */
	public static final JobType CONNECTOR_SYNC_SPOOLER = registerTypeAndAction(new JobType(20, "CONNECTOR_SYNC_SPOOLER"), null);
	public static final JobType CONNECTOR_MONITOR = registerTypeAndAction(new JobType(30, "CONNECTOR_MONITOR"), null);
	public static final JobType CONNECTOR_INLINE_INDIVIDUAL_SYNC = registerTypeAndAction(new JobType(40, "CONNECTOR_INLINE_INDIVIDUAL_SYNC"), null);
	
	private final Integer typeCode;
	private final String typeName;
	
	
	protected JobType(Integer typeCode, String typeName) {
		Objects.requireNonNull(typeCode, "TypeCode should not be null.");
		this.typeCode = typeCode;
		this.typeName = typeName;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * Hashes the type code alone, matching equals, so types with the same code share one slot in
	 * the factory map.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(this.typeCode);
		return builder.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof JobType) {
			JobType that = (JobType) obj;
			return this.getTypeCode().equals(that.getTypeCode());
			
		}
		return false;
	}
	
	/**
	 * Registering a code that is already present replaces the earlier type in the code index; a
	 * null factory leaves the type with no action.
	 */
	protected static JobType registerTypeAndAction(JobType type, JobAction.JobActionFactory actionFactory) {
		jobTypeIndexByIDMap.put(type.getTypeCode(), type);
		if (actionFactory != null) {
			jobActionFactoryIndexByFactoryMap.put(type, actionFactory);
		}
		return type;
	}
	
	public static JobType getType(Integer typeCode) {
		Objects.requireNonNull(typeCode, "TypeCode should not be null.");
		return jobTypeIndexByIDMap.get(typeCode);
	}
	
	/**
	 * Throws NullPointerException for an unknown code, unlike getActionFactory(JobType), which
	 * returns null for a known type that has no factory.
	 */
	public static JobAction.JobActionFactory getActionFactory(Integer typeCode) {
		JobType jobType = getType(typeCode);
		Objects.requireNonNull(jobType, "Could not find jobType by typeCode:" + typeCode);
		return getActionFactory(jobType);
	}
	
	public static JobAction.JobActionFactory getActionFactory(JobType jobType) {
		Objects.requireNonNull(jobType, "JobType should not be null.");
		return jobActionFactoryIndexByFactoryMap.get(jobType);
	}
	

}

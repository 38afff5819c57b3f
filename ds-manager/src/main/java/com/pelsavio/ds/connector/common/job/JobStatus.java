/*
 * Lists the job lifecycle states, each with a numeric code used when a job's status is stored and
 * a display name; getStatus maps a stored code back to its constant.
 */
package com.pelsavio.ds.connector.common.job;

import java.util.HashMap;
import java.util.Map;

public enum JobStatus {
	SUBMITTED(10, "Submitted"),
	RUNNING(20, "Running"),
	SUCCESS(30, "Success"),
	FAILED(40, "Failed");
	
	private static final Map<Integer, JobStatus> statusCodelookup = new HashMap<Integer, JobStatus>();
	
	private final Integer statusCode;
	private final String name;
	
	static {
		// Fills the lookup once all constants exist; getStatus returns null for a code that
		// matches no constant.
		for (JobStatus status : JobStatus.values()) {
			statusCodelookup.put(status.getStatusCode(), status);
		}
	}

	private JobStatus(int statusCode, String name) {
		this.statusCode = statusCode;
		this.name = name;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public String getName() {
		return name;
	}
	
	public static JobStatus getStatus(Integer statusCode) {
		return statusCodelookup.get(statusCode);
	}
	
}

/*
 * Lists the tag keys used on DS Comms metrics, such as agent and tenant GUIDs and the request URI,
 * plus the two-character delimiter <>, which differs from the dot used in metric names.
 */
package com.pelsavio.ds.comms.metrics;

public final class TagNames {

	/**
	 * Delimiter used in tagging
	 */
	public static final String DELIMITER = "<>";

	public static final String PRINCIPAL_NAME = "principalName";
	public static final String AGENT_GUID = "agentGUID";
	public static final String TENANT_GUID = "tenantGUID";
	public static final String ID = "id";
	public static final String NODE_GUID = "nodeGUID";
	public static final String EVT_RETRIEVAL_TYPE = "evtRetType";
	public static final String AGENT_REQUEST_URI = "reqUri";

	private TagNames() {}
}

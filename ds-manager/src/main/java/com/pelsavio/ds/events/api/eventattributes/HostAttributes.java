/*
 * As interface fields, these constants are implicitly public, static and final, and an
 * implementing class can use HOSTNAME and the rest unqualified. The interface itself is
 * package-private, so only classes in this package can implement it.
 */
package com.pelsavio.ds.events.api.eventattributes;

/**
 * Names of the host description columns that events copy from their computer when stored.
 */
interface HostAttributes {
	static final String HOSTNAME 				= "HostName";
	static final String HOSTGROUPID 			= "HostGroupID";
	static final String HOSTGROUPNAME 			= "HostGroupName";
	static final String HOSTSECURITYPOLICYID 	= "HostSecurityPolicyID";
	static final String HOSTSECURITYPOLICYNAME 	= "HostSecurityPolicyName";
	static final String HOSTINSTANCEID 			= "HostInstanceID";
	static final String HOSTCLOUDTYPE 			= "HostCloudType";
	static final String HOSTCLOUDREGION 		= "HostCloudRegion";
	static final String HOSTOWNERID 			= "HostOwnerID";
	static final String HOSTVCUUID 				= "HostVCUUID";
	static final String HOSTAGENTVERSION 		= "HostAgentVersion";
	static final String HOSTOS 					= "HostOS";
	static final String HOSTAGENTGUID 			= "HostAgentGUID";
}

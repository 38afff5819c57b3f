/*
 * Holds Resource keys in the Log Inspection plugin namespace for four audited properties: log
 * inspection, minimum alert severity, issued and recommendable. Each constant pairs that namespace
 * with an "all.audit.property" message key, so callers share one instance per property.
 */
package com.pelsavio.ds.loginspection.resources;

import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * This class has auditing resource names specific to Log Inspection.
 * 
 */
public class LogInspectionAuditResources
{

	public static final Resource LOGINSPECTION = new Resource(
			LogInspectionPluginConstants.NAMESPACE,
			"all.audit.property.logInspection");

	public static final Resource ALERTMINIMUMSEVERITY = new Resource(
			LogInspectionPluginConstants.NAMESPACE,
			"all.audit.property.alertMinimumSeverity");

	public static final Resource ISSUED = new Resource(
			LogInspectionPluginConstants.NAMESPACE,
			"all.audit.property.issued");

	public static final Resource RECOMMENDABLE = new Resource(
			LogInspectionPluginConstants.NAMESPACE,
			"all.audit.property.recommendable");

}

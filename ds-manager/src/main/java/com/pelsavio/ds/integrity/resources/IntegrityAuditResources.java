/*
 * Defines two shared Resource keys in the integrity plugin namespace, one for the system-integrity
 * audit property and one for the allow-on-change audit property.
 */
package com.pelsavio.ds.integrity.resources;

import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

public class IntegrityAuditResources {
	public static final Resource SYSTEMINTEGRITY = new Resource( IntegrityPluginConstants.NAMESPACE, "all.audit.property.systemIntegrity");
	public static final Resource ALLOWONCHANGE = new Resource( IntegrityPluginConstants.NAMESPACE, "all.audit.property.allowOnChange");
}

/*
 * Defines three Resource constants, each pairing the AppControl plugin namespace with a key under
 * all.audit.property, so other code can share these audit property names as static values.
 */
package com.pelsavio.ds.appcontrol.resources;

import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;

public class AppControlAuditResources
{
    public static final Resource APPCONTROL             = new Resource(AppControlPluginConstants.NAMESPACE, "all.audit.property.appControl");
    public static final Resource ALERTMINIMUMSEVERITY   = new Resource(AppControlPluginConstants.NAMESPACE, "all.audit.property.alertMinimumSeverity");
    public static final Resource ISSUED                 = new Resource(AppControlPluginConstants.NAMESPACE, "all.audit.property.issued");
}

package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A stored software package no longer matches the fingerprint recorded when it was imported: the
 * file was changed outside the manager. Whoever finds it records a system event with
 * saveSystemEvent and refuses the file.
 */
public class AgentInstallerModifiedValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public AgentInstallerModifiedValidationException(String fileName)
    {
        super(new Resource(CoreNamespace.CNS, "error.agentInstallerModified", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    /**
     * Records the modified file as a primary tenant system event.
     *
     * @param executor who asked for the file (user, tenant or remote host)
     * @param action what was being done, as a resource reference such as
     *            "${all.systemEvents.descriptions.fileModifiedActionAgentServlet}"
     * @param remoteHost the requesting address, or "NA"
     * @param tenantGUID the requesting tenant, or null
     */
    public void saveSystemEvent(String executor, String action, String remoteHost, String tenantGUID)
    {
        Resource description = new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.fileModified",
                new Object[] { fileName, action, executor, remoteHost, tenantGUID == null ? "" : tenantGUID });
        SystemEventPeer.saveEventLogOnException(SystemEvent.Type.SOFTWARE_PACKAGE_MODIFIED, description,
                Tenants.t0SystemContext());
    }
}

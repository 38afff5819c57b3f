package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.persistence1.ITenantInfo;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * The name of an object of a tenant for other services: "urn:tenant:" + the tenant's GUID (or
 * "primary" for the primary tenant) + ":" + the kind of object + ":" + its ID, as administrator
 * roles' URNs are made (AdministratorRolePeer).
 */
public class URN
{
    private final String tenant;
    private final String type;
    private final Integer id;

    public URN(Administrator administrator, TNSession session)
    {
        this(session, "administrator", administrator == null ? null : administrator.getAdministratorID());
    }

    public URN(HostGroup hostGroup, TNSession session)
    {
        this(session, "hostgroup", hostGroup == null ? null : hostGroup.getHostGroupID());
    }

    public URN(Host host, TNSession session)
    {
        this(session, "host", host == null ? null : host.getHostID());
    }

    private URN(TNSession session, String type, Integer id)
    {
        ITenantInfo tenantInfo = session.getTenantInfo();
        this.tenant = tenantInfo == null || tenantInfo.isT0() || tenantInfo.getTenantGUID() == null || tenantInfo.getTenantGUID().isEmpty()
            ? "primary" : tenantInfo.getTenantGUID();
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString()
    {
        return "urn:tenant:" + tenant + ":" + type + ":" + (id == null ? "" : id.toString());
    }
}

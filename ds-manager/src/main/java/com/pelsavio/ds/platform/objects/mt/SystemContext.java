package com.pelsavio.ds.platform.objects.mt;

import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;

/**
 * The context the manager itself acts in for a tenant (jobs, start-up, plug-ins): no user, the
 * tenant's default locale and time zone, 24-hour times.
 */
public class SystemContext extends Context {

    public SystemContext(TenantInfo tenantInfo, RoleInfo roleInfo) {
        super(tenantInfo, roleInfo, UserInfo.NO_USER, null, null, 24);
    }

    @Override
    public SystemContext impersonateRole(RoleInfo role) {
        return new SystemContext(getTenantInfo(), role);
    }
}

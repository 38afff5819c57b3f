package com.pelsavio.ds.platform.objects.mt;

import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.UserInfo;

/**
 * A microservice's API key (a primary-tenant key) acting for another tenant: sessions and rights
 * are those of that tenant's system context, while the request keeps the key's session, locale and
 * time settings.
 */
public class MicroserviceUserContext extends UserContext {

    private final UserContext microserviceContext;
    private final Context tenantContext;

    public MicroserviceUserContext(UserContext microserviceContext, Context tenantContext) {
        super(tenantContext.getTenantInfo(), tenantContext.getRoleInfo(), tenantContext.getUserInfo(),
                        microserviceContext.getLocale(), microserviceContext.getSID(), microserviceContext.getRID(),
                        microserviceContext.getSessionCreated(), microserviceContext.getTimeZone(),
                        microserviceContext.getTimeFormat());
        this.microserviceContext = microserviceContext;
        this.tenantContext = tenantContext;
        setAPIKey(microserviceContext.getAPIKey());
        setUserType(UserType.API_KEY);
    }

    /**
     * @return the context of the microservice's own key
     */
    public UserContext getMicroserviceContext() {
        return microserviceContext;
    }

    public Context getTenantContext() {
        return tenantContext;
    }

    @Override
    public boolean isMicroserviceTenant() {
        return true;
    }

    @Override
    public UserContext impersonateRole(RoleInfo role) {
        return new MicroserviceUserContext(microserviceContext, tenantContext.impersonateRole(role));
    }

    @Override
    public UserContext impersonateUser(RoleInfo role, UserInfo user) {
        return new MicroserviceUserContext(microserviceContext, super.impersonateUser(role, user));
    }
}

/*
 * Serves the REST calls that show and generate the tenant template. The read path checks the
 * session for the view-tenants right. It then builds an element from the stored template's
 * metadata, turning the stored tenant name into an ID by scanning every tenant. The create path
 * rejects a request without a tenant ID and checks the session for the edit-tenant-settings right.
 * It then looks up the tenant and asks the service to generate the template. A missing tenant
 * passes through as not found, and any other failure becomes an internal server error with a
 * localized message.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.TenantTemplate;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.InternalServerErrorException;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.api.ITenantTemplateAPI;
import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.CreateTenantTemplateRequest;
import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.CreateTenantTemplateResponse;
import com.pelsavio.ds.platform.rest.object.mt.tenanttemplate.TenantTemplateElement;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;
import com.pelsavio.manager.mt.TenantTemplateService;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantTemplateAPI implements ITenantTemplateAPI {

    private static final Log log = LogFactory.getLog(TenantTemplateAPI.class);

    /**
     * Fetched once in the constructor and shared by every call made on this object.
     */
    private TenantTemplateService tenantTemplateService = null;

    public TenantTemplateAPI() {
        tenantTemplateService = TenantTemplateService.getInstance();
    }

    /**
     * Gets the tenant template file information
     */
    @Override
    public TenantTemplateElement getTenantTemplate(String sID) throws Exception {
        // The returned user context is not needed here, so only the authentication side of the
        // call matters before the metadata is read.
        MultiTenantHelper.authenticateUserWithMTRight(sID, Rights.Right.VIEW_TENANTS);
        return getTenantTemplateInformation();
    }

    /**
     * Gets the tenant template information to be sent back to the user
     *
     * @return TenantTemplateElement holding the tenant template information
     */
    public TenantTemplateElement getTenantTemplateInformation() {
        // When no template exists, this empty element is returned with every field unset instead
        // of returning null.
        TenantTemplateElement tenantTemplateElement = new TenantTemplateElement();
        // Only metadata is needed for the response, so the variant that skips the template file is
        // used.
        TenantTemplate currentTemplate = tenantTemplateService.getTenantTemplateWithoutFile();
        if (currentTemplate != null) {
            String tenantName = currentTemplate.getTenantName();
            Integer tenantId = null;

            // The template stores a tenant name but no ID, so the ID is found by a linear scan
            // where the first exact, case-sensitive match wins. If nothing matches or the lookup
            // throws, the ID stays null. The failure is only logged, and the name and date are
            // still filled in.
            try {
                List<TenantInfo> tenantInfos = Tenants.getAllTenantInfoDatabaseReady();
                for (TenantInfo tenantInfo : tenantInfos) {
                    if (tenantInfo.getTenantName().equals(tenantName)) {
                        tenantId = tenantInfo.getID();
                        break;
                    }
                }
            } catch (Exception e) {
                log.error("Could not look up tenant ID", e);
            }

            tenantTemplateElement.setTenantName(tenantName);
            tenantTemplateElement.setTenantId(tenantId);
            // The date reported as created is the template's last generation time.
            tenantTemplateElement.setDateCreated(currentTemplate.getLastGeneration());
        }
        return tenantTemplateElement;
    }

    /**
     * Creates a new tenant template file
     *
     * @param tenantTemplateRequest request containing details for generating a
     * tenant template
     * @return CreateTenantTemplateResponse
     */
    @Override
    public CreateTenantTemplateResponse createTenantTemplate(CreateTenantTemplateRequest tenantTemplateRequest)
            throws Exception {
        // These argument checks run before authentication, so a request without a tenant ID is
        // refused as a bad request without the session being checked.
        if (tenantTemplateRequest == null || tenantTemplateRequest.getTenantId() == null) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        // Generating needs the edit-tenant-settings right, which is stricter than the view right
        // used for reading.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(tenantTemplateRequest.getSessionId(), Rights.Right.EDIT_TENANT_SETTINGS);
        return createTenantTemplate(context, tenantTemplateRequest.getTenantId());
    }

    /**
     * Creates the new tenant template file
     *
     * @param context the user context, used to localize error messages
     * @param tenantId the ID of the tenant the new template is being
     * generated from
     * @return CreateTenantTemplateResponse
     */
    public CreateTenantTemplateResponse createTenantTemplate(UserContext context, Integer tenantId) {
        try {
            TenantInfo tenantInfo = Tenants.getTenantInfo(tenantId);
            if (tenantInfo == null) {
                throw new NotFoundException("Tenant not found");
            }
            tenantTemplateService.generateTemplate(tenantInfo);
            return new CreateTenantTemplateResponse();
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            // The message is localized to the caller's locale and the original exception is kept
            // as the cause for the log. Only the localized text goes back to the client.
            SQLException retExp = new SQLException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_LOAD.getString(context
                    .getLocale()), e);
            log.error(retExp);
            throw new InternalServerErrorException(retExp.getLocalizedMessage());
        }
    }
}

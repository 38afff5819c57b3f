package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.manager.core.db.SecurityProfile;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.Serializable;
import java.util.List;

/**
 * The requests the manager sends to an NSX manager (an outside server, reached over its REST
 * API): NSXRequest speaks to NSX-V (type 1), NSXTRequest to NSX-T (type 2). Every request may
 * throw java.security.cert.CertificateException ("CERTIFICATE=" and the Base64 DER of the
 * untrusted certificate), javax.security.auth.login.FailedLoginException (wrong account),
 * NSXObjectNotFoundException (no such object), NSXErrorResponseException (the manager refused
 * the request) or NSXException (anything else).
 */
public interface INSXRequest
{
    /** NSX-V. */
    int NSX_TYPE_V = 1;
    /** NSX-T. */
    int NSX_TYPE_T = 2;

    /** One error an NSX manager reported. */
    class NSXError implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final int code;
        private final String message;

        public NSXError(int code, String message)
        {
            this.code = code;
            this.message = message;
        }

        public int getCode()
        {
            return code;
        }

        public String getMessage()
        {
            return message;
        }

        @Override
        public String toString()
        {
            return code + ": " + message;
        }
    }

    /** 1 for NSX-V, 2 for NSX-T. */
    int getNSXType();

    /** The NSX manager's address. */
    String getAddress();

    /** The manager's version, such as "6.4.6" or "2.5.1.0.0.15314288". */
    String nsxGetVersion(ILimitedContext context) throws Exception;

    /**
     * Returns normally when the NSX manager already has this manager's service manager, throws
     * NSXObjectNotFoundException when it has none.
     */
    void nsxCheckServiceManagerExisted(ILimitedContext context) throws Exception;

    /**
     * Registers this manager with the NSX manager: the service manager (with the callback token),
     * the service and its vendor template.
     *
     * @param tenantGUID the tenant whose service it is
     * @param token the token NSX sends back with its callbacks
     * @param networkFeatureAvailable whether the service also offers network introspection
     * @return the ID of the service profile made for the service
     */
    String nsxConfigure(String tenantGUID, String token, boolean networkFeatureAvailable, ILimitedContext context) throws Exception;

    /** Gives the existing service manager a new callback token (and the current callback URL). */
    void nsxUpdateServiceManager(String token, ILimitedContext context) throws Exception;

    /**
     * Removes this manager's service and service manager from the NSX manager (no service
     * deployments may remain). Nothing to remove is not an error.
     */
    void nsxDeconfigure(ILimitedContext context) throws Exception;

    /**
     * Points the service's deployment specification at the appliance package to deploy.
     *
     * @param applianceOvfUrl the URL of the appliance OVF (the manager's ApplianceServlet or the
     *        web server the administrator named)
     */
    void nsxUpdateDeploymentSpec(String applianceOvfUrl, ILimitedContext context) throws Exception;

    /**
     * Removes the security policies (NSX-V) or endpoint rules, service profiles and service chain
     * (NSX-T) that use the service, waiting until they are gone.
     *
     * @param progress where the steps are written for the screen, or null
     */
    void nsxRemovePolicies(StringBuilder progress, ILimitedContext context) throws Exception;

    /**
     * Removes the service's deployments (the appliances), of every vCenter or only of one,
     * waiting until they are gone.
     *
     * @param vCenterInstanceUUID the vCenter whose deployments go, or null for all
     * @param progress where the steps are written, or null
     */
    void nsxRemoveServiceDeployments(String vCenterInstanceUUID, StringBuilder progress, ILimitedContext context) throws Exception;

    /**
     * Puts a security tag on a virtual machine (making the tag when the NSX manager has none of
     * that name).
     *
     * @param vmName the machine's name in vCenter
     * @param vCenterUuid the machine's instance UUID in vCenter
     */
    void nsxApplyTagToVM(String tag, String vmName, String vCenterUuid, ILimitedContext context) throws Exception;

    /**
     * Makes the service's profile configurations (NSX-V vendor templates) match the manager's
     * policies: one per policy, named after it; those of deleted policies are removed. With sync
     * off, only the default one is kept.
     */
    void nsxSyncProfilesToProfileConfigurations(List<SecurityProfile> securityProfiles, boolean policySync, ILimitedContext context) throws Exception;
}

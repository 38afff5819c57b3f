/*
 * Drives one tenant's service-insertion setup on an NSX-V manager through XML REST calls, all sent
 * by a single NSXRestClient. Each operation first lists every service manager and picks the
 * tenant's by a vendor ID built from the tenant GUID, then finds that manager's service by its
 * objectId. Configuration creates or updates both, then makes sure a default vendor template and a
 * service profile exist. The removal operations delete security policies or appliance deployments
 * and then poll with waitUntil until the manager stops listing them. The static note and waitUntil
 * helpers are also called by NSXTRequest.
 */
package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXObjectNotFoundException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The requests to an NSX-V manager (REST API with XML, /api/2.0/si for service insertion). The
 * manager registers one service manager per tenant (vendor ID "dranotix-manager-" and the
 * tenant GUID) with one endpoint protection service (and network introspection when the feature
 * is available).
 */
public class NSXRequest implements INSXRequest
{
    private static final Log log = LogFactory.getLog(NSXRequest.class);

    /**
     * Content type both sent and asked for on every NSX-V call, since this API exchanges XML.
     */
    static final String XML = "application/xml";
    /** Name of the service manager and service shown in NSX. */
    public static final String SERVICE_MANAGER_NAME = "Dranotix Manager";
    public static final String SERVICE_NAME = "Dranotix Endpoint Protection";
    public static final String VENDOR_NAME = "Dranotix";
    /** The vendor ID of a tenant's service manager is this and the tenant GUID. */
    public static final String VENDOR_ID_PREFIX = "dranotix-manager-";
    /** idFromVendor of the default vendor template (policy sync off). */
    public static final String DEFAULT_TEMPLATE_ID = "0";
    /** How long removals are waited for, ms, and how often they are checked. */
    static long removalTimeoutMs = 30L * 60 * 1000;
    /**
     * Both are package-visible and not final, so code in this package can change them; with the
     * defaults, waitUntil waits up to 30 minutes and checks every 10 seconds, about 180 checks.
     */
    static long removalPollMs = 10_000;

    /**
     * Holds the address, port and credentials; every call below goes through it, so one instance
     * always talks to the same manager.
     */
    private final NSXRestClient client;

    public NSXRequest(String address, int port, String account, String password)
    {
        // NSXXml.parseErrors turns NSX-V error bodies into the NSXError lists carried by failed
        // answers.
        this.client = new NSXRestClient(address, port, account, password, NSXXml::parseErrors);
    }

    /** The NSX manager of a vCenter connector (its stored address, port and account). */
    public NSXRequest(Virtual virtual, ILimitedContext context) throws Exception
    {
        // The stored NSX password is encrypted; it is decrypted with the manager's private key,
        // taken from the context, before the client gets it.
        this(virtual.getNSXAddress(), virtual.getNSXPort(), virtual.getNSXUserID(),
                        Crypt.decrypt(virtual.getNSXPassword(), ManagerGlobals.getPrivateKey(context)));
    }

    @Override
    public int getNSXType()
    {
        return NSX_TYPE_V;
    }

    @Override
    public String getAddress()
    {
        return client.getAddress();
    }

    /**
     * The version from /api/1.0/appliance-management/global/info. A server without that
     * resource is no NSX-V: NSXException WRONG_NSX_TYPE (8), after which the screens try NSX-T.
     */
    @Override
    public String nsxGetVersion(ILimitedContext context) throws Exception
    {
        NSXRestClient.Answer answer;
        try
        {
            // Allowing 404 keeps a missing resource from becoming NSXObjectNotFoundException; any
            // other status of 400 or more (except 401 and 403) raises NSXErrorResponseException,
            // which is read here as a sign that the server is not NSX-V.
            answer = client.getAllowingMissing("/api/1.0/appliance-management/global/info", XML, context);
        }
        catch (com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException ex)
        {
            throw new NSXException(NSXException.WRONG_NSX_TYPE, "Not an NSX-V manager: " + ex.getMessage());
        }
        // A 404 answer is not parsed; doc is left null for the versionInfo lookup.
        Document doc = answer.status == 404 ? null : NSXXml.parse(answer.body);
        List<Element> info = NSXXml.all(doc, "versionInfo");
        if (info.isEmpty())
        {
            throw new NSXException(NSXException.WRONG_NSX_TYPE, "Not an NSX-V manager: " + client.getAddress());
        }
        Element v = info.get(0);
        String major = NSXXml.text(v, "majorVersion");
        String minor = NSXXml.text(v, "minorVersion");
        String patch = NSXXml.text(v, "patchVersion");
        if (major == null)
        {
            throw new NSXException(NSXException.UNEXPECTED_RESPONSE, "NSX-V manager gave no version");
        }
        // A missing minor or patch number defaults to 0: major 6, minor 4 and no patch give 6.4.0.
        return major + "." + (minor == null ? "0" : minor) + "." + (patch == null ? "0" : patch);
    }

    /** The service manager of this tenant: objectId to its element, or null. */
    private Element findServiceManager(ILimitedContext context) throws Exception
    {
        // The vendor ID is what ties a service manager to this tenant, so several tenants on one
        // NSX-V manager each find only their own.
        String vendorId = VENDOR_ID_PREFIX + context.getTenantInfo().getTenantGUID();
        Document doc = NSXXml.parse(client.get("/api/2.0/si/servicemanagers", XML, context).body);
        // The first match is returned; the full list is fetched on every call, so a caller that
        // needs both the manager and its service makes two GETs.
        for (Element sm : NSXXml.all(doc, "serviceManager"))
        {
            if (vendorId.equals(NSXXml.text(sm, "vendorId")))
            {
                return sm;
            }
        }
        return null;
    }

    /** The service of this tenant's service manager, or null. */
    private Element findService(String serviceManagerId, ILimitedContext context) throws Exception
    {
        Document doc = NSXXml.parse(client.get("/api/2.0/si/services", XML, context).body);
        for (Element service : NSXXml.all(doc, "service"))
        {
            // A service belongs to this manager when any nested serviceManager reference carries
            // the given objectId.
            for (Element sm : NSXXml.children(service, "serviceManager"))
            {
                if (serviceManagerId.equals(NSXXml.text(sm, "objectId")))
                {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Resolves tenant to service manager to service and returns the service's objectId; the
     * NSXObjectNotFoundException thrown at either step lets the removal methods treat a missing
     * setup as nothing to do.
     */
    private String requireServiceId(ILimitedContext context) throws Exception
    {
        Element sm = findServiceManager(context);
        if (sm == null)
        {
            throw new NSXObjectNotFoundException("No service manager of this manager on " + client.getAddress());
        }
        Element service = findService(NSXXml.text(sm, "objectId"), context);
        if (service == null)
        {
            throw new NSXObjectNotFoundException("No service of this manager on " + client.getAddress());
        }
        return NSXXml.text(service, "objectId");
    }

    @Override
    public void nsxCheckServiceManagerExisted(ILimitedContext context) throws Exception
    {
        if (findServiceManager(context) == null)
        {
            throw new NSXObjectNotFoundException("No service manager of this manager on " + client.getAddress());
        }
    }

    /**
     * Builds the full service manager definition, posted on creation and put on every update. The
     * restUrl appends rest/nsx/<tenant GUID> directly to the manager URL, so that URL must end in
     * '/'. The login is the tenant GUID and the token is the password, sent twice, as password and
     * verifyPassword.
     */
    private String serviceManagerXml(String tenantGUID, String token, ILimitedContext context) throws Exception
    {
        String url = NSXUtilities.getManagerUrlForNSX(context);
        return "<serviceManager>" + NSXXml.element("name", SERVICE_MANAGER_NAME)
                        + NSXXml.element("description", SERVICE_MANAGER_NAME + " (" + tenantGUID + ")")
                        + NSXXml.element("revision", 0) + NSXXml.element("objectTypeName", "ServiceManager")
                        + NSXXml.element("vendorName", VENDOR_NAME) + NSXXml.element("vendorId", VENDOR_ID_PREFIX + tenantGUID)
                        + NSXXml.element("url", url) + NSXXml.element("restUrl", url + "rest/nsx/" + tenantGUID)
                        + NSXXml.element("login", tenantGUID) + NSXXml.element("password", token)
                        + NSXXml.element("verifyPassword", token) + NSXXml.element("thumbprint", "")
                        + NSXXml.element("status", "IN_SERVICE") + "</serviceManager>";
    }

    /**
     * Repeatable: each object is looked up before it is made, so a second run only refreshes the
     * service manager (new token and URL) and returns the same profile ID.
     */
    @Override
    public String nsxConfigure(String tenantGUID, String token, boolean networkFeatureAvailable, ILimitedContext context) throws Exception
    {
        Element existing = findServiceManager(context);
        String serviceManagerId;
        if (existing == null)
        {
            // A POST answer's plain body is the new object's ID, so it is trimmed and used
            // directly.
            serviceManagerId = client.post("/api/2.0/si/servicemanagers", XML, serviceManagerXml(tenantGUID, token, context), context).body.trim();
        }
        else
        {
            serviceManagerId = NSXXml.text(existing, "objectId");
            // An existing manager is always overwritten, which is how a new token reaches NSX.
            client.put("/api/2.0/si/servicemanager/" + serviceManagerId, XML, serviceManagerXml(tenantGUID, token, context), context);
        }
        Element service = findService(serviceManagerId, context);
        String serviceId;
        if (service == null)
        {
            StringBuilder sb = new StringBuilder("<service>");
            sb.append(NSXXml.element("name", SERVICE_NAME)).append(NSXXml.element("serviceCategory", "Antivirus"));
            sb.append("<serviceManager>").append(NSXXml.element("objectId", serviceManagerId)).append("</serviceManager>");
            sb.append("<implementations><implementation><type>HOST_BASED_VNIC</type></implementation></implementations>");
            sb.append("<transports><transport><type>VMCI</type></transport></transports>");
            sb.append("<functionalities><functionality><type>EPP</type></functionality>");
            // Functionalities are set only when the service is created; an existing service keeps
            // its list even if networkFeatureAvailable has changed since.
            if (networkFeatureAvailable)
            {
                sb.append("<functionality><type>IDS_IPS</type></functionality>");
            }
            sb.append("</functionalities></service>");
            serviceId = client.post("/api/2.0/si/services", XML, sb.toString(), context).body.trim();
        }
        else
        {
            serviceId = NSXXml.text(service, "objectId");
        }
        // An empty map makes ensureVendorTemplate fetch the templates itself; the method returns
        // the ID of the profile bound to the default template.
        String templateId = ensureVendorTemplate(serviceId, DEFAULT_TEMPLATE_ID, "Default (EPP)", new HashMap<>(), context);
        return ensureServiceProfile(serviceId, templateId, context);
    }

    /** idFromVendor to the vendor template elements of the service. */
    private Map<String, Element> getVendorTemplates(String serviceId, ILimitedContext context) throws Exception
    {
        // Keyed by idFromVendor, which is a security profile ID as text or DEFAULT_TEMPLATE_ID; a
        // later template with the same key replaces an earlier one in the map.
        Map<String, Element> templates = new HashMap<>();
        Document doc = NSXXml.parse(client.get("/api/2.0/si/service/" + serviceId + "/vendortemplates", XML, context).body);
        for (Element vt : NSXXml.all(doc, "vendorTemplate"))
        {
            templates.put(NSXXml.text(vt, "idFromVendor"), vt);
        }
        return templates;
    }

    /**
     * Falls back to an id child when there is no objectId child; ensureServiceProfile writes the
     * vendorTemplate references inside profiles with id.
     */
    private static String templateObjectId(Element vt)
    {
        String id = NSXXml.text(vt, "objectId");
        return id != null ? id : NSXXml.text(vt, "id");
    }

    /** Makes (or renames) the vendor template with the idFromVendor; returns its ID. */
    private String ensureVendorTemplate(String serviceId, String idFromVendor, String name, Map<String, Element> known, ILimitedContext context)
                    throws Exception
    {
        // An empty known map is refetched, so callers with a prebuilt map (the profile sync) save
        // one GET per profile; templates posted here are not added to that map.
        Map<String, Element> templates = known.isEmpty() ? getVendorTemplates(serviceId, context) : known;
        Element vt = templates.get(idFromVendor);
        String body = "<vendorTemplate>" + NSXXml.element("name", name) + NSXXml.element("description", name)
                        + NSXXml.element("idFromVendor", idFromVendor) + "</vendorTemplate>";
        if (vt == null)
        {
            return client.post("/api/2.0/si/service/" + serviceId + "/vendortemplates", XML, body, context).body.trim();
        }
        String id = templateObjectId(vt);
        // Only a name change triggers a PUT; an unchanged template costs no call.
        if (!name.equals(NSXXml.text(vt, "name")))
        {
            client.put("/api/2.0/si/service/" + serviceId + "/vendortemplate/" + id, XML, body, context);
        }
        return id;
    }

    private String ensureServiceProfile(String serviceId, String templateId, ILimitedContext context) throws Exception
    {
        // A profile is reused when any of its vendorTemplate children points at templateId, so
        // only one default profile is made however often configuration runs.
        Document doc = NSXXml.parse(client.get("/api/2.0/si/service/" + serviceId + "/serviceprofiles", XML, context).body);
        for (Element profile : NSXXml.all(doc, "serviceProfile"))
        {
            for (Element vt : NSXXml.children(profile, "vendorTemplate"))
            {
                if (templateId.equals(templateObjectId(vt)))
                {
                    return NSXXml.text(profile, "objectId");
                }
            }
        }
        // The new profile is tied to its service by objectId and to the template by id.
        String body = "<serviceProfile>" + NSXXml.element("name", SERVICE_NAME + " Default") + "<service>"
                        + NSXXml.element("objectId", serviceId) + "</service><vendorTemplate>" + NSXXml.element("id", templateId)
                        + "</vendorTemplate></serviceProfile>";
        return client.post("/api/2.0/si/serviceprofiles", XML, body, context).body.trim();
    }

    @Override
    public void nsxUpdateServiceManager(String token, ILimitedContext context) throws Exception
    {
        Element sm = findServiceManager(context);
        if (sm == null)
        {
            throw new NSXObjectNotFoundException("No service manager of this manager on " + client.getAddress());
        }
        // Re-sends the whole definition with the new token; the tenant GUID comes from the
        // context, so the vendor ID and login stay as they were created.
        client.put("/api/2.0/si/servicemanager/" + NSXXml.text(sm, "objectId"), XML,
                        serviceManagerXml(context.getTenantInfo().getTenantGUID(), token, context), context);
    }

    @Override
    public void nsxDeconfigure(ILimitedContext context) throws Exception
    {
        // With nothing configured there is nothing to do, and no exception is thrown.
        Element sm = findServiceManager(context);
        if (sm == null)
        {
            return;
        }
        String serviceManagerId = NSXXml.text(sm, "objectId");
        Element service = findService(serviceManagerId, context);
        if (service != null)
        {
            // The service is deleted before the service manager it references; delete treats 404
            // as done, so a repeated run does not fail.
            client.delete("/api/2.0/si/service/" + NSXXml.text(service, "objectId"), context);
        }
        client.delete("/api/2.0/si/servicemanager/" + serviceManagerId, context);
    }

    @Override
    public void nsxUpdateDeploymentSpec(String applianceOvfUrl, ILimitedContext context) throws Exception
    {
        String serviceId = requireServiceId(context);
        // vmciEnabled is always true, matching the VMCI transport the service is created with.
        String body = "<serviceDeploymentSpec>" + NSXXml.element("ovfUrl", applianceOvfUrl) + NSXXml.element("vmciEnabled", true)
                        + "</serviceDeploymentSpec>";
        NSXRestClient.Answer current = client.getAllowingMissing("/api/2.0/si/service/" + serviceId + "/servicedeploymentspec", XML, context);
        // The spec is posted when none exists (a 404, or an answer without ovfUrl) and put
        // otherwise.
        if (current.status == 404 || NSXXml.all(NSXXml.parse(current.body), "ovfUrl").isEmpty())
        {
            client.post("/api/2.0/si/service/" + serviceId + "/servicedeploymentspec", XML, body, context);
        }
        else
        {
            client.put("/api/2.0/si/service/" + serviceId + "/servicedeploymentspec", XML, body, context);
        }
    }

    /** The security policies whose actions use the service. */
    private Set<String> findPoliciesUsing(String serviceId, ILimitedContext context) throws Exception
    {
        Set<String> ids = new HashSet<>();
        // Lists every security policy and keeps those in which some element's text equals the
        // service ID exactly.
        Document doc = NSXXml.parse(client.get("/api/2.0/services/policy/securitypolicy/all", XML, context).body);
        for (Element policy : NSXXml.all(doc, "securityPolicy"))
        {
            if (hasElementWithText(policy, serviceId))
            {
                ids.add(NSXXml.text(policy, "objectId"));
            }
        }
        return ids;
    }

    /** Whether an element below the given one has exactly the given text. */
    private static boolean hasElementWithText(Element element, String value)
    {
        // getElementsByTagName("*") yields every descendant element, and getTextContent joins all
        // text below each one. A wrapper whose only text is the value therefore also matches,
        // while a longer text that merely contains it does not. Example: <serviceId> abc
        // </serviceId> matches abc after trim.
        NodeList nodes = element.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (value.equals(nodes.item(i).getTextContent().trim()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void nsxRemovePolicies(StringBuilder progress, ILimitedContext context) throws Exception
    {
        String serviceId;
        try
        {
            // With no service, no policy can use it.
            serviceId = requireServiceId(context);
        }
        catch (NSXObjectNotFoundException ex)
        {
            return;
        }
        Set<String> policies = findPoliciesUsing(serviceId, context);
        try
        {
            for (String id : policies)
            {
                note(progress, "Removing NSX security policy " + id);
                // force=true is passed on every policy delete; each ID is reported through note
                // before it is deleted.
                client.delete("/api/2.0/services/policy/securitypolicy/" + id + "?force=true", context);
            }
        }
        catch (NSXException | com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException ex)
        {
            // Failures of the deletes become REMOVE_POLICY_FAILED with the cause kept; a refused
            // login passes through unchanged.
            throw new NSXException(NSXException.REMOVE_POLICY_FAILED, "Could not remove the NSX security policies", ex);
        }
        // Deletion may finish after the call returns, so the list is polled until no policy uses
        // the service; failures of the check itself propagate as they are, not as the timeout
        // code.
        waitUntil(() -> findPoliciesUsing(serviceId, context).isEmpty(), NSXException.REMOVE_POLICY_TIMEOUT, "security policies");
    }

    /** The clusters the service is deployed on. */
    private Set<String> findDeployedClusters(String serviceId, ILimitedContext context) throws Exception
    {
        Set<String> clusters = new HashSet<>();
        // A 404 from the deployment list means the service is deployed nowhere.
        NSXRestClient.Answer answer = client.getAllowingMissing("/api/2.0/si/deploy/service/" + serviceId, XML, context);
        if (answer.status == 404)
        {
            return clusters;
        }
        for (Element deployed : NSXXml.all(NSXXml.parse(answer.body), "deployedService"))
        {
            // Entries without a clusterId are skipped.
            String cluster = NSXXml.text(deployed, "clusterId");
            if (cluster != null)
            {
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    /**
     * Removes the appliances of every cluster (NSX-V serves one vCenter, so the vCenter UUID
     * does not narrow it). Codes 4 and 5 when they cannot be removed or are not removed in time.
     */
    @Override
    public void nsxRemoveServiceDeployments(String vCenterInstanceUUID, StringBuilder progress, ILimitedContext context) throws Exception
    {
        String serviceId;
        try
        {
            serviceId = requireServiceId(context);
        }
        catch (NSXObjectNotFoundException ex)
        {
            return;
        }
        Set<String> clusters = findDeployedClusters(serviceId, context);
        // Nothing deployed means no DELETE and no waiting.
        if (clusters.isEmpty())
        {
            return;
        }
        note(progress, "Removing the appliances from " + clusters.size() + " cluster(s)");
        try
        {
            // A single DELETE names all clusters, comma-separated in HashSet order, for example
            // ?clusters=c1,c2.
            client.delete("/api/2.0/si/deploy/service/" + serviceId + "?clusters=" + String.join(",", clusters), context);
        }
        catch (NSXException | com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException ex)
        {
            throw new NSXException(NSXException.REMOVE_DEPLOYMENT_FAILED, "Could not remove the appliances", ex);
        }
        // Waits until the deployment list is empty or answers 404.
        waitUntil(() -> findDeployedClusters(serviceId, context).isEmpty(), NSXException.REMOVE_DEPLOYMENT_TIMEOUT, "appliances");
    }

    @Override
    public void nsxApplyTagToVM(String tag, String vmName, String vCenterUuid, ILimitedContext context) throws Exception
    {
        // Tags are looked up by exact name, and the first match wins.
        String tagId = null;
        Document doc = NSXXml.parse(client.get("/api/2.0/services/securitytags/tag", XML, context).body);
        for (Element t : NSXXml.all(doc, "securityTag"))
        {
            if (tag.equals(NSXXml.text(t, "name")))
            {
                tagId = NSXXml.text(t, "objectId");
                break;
            }
        }
        if (tagId == null)
        {
            String body = "<securityTag>" + NSXXml.element("objectTypeName", "SecurityTag")
                            + "<type><typeName>SecurityTag</typeName></type>" + NSXXml.element("name", tag)
                            + NSXXml.element("description", tag) + "</securityTag>";
            // A new tag's ID is the plain body of the POST answer.
            tagId = client.post("/api/2.0/services/securitytags/tag", XML, body, context).body.trim();
        }
        // The machine is named to NSX by its instance UUID; vmName appears only in the log.
        String assignment = "<securityTagAssignment><tagParameter>" + NSXXml.element("key", "instance_uuid")
                        + NSXXml.element("value", vCenterUuid) + "</tagParameter></securityTagAssignment>";
        log.debug("Tagging " + vmName + " with " + tag);
        client.post("/api/2.0/services/securitytags/tag/" + tagId + "/vm?action=attach", XML, assignment, context);
    }

    @Override
    public void nsxSyncProfilesToProfileConfigurations(List<SecurityProfile> securityProfiles, boolean policySync, ILimitedContext context)
                    throws Exception
    {
        // Throws NSXObjectNotFoundException when configuration has not run, before any template is
        // touched.
        String serviceId = requireServiceId(context);
        Map<String, Element> templates = getVendorTemplates(serviceId, context);
        Set<String> wanted = new HashSet<>();
        // The default template is always kept.
        wanted.add(DEFAULT_TEMPLATE_ID);
        // Example: templates 0, 5 and 7 exist and profiles 5 and 9 are given with policySync on.
        // Template 5 is renamed if its name differs, 9 is posted and 7 is deleted. With policySync
        // off or a null list, every template except 0 is deleted.
        if (policySync && securityProfiles != null)
        {
            for (SecurityProfile profile : securityProfiles)
            {
                String id = String.valueOf(profile.getSecurityProfileID());
                wanted.add(id);
                ensureVendorTemplate(serviceId, id, profile.getName(), templates, context);
            }
        }
        // Deletes go by the map read before the loop, so templates posted just now are never in it
        // and never deleted.
        for (Map.Entry<String, Element> e : templates.entrySet())
        {
            if (!wanted.contains(e.getKey()))
            {
                client.delete("/api/2.0/si/service/" + serviceId + "/vendortemplate/" + templateObjectId(e.getValue()), context);
            }
        }
    }

    /**
     * Logs the step and, when a progress builder is given, appends it as one line while holding
     * the builder's own lock, so other code that locks the same builder reads whole lines.
     */
    static void note(StringBuilder progress, String step)
    {
        log.info(step);
        if (progress != null)
        {
            synchronized (progress)
            {
                progress.append(step).append('\n');
            }
        }
    }

    /** A check repeated until it holds. */
    interface Check
    {
        /**
         * May throw; waitUntil lets the exception through.
         */
        boolean holds() throws Exception;
    }

    /** Waits until the check holds; NSXException with the timeout code when it never does. */
    static void waitUntil(Check check, int timeoutCode, String what) throws Exception
    {
        // The deadline is set before the first check. A check that already holds returns without
        // sleeping, and a check that fails after the deadline throws instead of sleeping again.
        long end = System.currentTimeMillis() + removalTimeoutMs;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new NSXException(timeoutCode, "The NSX " + what + " were not removed in time");
            }
            // An interrupt during the sleep ends the wait with InterruptedException.
            Thread.sleep(removalPollMs);
        }
    }
}

/*
 * Carries out the same tenant operations as NSXRequest against an NSX-T manager using JSON,
 * through an NSXRestClient that reads NSX-T error bodies with parseErrors. Objects are found by
 * listing them and matching fields: the service manager by vendor_id, the service by
 * service_manager_id, vendor templates by vendor_template_key and profiles by vendor_template_id.
 * Updates send the object's _revision as it was just read. Policy removal deletes endpoint rules,
 * then service chains, then service profiles, waiting with NSXRequest.waitUntil after each kind
 * before starting the next. The names, vendor ID prefix and the note and waitUntil helpers come
 * from NSXRequest.
 */
package com.dranotix.manager.core.virtualization.vmware;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXObjectNotFoundException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.core.virtualization.vmware.nsx.data.NSXTServiceManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The requests to an NSX-T manager (REST API with JSON: /api/v1/serviceinsertion for the
 * service, /policy/api/v1 for the endpoint rules). As with NSX-V, one service manager per
 * tenant (vendor_id "dranotix-manager-" and the tenant GUID) with one endpoint protection
 * service.
 */
public class NSXTRequest implements INSXRequest
{
    static final String JSON = "application/json";
    /**
     * A single Jackson mapper serves all instances; it is only used to read and write trees, which
     * Jackson allows from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final NSXRestClient client;

    public NSXTRequest(String address, int port, String account, String password)
    {
        // parseErrors turns NSX-T error bodies into the NSXError lists carried by failed answers.
        this.client = new NSXRestClient(address, port, account, password, NSXTRequest::parseErrors);
    }

    /** The NSX-T manager of a vCenter connector. */
    public NSXTRequest(Virtual virtual, ILimitedContext context) throws Exception
    {
        // The stored NSX password is decrypted with the manager's private key, taken from the
        // context.
        this(virtual.getNSXAddress(), virtual.getNSXPort(), virtual.getNSXUserID(),
                        Crypt.decrypt(virtual.getNSXPassword(), ManagerGlobals.getPrivateKey(context)));
    }

    /** The errors of an NSX-T error answer: {"error_code": 600, "error_message": "..", "related_errors": [..]}. */
    static List<INSXRequest.NSXError> parseErrors(String body)
    {
        // Example: {"error_code":600,"error_message":"x","related_errors":[{"error_code":1,...}]}
        // gives two NSXErrors, the top-level one first. A body that is not JSON, or has no
        // top-level error_code, gives an empty list; parse failures are swallowed so the HTTP
        // error itself is still reported.
        List<INSXRequest.NSXError> errors = new ArrayList<>();
        try
        {
            JsonNode node = MAPPER.readTree(body);
            if (node != null && node.has("error_code"))
            {
                errors.add(new NSXError(node.path("error_code").asInt(), node.path("error_message").asText()));
                for (JsonNode related : node.path("related_errors"))
                {
                    errors.add(new NSXError(related.path("error_code").asInt(), related.path("error_message").asText()));
                }
            }
        }
        catch (Exception ex)
        {
            // not JSON: no errors to report
        }
        return errors;
    }

    @Override
    public int getNSXType()
    {
        return NSX_TYPE_T;
    }

    @Override
    public String getAddress()
    {
        return client.getAddress();
    }

    private JsonNode getJson(String path, ILimitedContext context) throws Exception
    {
        // Answers with a status of 400 or more throw in the client; a body that is not JSON throws
        // from Jackson.
        return MAPPER.readTree(client.get(path, JSON, context).body);
    }

    private JsonNode postJson(String path, JsonNode body, ILimitedContext context) throws Exception
    {
        String answer = client.post(path, JSON, MAPPER.writeValueAsString(body), context).body;
        // An empty answer becomes an empty object, so path("id").asText() on it yields an empty
        // string instead of failing.
        return answer == null || answer.trim().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(answer);
    }

    private void putJson(String path, JsonNode body, ILimitedContext context) throws Exception
    {
        client.put(path, JSON, MAPPER.writeValueAsString(body), context);
    }

    /**
     * A null list or a missing results field gives an empty list; only the results array of this
     * single answer is read.
     */
    private static List<JsonNode> results(JsonNode list)
    {
        List<JsonNode> result = new ArrayList<>();
        if (list != null)
        {
            list.path("results").forEach(result::add);
        }
        return result;
    }

    private static String encode(String value)
    {
        // Encodes the value for use in a query string; for example, a space becomes +.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The product version from /api/v1/node. */
    @Override
    public String nsxGetVersion(ILimitedContext context) throws Exception
    {
        JsonNode node;
        try
        {
            // Only a 404 is read as "not NSX-T"; other error statuses and refused logins propagate
            // unchanged.
            node = getJson("/api/v1/node", context);
        }
        catch (NSXObjectNotFoundException ex)
        {
            throw new NSXException(NSXException.WRONG_NSX_TYPE, "Not an NSX-T manager: " + client.getAddress());
        }
        catch (com.fasterxml.jackson.core.JsonProcessingException ex)
        {
            // An answer that is not JSON counts as an unexpected response.
            throw new NSXException(NSXException.UNEXPECTED_RESPONSE, "NSX-T manager gave no version", ex);
        }
        // product_version is preferred; node_version is used when the first is missing or empty.
        String version = node.path("product_version").asText(null);
        if (version == null || version.isEmpty())
        {
            version = node.path("node_version").asText(null);
        }
        if (version == null || version.isEmpty())
        {
            throw new NSXException(NSXException.UNEXPECTED_RESPONSE, "NSX-T manager gave no version");
        }
        return version;
    }

    private JsonNode findServiceManagerNode(ILimitedContext context) throws Exception
    {
        // Uses the same vendor ID as NSX-V, so a tenant's service manager is found the same way on
        // either kind of manager.
        String vendorId = NSXRequest.VENDOR_ID_PREFIX + context.getTenantInfo().getTenantGUID();
        for (JsonNode sm : results(getJson("/api/v1/serviceinsertion/service-managers", context)))
        {
            if (vendorId.equals(sm.path("vendor_id").asText()))
            {
                return sm;
            }
        }
        return null;
    }

    /** This tenant's service manager on the NSX-T manager; NSXObjectNotFoundException when none. */
    public NSXTServiceManager nsxGetServiceManager(ILimitedContext context) throws Exception
    {
        JsonNode sm = findServiceManagerNode(context);
        if (sm == null)
        {
            throw new NSXObjectNotFoundException("No service manager of this manager on " + client.getAddress());
        }
        // Missing fields become empty text, or port 0.
        return new NSXTServiceManager(sm.path("id").asText(), sm.path("display_name").asText(), sm.path("server").asText(),
                        sm.path("port").asInt(), sm.path("vendor_id").asText());
    }

    @Override
    public void nsxCheckServiceManagerExisted(ILimitedContext context) throws Exception
    {
        // Returns quietly, or throws NSXObjectNotFoundException when there is no service manager.
        nsxGetServiceManager(context);
    }

    private JsonNode findServiceNode(String serviceManagerId, ILimitedContext context) throws Exception
    {
        for (JsonNode service : results(getJson("/api/v1/serviceinsertion/services", context)))
        {
            // The first service whose service_manager_id equals the ID is taken.
            if (serviceManagerId.equals(service.path("service_manager_id").asText()))
            {
                return service;
            }
        }
        return null;
    }

    /**
     * Throws NSXObjectNotFoundException when either the service manager or its service is missing;
     * the removal methods read that as nothing to remove.
     */
    private String requireServiceId(ILimitedContext context) throws Exception
    {
        NSXTServiceManager sm = nsxGetServiceManager(context);
        JsonNode service = findServiceNode(sm.getId(), context);
        if (service == null)
        {
            throw new NSXObjectNotFoundException("No service of this manager on " + client.getAddress());
        }
        return service.path("id").asText();
    }

    private ObjectNode serviceManagerBody(String tenantGUID, String token, ILimitedContext context) throws Exception
    {
        String url = NSXUtilities.getManagerUrlForNSX(context);
        URI uri = URI.create(url);
        ObjectNode body = MAPPER.createObjectNode();
        body.put("display_name", NSXRequest.SERVICE_MANAGER_NAME);
        body.put("description", NSXRequest.SERVICE_MANAGER_NAME + " (" + tenantGUID + ")");
        body.put("server", uri.getHost());
        body.put("port", uri.getPort());
        body.put("uri", url + "rest/nsx/" + tenantGUID);
        body.put("vendor_id", NSXRequest.VENDOR_ID_PREFIX + tenantGUID);
        // NSX-T logs in to the manager with the tenant GUID as the user name and the token as the
        // password.
        ObjectNode auth = body.putObject("authentication_scheme");
        auth.put("scheme_name", "BASIC_AUTH");
        auth.put("username", tenantGUID);
        auth.put("password", token);
        return body;
    }

    @Override
    public String nsxConfigure(String tenantGUID, String token, boolean networkFeatureAvailable, ILimitedContext context) throws Exception
    {
        JsonNode existing = findServiceManagerNode(context);
        String serviceManagerId;
        if (existing == null)
        {
            serviceManagerId = postJson("/api/v1/serviceinsertion/service-managers", serviceManagerBody(tenantGUID, token, context), context)
                            .path("id").asText();
        }
        else
        {
            serviceManagerId = existing.path("id").asText();
            ObjectNode body = serviceManagerBody(tenantGUID, token, context);
            // The update carries the _revision from the lookup just made; asInt gives 0 if the
            // node has none.
            body.put("_revision", existing.path("_revision").asInt());
            putJson("/api/v1/serviceinsertion/service-managers/" + serviceManagerId, body, context);
        }
        JsonNode service = findServiceNode(serviceManagerId, context);
        String serviceId;
        if (service == null)
        {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("display_name", NSXRequest.SERVICE_NAME);
            body.put("service_manager_id", serviceManagerId);
            body.put("vendor_id", NSXRequest.VENDOR_ID_PREFIX + tenantGUID);
            // on_failure_policy and the functionality list are set only when the service is
            // created; an existing service is not updated even if networkFeatureAvailable has
            // changed.
            body.put("on_failure_policy", "ALLOW");
            ArrayNode functionalities = body.putArray("functionalities");
            functionalities.add("EPP");
            if (networkFeatureAvailable)
            {
                functionalities.add("NET_INT");
            }
            body.putArray("implementations").add("EAST_WEST");
            body.putArray("attachment_point").add("HOST");
            body.putArray("transports").add("VMCI");
            serviceId = postJson("/api/v1/serviceinsertion/services", body, context).path("id").asText();
        }
        else
        {
            serviceId = service.path("id").asText();
        }
        // An empty map makes ensureVendorTemplate fetch the templates itself; the method returns
        // the ID of the profile bound to the default template.
        String templateId = ensureVendorTemplate(serviceId, NSXRequest.DEFAULT_TEMPLATE_ID, "Default (EPP)", new HashMap<>(), context);
        return ensureServiceProfile(serviceId, templateId, context);
    }

    private Map<String, JsonNode> getVendorTemplates(String serviceId, ILimitedContext context) throws Exception
    {
        Map<String, JsonNode> templates = new HashMap<>();
        for (JsonNode vt : results(getJson("/api/v1/serviceinsertion/services/" + serviceId + "/vendor-templates", context)))
        {
            // Keyed by vendor_template_key, which is a security profile ID as text or
            // DEFAULT_TEMPLATE_ID.
            templates.put(vt.path("vendor_template_key").asText(), vt);
        }
        return templates;
    }

    private String ensureVendorTemplate(String serviceId, String key, String name, Map<String, JsonNode> known, ILimitedContext context)
                    throws Exception
    {
        // An empty known map is refetched; templates posted here are not added to it, so the sync
        // loop never deletes them.
        Map<String, JsonNode> templates = known.isEmpty() ? getVendorTemplates(serviceId, context) : known;
        JsonNode vt = templates.get(key);
        ObjectNode body = MAPPER.createObjectNode();
        body.put("display_name", name);
        body.put("functionality", "EPP");
        body.put("vendor_template_key", key);
        if (vt == null)
        {
            return postJson("/api/v1/serviceinsertion/services/" + serviceId + "/vendor-templates", body, context).path("id").asText();
        }
        String id = vt.path("id").asText();
        // Only a name change leads to a PUT, which sends the template's _revision.
        if (!name.equals(vt.path("display_name").asText()))
        {
            body.put("_revision", vt.path("_revision").asInt());
            putJson("/api/v1/serviceinsertion/services/" + serviceId + "/vendor-templates/" + id, body, context);
        }
        return id;
    }

    private List<JsonNode> getServiceProfiles(String serviceId, ILimitedContext context) throws Exception
    {
        return results(getJson("/api/v1/serviceinsertion/services/" + serviceId + "/service-profiles", context));
    }

    private String ensureServiceProfile(String serviceId, String templateId, ILimitedContext context) throws Exception
    {
        for (JsonNode profile : getServiceProfiles(serviceId, context))
        {
            // A profile is reused when its vendor_template_id equals templateId, so repeated
            // configuration keeps a single default profile.
            if (templateId.equals(profile.path("vendor_template_id").asText()))
            {
                return profile.path("id").asText();
            }
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("resource_type", "EndpointServiceProfile");
        body.put("display_name", NSXRequest.SERVICE_NAME + " Default");
        body.put("vendor_template_id", templateId);
        return postJson("/api/v1/serviceinsertion/services/" + serviceId + "/service-profiles", body, context).path("id").asText();
    }

    @Override
    public void nsxUpdateServiceManager(String token, ILimitedContext context) throws Exception
    {
        JsonNode sm = findServiceManagerNode(context);
        if (sm == null)
        {
            throw new NSXObjectNotFoundException("No service manager of this manager on " + client.getAddress());
        }
        ObjectNode body = serviceManagerBody(context.getTenantInfo().getTenantGUID(), token, context);
        // Same revision rule as in nsxConfigure: the value comes from the lookup just made.
        body.put("_revision", sm.path("_revision").asInt());
        putJson("/api/v1/serviceinsertion/service-managers/" + sm.path("id").asText(), body, context);
    }

    @Override
    public void nsxDeconfigure(ILimitedContext context) throws Exception
    {
        JsonNode sm = findServiceManagerNode(context);
        if (sm == null)
        {
            return;
        }
        // The service is deleted first, then its manager; a 404 on either delete counts as done,
        // so a partly finished earlier run can be repeated.
        String serviceManagerId = sm.path("id").asText();
        JsonNode service = findServiceNode(serviceManagerId, context);
        if (service != null)
        {
            client.delete("/api/v1/serviceinsertion/services/" + service.path("id").asText(), context);
        }
        client.delete("/api/v1/serviceinsertion/service-managers/" + serviceManagerId, context);
    }

    @Override
    public void nsxUpdateDeploymentSpec(String applianceOvfUrl, ILimitedContext context) throws Exception
    {
        String serviceId = requireServiceId(context);
        // The whole service as read, _revision included, is sent back with only
        // service_deployment_spec replaced; the cast requires the answer to be a JSON object.
        JsonNode service = getJson("/api/v1/serviceinsertion/services/" + serviceId, context);
        ObjectNode body = (ObjectNode) service;
        ObjectNode spec = body.putObject("service_deployment_spec");
        // Any earlier deployment specs are replaced by this single one with the given OVF URL.
        ObjectNode deployment = spec.putArray("deployment_specs").addObject();
        deployment.put("name", NSXRequest.SERVICE_NAME);
        deployment.put("host_type", "ESXI");
        deployment.put("service_form_factor", "MEDIUM");
        deployment.putArray("ovf_url").add(applianceOvfUrl);
        putJson("/api/v1/serviceinsertion/services/" + serviceId, body, context);
    }

    /** Paths of this service's profiles, as the policy API names them. */
    private Set<String> serviceProfileIds(String serviceId, ILimitedContext context) throws Exception
    {
        // Collects the id of each of the service's profiles.
        Set<String> ids = new HashSet<>();
        for (JsonNode profile : getServiceProfiles(serviceId, context))
        {
            ids.add(profile.path("id").asText());
        }
        return ids;
    }

    private static boolean mentionsAny(JsonNode node, Set<String> ids)
    {
        // Matches by substring of the serialized JSON, so an ID found anywhere, even inside a
        // longer string, counts; empty IDs are skipped because they would match everything.
        String text = node.toString();
        for (String id : ids)
        {
            if (!id.isEmpty() && text.contains(id))
            {
                return true;
            }
        }
        return false;
    }

    private List<JsonNode> endpointPoliciesUsing(Set<String> profileIds, ILimitedContext context) throws Exception
    {
        List<JsonNode> found = new ArrayList<>();
        // Only the default domain is searched; a 404 means there are no endpoint rules.
        NSXRestClient.Answer answer = client.getAllowingMissing("/policy/api/v1/infra/domains/default/endpoint-policies", JSON, context);
        if (answer.status == 404)
        {
            return found;
        }
        for (JsonNode policy : results(MAPPER.readTree(answer.body)))
        {
            if (mentionsAny(policy, profileIds))
            {
                found.add(policy);
            }
        }
        return found;
    }

    private List<JsonNode> serviceChainsUsing(Set<String> profileIds, ILimitedContext context) throws Exception
    {
        List<JsonNode> found = new ArrayList<>();
        // A 404 means there are no service chains.
        NSXRestClient.Answer answer = client.getAllowingMissing("/api/v1/serviceinsertion/service-chains", JSON, context);
        if (answer.status == 404)
        {
            return found;
        }
        for (JsonNode chain : results(MAPPER.readTree(answer.body)))
        {
            if (mentionsAny(chain, profileIds))
            {
                found.add(chain);
            }
        }
        return found;
    }

    /**
     * Removes, in order, the endpoint rules (codes 11/12), the service chains (15/16) and the
     * service profiles but the default one (13/14) that use the service.
     */
    @Override
    public void nsxRemovePolicies(StringBuilder progress, ILimitedContext context) throws Exception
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
        // Profile IDs are read once. If the service has no profiles, no rule or chain can match,
        // and every wait returns at once.
        Set<String> profileIds = serviceProfileIds(serviceId, context);
        try
        {
            for (JsonNode policy : endpointPoliciesUsing(profileIds, context))
            {
                NSXRequest.note(progress, "Removing NSX-T endpoint rule " + policy.path("display_name").asText());
                // Deletes tolerate 404, so a rule already gone does not stop the loop.
                client.delete("/policy/api/v1/infra/domains/default/endpoint-policies/" + policy.path("id").asText(), context);
            }
        }
        catch (NSXException | NSXErrorResponseException ex)
        {
            // Failures of both the listing in the loop header and the deletes become the
            // rule-removal code, with the cause kept.
            throw new NSXException(NSXException.REMOVE_ENDPOINT_RULE_FAILED, "Could not remove the NSX-T endpoint rules", ex);
        }
        // Rules may disappear only after the DELETE returns, so chains are touched only once no
        // rule mentions a profile.
        NSXRequest.waitUntil(() -> endpointPoliciesUsing(profileIds, context).isEmpty(), NSXException.REMOVE_ENDPOINT_RULE_TIMEOUT,
                        "endpoint rules");
        try
        {
            for (JsonNode chain : serviceChainsUsing(profileIds, context))
            {
                NSXRequest.note(progress, "Removing NSX-T service chain " + chain.path("display_name").asText());
                client.delete("/api/v1/serviceinsertion/service-chains/" + chain.path("id").asText(), context);
            }
        }
        catch (NSXException | NSXErrorResponseException ex)
        {
            throw new NSXException(NSXException.REMOVE_SERVICE_CHAIN_FAILED, "Could not remove the NSX-T service chains", ex);
        }
        NSXRequest.waitUntil(() -> serviceChainsUsing(profileIds, context).isEmpty(), NSXException.REMOVE_SERVICE_CHAIN_TIMEOUT,
                        "service chains");
        try
        {
            // Every profile collected above is deleted, and the wait below ends only when the
            // service lists no profiles at all.
            for (String profileId : profileIds)
            {
                NSXRequest.note(progress, "Removing NSX-T service profile " + profileId);
                client.delete("/api/v1/serviceinsertion/services/" + serviceId + "/service-profiles/" + profileId, context);
            }
        }
        catch (NSXException | NSXErrorResponseException ex)
        {
            throw new NSXException(NSXException.REMOVE_SERVICE_PROFILE_FAILED, "Could not remove the NSX-T service profiles", ex);
        }
        NSXRequest.waitUntil(() -> getServiceProfiles(serviceId, context).isEmpty(), NSXException.REMOVE_SERVICE_PROFILE_TIMEOUT,
                        "service profiles");
    }

    /** The compute manager (vCenter) IDs whose properties carry the vCenter instance UUID. */
    private Set<String> computeManagersOf(String vCenterInstanceUUID, ILimitedContext context) throws Exception
    {
        Set<String> ids = new HashSet<>();
        for (JsonNode cm : results(getJson("/api/v1/fabric/compute-managers", context)))
        {
            for (JsonNode property : cm.path("origin_properties"))
            {
                // Any origin property whose value equals the UUID, ignoring case, selects the
                // compute manager; several may match.
                if (vCenterInstanceUUID.equalsIgnoreCase(property.path("value").asText()))
                {
                    ids.add(cm.path("id").asText());
                }
            }
        }
        return ids;
    }

    private List<JsonNode> deployments(String serviceId, Set<String> computeManagers, ILimitedContext context) throws Exception
    {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode deployment : results(getJson("/api/v1/serviceinsertion/services/" + serviceId + "/service-deployments", context)))
        {
            // A null set keeps every deployment; an empty set (a UUID that matched no compute
            // manager) keeps none.
            if (computeManagers == null || computeManagers.contains(deployment.path("compute_manager_id").asText()))
            {
                found.add(deployment);
            }
        }
        return found;
    }

    /** Removes the deployments of one vCenter (or all); codes 9 and 10. */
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
        // A null UUID removes the deployments on every compute manager.
        Set<String> computeManagers = vCenterInstanceUUID == null ? null : computeManagersOf(vCenterInstanceUUID, context);
        try
        {
            for (JsonNode deployment : deployments(serviceId, computeManagers, context))
            {
                NSXRequest.note(progress, "Removing NSX-T service deployment " + deployment.path("display_name").asText());
                client.delete("/api/v1/serviceinsertion/services/" + serviceId + "/service-deployments/" + deployment.path("id").asText(),
                                context);
            }
        }
        catch (NSXException | NSXErrorResponseException ex)
        {
            throw new NSXException(NSXException.REMOVE_SERVICE_DEPLOYMENT_FAILED, "Could not remove the NSX-T service deployments", ex);
        }
        // Polls with the same filter, so deployments on other compute managers do not hold up the
        // wait.
        NSXRequest.waitUntil(() -> deployments(serviceId, computeManagers, context).isEmpty(), NSXException.REMOVE_SERVICE_DEPLOYMENT_TIMEOUT,
                        "service deployments");
    }

    /** Adds the tag (no scope) to the machine found by its instance UUID (its external ID). */
    @Override
    public void nsxApplyTagToVM(String tag, String vmName, String vCenterUuid, ILimitedContext context) throws Exception
    {
        // The machine is looked up by its instance UUID as external_id; vmName only goes into the
        // error message.
        List<JsonNode> vms = results(getJson("/api/v1/fabric/virtual-machines?external_id=" + encode(vCenterUuid), context));
        if (vms.isEmpty())
        {
            throw new NSXObjectNotFoundException("NSX-T does not know the machine " + vmName);
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("external_id", vCenterUuid);
        ArrayNode tags = body.putArray("tags");
        // Only the first machine found is used. Example: with tags a and b and new tag c, the body
        // sends a, b and c; if c is already present, nothing is sent.
        for (JsonNode existing : vms.get(0).path("tags"))
        {
            if (tag.equals(existing.path("tag").asText()))
            {
                return;
            }
            tags.add(existing);
        }
        // The new tag has an empty scope.
        tags.addObject().put("scope", "").put("tag", tag);
        postJson("/api/v1/fabric/virtual-machines?action=update_tags", body, context);
    }

    @Override
    public void nsxSyncProfilesToProfileConfigurations(List<SecurityProfile> securityProfiles, boolean policySync, ILimitedContext context)
                    throws Exception
    {
        String serviceId = requireServiceId(context);
        Map<String, JsonNode> templates = getVendorTemplates(serviceId, context);
        Set<String> wanted = new HashSet<>();
        // The default template is always kept. With policySync off or no profiles, every other
        // template is deleted; otherwise each profile's template is made or renamed and the rest
        // are deleted.
        wanted.add(NSXRequest.DEFAULT_TEMPLATE_ID);
        if (policySync && securityProfiles != null)
        {
            for (SecurityProfile profile : securityProfiles)
            {
                String key = String.valueOf(profile.getSecurityProfileID());
                wanted.add(key);
                ensureVendorTemplate(serviceId, key, profile.getName(), templates, context);
            }
        }
        for (Map.Entry<String, JsonNode> e : templates.entrySet())
        {
            if (!wanted.contains(e.getKey()))
            {
                // Deletes by the template's id, taken from the map read before the loop.
                client.delete("/api/v1/serviceinsertion/services/" + serviceId + "/vendor-templates/" + e.getValue().path("id").asText(), context);
            }
        }
    }
}

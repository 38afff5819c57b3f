/*
 * Decodes a Base64 SAML response that an identity provider posted, checks it in the constructor,
 * and keeps what it yields: the user's session name, an optional session duration and language,
 * and the identities the user may sign in as, grouped by tenant. The constructor hands the parsed
 * document to check, which tests structure, status, times and audience, and then reads the
 * attributes. check then resolves each Role value against its tenant's database and verifies the
 * signature with that identity provider's certificates, through resolve, verify and
 * verifySignature. A static map of used assertion IDs, shared by all instances, rejects an
 * assertion that was already accepted. After construction, getUserContext signs in as one of the
 * kept identities.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.TenantState;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A SAML 2.0 response an identity provider posted, checked: a successful status, one signed
 * assertion (the response or the assertion signed by one of the identity provider's metadata
 * certificates, the signature referencing the element it is in), its time conditions (3 minutes of
 * clock skew allowed), its audience (the manager's service provider entity ID) and that it was not
 * used before. The assertion's attributes give:
 * <ul>
 * <li>{@link #ATTRIBUTE_ROLE} (one or more): "&lt;identity provider URN&gt;,&lt;role URN&gt;", the
 * identities the user may sign in as (see {@link SAMLIdentity}); only those whose tenant is
 * active, whose identity provider exists there, has the assertion's issuer as its entity ID and
 * verifies the signature, and whose role exists, are kept;</li>
 * <li>{@link #ATTRIBUTE_ROLE_SESSION_NAME}: the user's ID, the name of the manager account;</li>
 * <li>{@link #ATTRIBUTE_SESSION_DURATION} (optional): seconds;</li>
 * <li>{@link #ATTRIBUTE_PREFERRED_LANGUAGE} (optional): a locale such as en-US.</li>
 * </ul>
 */
public class SAMLResponse {

    private static final Log log = LogFactory.getLog(SAMLResponse.class);

    public static final String ATTRIBUTE_ROLE = "https://manager.dranotix.com/SAML/Attributes/Role";
    public static final String ATTRIBUTE_ROLE_SESSION_NAME = "https://manager.dranotix.com/SAML/Attributes/RoleSessionName";
    public static final String ATTRIBUTE_SESSION_DURATION = "https://manager.dranotix.com/SAML/Attributes/SessionDuration";
    public static final String ATTRIBUTE_PREFERRED_LANGUAGE = "https://manager.dranotix.com/SAML/Attributes/PreferredLanguage";

    /**
     * Allowed difference between this server's clock and the identity provider's, applied to every
     * NotBefore and NotOnOrAfter check below.
     */
    static final long CLOCK_SKEW_MILLIS = TimeUnit.MINUTES.toMillis(3);
    private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /** Assertion IDs already used, with when they may be forgotten. */
    private static final Map<String, Long> usedAssertions = new ConcurrentHashMap<>();

    /**
     * The response cannot be used: getOverallResource says why in general, getDetailResource
     * (may be null) in particular; isShouldRetrySignIn whether signing in again at the identity
     * provider may help.
     */
    public static class SAMLResponseValidationException extends Exception {

        private static final long serialVersionUID = 1L;

        private final Resource overallResource;
        private final Resource detailResource;
        private final boolean shouldRetrySignIn;

        public SAMLResponseValidationException(Resource overallResource, boolean shouldRetrySignIn) {
            this(overallResource, null, shouldRetrySignIn);
        }

        public SAMLResponseValidationException(Resource overallResource, Resource detailResource, boolean shouldRetrySignIn) {
            // The exception message is the overall resource key, or null when no overall resource
            // is given.
            super(overallResource == null ? null : overallResource.getKey());
            this.overallResource = overallResource;
            this.detailResource = detailResource;
            this.shouldRetrySignIn = shouldRetrySignIn;
        }

        public Resource getOverallResource() {
            return overallResource;
        }

        public Resource getDetailResource() {
            return detailResource;
        }

        public boolean isShouldRetrySignIn() {
            return shouldRetrySignIn;
        }
    }

    private final ILimitedContext context;
    private String roleSessionName;
    /**
     * Stays null unless the SessionDuration attribute was present.
     */
    private Integer sessionDuration;
    private String preferredLanguage;
    /**
     * Maps tenant ID to Role attribute value to identity. Both levels are LinkedHashMaps, so
     * iteration follows the order in which the Role values appeared, which getDefaultIdentity
     * relies on.
     */
    private final Map<Integer, Map<String, SAMLIdentity>> identities = new LinkedHashMap<>();

    /**
     * Decodes and checks the response.
     *
     * @param encoded the Base64 SAMLResponse parameter
     * @throws SAMLResponseValidationException the response cannot be used
     */
    public SAMLResponse(String encoded, ILimitedContext context) throws SAMLResponseValidationException {
        this.context = context;
        Document document;
        try {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so a wrapped parameter still decodes. Null is turned into empty input
            // instead of causing a NullPointerException.
            byte[] xml = Base64.getMimeDecoder().decode(encoded == null ? "" : encoded.trim());
            document = SAMLUtilities.parse(xml);
        } catch (Exception e) {
            // Bad Base64 and unparsable XML both end as the same malformed detail, with no retry
            // suggested.
            throw invalid("error.samlResponse.detail.malformed", false);
        }
        // All checks run here, so a constructed instance always holds a non-blank session name and
        // at least one identity.
        check(document);
    }

    /**
     * Every rejection shares the overall invalid key. The detail key names the failed check, and
     * retry becomes isShouldRetrySignIn; it is true for a failed status, time problems and replay.
     */
    private static SAMLResponseValidationException invalid(String detailKey, boolean retry) {
        return new SAMLResponseValidationException(new Resource(CoreNamespace.CNS, "error.samlResponse.invalid"),
                detailKey == null ? null : new Resource(CoreNamespace.CNS, detailKey), retry);
    }

    private void check(Document document) throws SAMLResponseValidationException {
        SAMLUtilities.ServiceProvider sp;
        try {
            // Loaded first because the audience check needs the entity ID. A missing setting or an
            // unreadable certificate is reported as not configured, not as a bad response.
            sp = SAMLUtilities.getServiceProvider();
        } catch (RuntimeException e) {
            throw new SAMLResponseValidationException(new Resource(CoreNamespace.CNS, "error.samlServiceProvider.serviceNotConfigured"), false);
        }

        Element response = document.getDocumentElement();
        // getNamespaceURI and getLocalName give usable values because parse is namespace-aware.
        if (!SAMLUtilities.NS_PROTOCOL.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
            throw invalid("error.samlResponse.detail.notAResponse", false);
        }
        Element status = SAMLUtilities.child(response, SAMLUtilities.NS_PROTOCOL, "Status");
        Element statusCode = status == null ? null : SAMLUtilities.child(status, SAMLUtilities.NS_PROTOCOL, "StatusCode");
        if (statusCode == null || !STATUS_SUCCESS.equals(statusCode.getAttribute("Value"))) {
            throw invalid("error.samlResponse.detail.notSuccessful", true);
        }

        List<Element> assertions = SAMLUtilities.children(response, SAMLUtilities.NS_ASSERTION, "Assertion");
        // An encrypted assertion gets its own detail only when there is no plain assertion;
        // otherwise the count check below decides.
        if (assertions.isEmpty() && !SAMLUtilities.children(response, SAMLUtilities.NS_ASSERTION, "EncryptedAssertion").isEmpty()) {
            throw invalid("error.samlResponse.detail.encryptedAssertion", false);
        }
        // Exactly one assertion is required: zero or two both fail, so attributes and signatures
        // can never come from a second assertion.
        if (assertions.size() != 1) {
            throw invalid("error.samlResponse.detail.assertionCount", false);
        }
        Element assertion = assertions.get(0);
        // Marking the ID attributes as DOM IDs lets a signature's "#ID" reference resolve to these
        // elements when verifySignature validates.
        markID(response);
        markID(assertion);

        Element responseSignature = SAMLUtilities.child(response, SAMLUtilities.NS_XMLDSIG, "Signature");
        Element assertionSignature = SAMLUtilities.child(assertion, SAMLUtilities.NS_XMLDSIG, "Signature");
        // Only presence is checked here. Whether a signature verifies depends on the identity
        // provider, so that is decided per Role value in resolve.
        if (responseSignature == null && assertionSignature == null) {
            throw invalid("error.samlResponse.detail.notSigned", false);
        }

        Element issuerElement = SAMLUtilities.child(assertion, SAMLUtilities.NS_ASSERTION, "Issuer");
        // A missing Issuer gives an empty string, for which verify skips the entity ID comparison.
        String issuer = issuerElement == null ? "" : issuerElement.getTextContent().trim();

        long now = System.currentTimeMillis();
        // Replay-memory lifetime used when Conditions gives no NotOnOrAfter.
        long forgetAt = now + TimeUnit.MINUTES.toMillis(10);
        Element conditions = SAMLUtilities.child(assertion, SAMLUtilities.NS_ASSERTION, "Conditions");
        if (conditions != null) {
            // An absent or unparsable time comes back null and then imposes no limit.
            Long notBefore = time(conditions.getAttribute("NotBefore"));
            Long notOnOrAfter = time(conditions.getAttribute("NotOnOrAfter"));
            // The skew widens the window both ways. With now at 12:00:00, a NotBefore of 12:02:30
            // passes because 12:03:00 is not before it. A NotOnOrAfter of 11:57:00 fails because
            // 11:57:00 is on or after it.
            if (notBefore != null && now + CLOCK_SKEW_MILLIS < notBefore) {
                throw invalid("error.samlResponse.detail.notYetValid", true);
            }
            if (notOnOrAfter != null && now - CLOCK_SKEW_MILLIS >= notOnOrAfter) {
                throw invalid("error.samlResponse.detail.expired", true);
            }
            if (notOnOrAfter != null) {
                // The ID is remembered until the assertion could no longer pass the expiry check
                // anyway; for example, NotOnOrAfter 12:05 gives a forget time of 12:08.
                forgetAt = notOnOrAfter + CLOCK_SKEW_MILLIS;
            }
            // Every AudienceRestriction must list the service provider's entity ID among its
            // Audience elements. With no restriction at all, the check passes.
            for (Element restriction : SAMLUtilities.children(conditions, SAMLUtilities.NS_ASSERTION, "AudienceRestriction")) {
                boolean found = false;
                for (Element audience : SAMLUtilities.children(restriction, SAMLUtilities.NS_ASSERTION, "Audience")) {
                    found |= sp.entityID.equals(audience.getTextContent().trim());
                }
                if (!found) {
                    throw invalid("error.samlResponse.detail.wrongAudience", false);
                }
            }
        }
        Element subject = SAMLUtilities.child(assertion, SAMLUtilities.NS_ASSERTION, "Subject");
        if (subject != null) {
            // Each SubjectConfirmationData expiry is held to the same skewed rule as the
            // Conditions expiry.
            for (Element confirmation : SAMLUtilities.children(subject, SAMLUtilities.NS_ASSERTION, "SubjectConfirmation")) {
                Element data = SAMLUtilities.child(confirmation, SAMLUtilities.NS_ASSERTION, "SubjectConfirmationData");
                Long notOnOrAfter = data == null ? null : time(data.getAttribute("NotOnOrAfter"));
                if (notOnOrAfter != null && now - CLOCK_SKEW_MILLIS >= notOnOrAfter) {
                    throw invalid("error.samlResponse.detail.expired", true);
                }
            }
        }

        // Values of one attribute from several statements are merged into one list. Only the first
        // value counts for the single-valued attributes below.
        Map<String, List<String>> attributes = readAttributes(assertion);
        List<String> sessionNames = attributes.get(ATTRIBUTE_ROLE_SESSION_NAME);
        // The first session name value must be non-blank; it is stored trimmed.
        if (sessionNames == null || sessionNames.isEmpty() || sessionNames.get(0).trim().isEmpty()) {
            throw invalid("error.samlResponse.detail.missingRoleSessionName", false);
        }
        roleSessionName = sessionNames.get(0).trim();
        List<String> durations = attributes.get(ATTRIBUTE_SESSION_DURATION);
        if (durations != null && !durations.isEmpty()) {
            try {
                // For example, " 3600 " becomes 3600 seconds. Text that is not an integer rejects
                // the whole response.
                sessionDuration = Integer.valueOf(durations.get(0).trim());
            } catch (NumberFormatException e) {
                throw invalid("error.samlResponse.detail.invalidSessionDuration", false);
            }
        }
        List<String> languages = attributes.get(ATTRIBUTE_PREFERRED_LANGUAGE);
        // A blank language counts as none, so getLocale falls back to the context's locale.
        if (languages != null && !languages.isEmpty() && !languages.get(0).trim().isEmpty()) {
            preferredLanguage = languages.get(0).trim();
        }
        List<String> roles = attributes.get(ATTRIBUTE_ROLE);
        if (roles == null || roles.isEmpty()) {
            throw invalid("error.samlResponse.detail.missingRole", false);
        }

        // Shared across the Role values, so each tenant and identity-provider pair is verified
        // only once per response.
        Map<String, Boolean> verified = new HashMap<>();
        for (String value : roles) {
            SAMLIdentity identity = new SAMLIdentity();
            identity.setAttributeValue(value);
            try {
                // A Role value that fails to resolve, including by throwing (for example on a
                // non-numeric ID), drops just that identity; the remaining values are still tried.
                if (resolve(identity, issuer, response, responseSignature, assertion, assertionSignature, verified)) {
                    // A repeated Role value replaces the earlier entry under the same key, so it
                    // counts once.
                    identities.computeIfAbsent(identity.getTenantID(), k -> new LinkedHashMap<>()).put(identity.getAttributeValue(), identity);
                }
            } catch (Exception e) {
                log.warn("SAML identity " + value + " could not be checked", e);
            }
        }
        if (identities.isEmpty()) {
            throw invalid("error.samlResponse.detail.noValidIdentity", false);
        }

        // Expired entries are pruned on every check, so the shared map holds only IDs that could
        // still be replayed.
        forgetUsedAssertions(now);
        String assertionID = assertion.getAttribute("ID");
        // This runs last, so a response rejected by an earlier check does not use up its assertion
        // ID. The issuer is part of the key, so equal IDs from different issuers do not clash.
        // Because putIfAbsent is atomic, two simultaneous uses of one assertion let only one
        // through. A missing ID is treated as replayed.
        if (assertionID.isEmpty() || usedAssertions.putIfAbsent(issuer + "|" + assertionID, forgetAt) != null) {
            throw invalid("error.samlResponse.detail.replayed", true);
        }
    }

    private static void markID(Element element) {
        // An element without an ID is left alone, and verifySignature then refuses any signature
        // over it.
        if (element.hasAttribute("ID")) {
            element.setIdAttribute("ID", true);
        }
    }

    private static Long time(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException e) {
            // Text that Instant.parse cannot read gives null, the same as an absent attribute.
            return null;
        }
    }

    /**
     * Only direct AttributeStatement children of the assertion are read. Value text is kept
     * untrimmed, so callers trim it.
     */
    private static Map<String, List<String>> readAttributes(Element assertion) {
        Map<String, List<String>> attributes = new HashMap<>();
        for (Element statement : SAMLUtilities.children(assertion, SAMLUtilities.NS_ASSERTION, "AttributeStatement")) {
            for (Element attribute : SAMLUtilities.children(statement, SAMLUtilities.NS_ASSERTION, "Attribute")) {
                List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), k -> new ArrayList<>());
                for (Element value : SAMLUtilities.children(attribute, SAMLUtilities.NS_ASSERTION, "AttributeValue")) {
                    values.add(value.getTextContent());
                }
            }
        }
        return attributes;
    }

    private static void forgetUsedAssertions(long now) {
        // Removes entries whose forget time has passed. ConcurrentHashMap iterators allow removal
        // while other threads add entries.
        for (Iterator<Map.Entry<String, Long>> it = usedAssertions.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue() < now) {
                it.remove();
            }
        }
    }

    /**
     * Finds the identity's tenant, identity provider and role, and checks the signature with the
     * provider's certificates.
     *
     * @return whether the identity may be used
     */
    private boolean resolve(SAMLIdentity identity, String issuer, Element response, Element responseSignature, Element assertion,
            Element assertionSignature, Map<String, Boolean> verified) throws Exception {
        // Index 0 of each parsed URN is compared between provider and role and used to find the
        // tenant; index 1 is parsed as the numeric ID.
        String[] provider = SAMLIdentity.parseURN(identity.getIdentityProviderURN(), "saml-provider");
        String[] role = SAMLIdentity.parseURN(identity.getRoleURN(), "role");
        // Provider and role must name the same tenant, so one Role value cannot pair one tenant's
        // provider with another tenant's role.
        if (provider == null || role == null || !provider[0].equals(role[0])) {
            log.info("SAML identity " + identity + " does not name a provider and a role of one tenant");
            return false;
        }
        // "primary" selects the primary tenant; anything else is looked up as a tenant GUID.
        SystemContext tenantContext = "primary".equals(provider[0]) ? Tenants.t0SystemContext()
                : Tenants.getTenantSystemContextByGUID(provider[0]);
        if (tenantContext == null) {
            log.info("SAML identity " + identity + " names an unknown tenant");
            return false;
        }
        TenantInfo tenantInfo = tenantContext.getTenantInfo();
        // The primary tenant is accepted in any state; other tenants are accepted only when
        // active.
        if (!tenantInfo.isT0() && tenantInfo.getTenantState() != TenantState.ACTIVE) {
            return false;
        }
        // A non-numeric ID throws here, and the caller logs the failure and skips the identity.
        Long providerID = Long.valueOf(provider[1]);
        Integer roleID = Integer.valueOf(role[1]);
        SAMLIdentityProvider identityProvider;
        AdministratorRole administratorRole;
        // The connection is held only for the two lookups and is closed before the signature is
        // verified.
        try (TNConnection connection = tenantContext.beginConnection()) {
            identityProvider = SAMLIdentityProviderPeer.retrieveByPK(providerID, connection);
            administratorRole = AdministratorRolePeer.retrieveByPK(roleID, connection);
        } catch (java.sql.SQLException e) {
            log.info("SAML identity " + identity + " names an unknown identity provider or role: " + e.getMessage());
            return false;
        }
        // A missing provider row or role row drops the identity without logging.
        if (identityProvider == null || administratorRole == null) {
            return false;
        }
        // For example, tenant 7 with provider 5 gives the key 7:5. A second Role value for the
        // same provider reuses the stored result, whether true or false.
        String key = tenantInfo.getID() + ":" + providerID;
        Boolean ok = verified.get(key);
        if (ok == null) {
            ok = Boolean.valueOf(verify(identityProvider, issuer, response, responseSignature, assertion, assertionSignature));
            verified.put(key, ok);
        }
        if (!ok.booleanValue()) {
            log.info("SAML identity " + identity + ": the response is not signed by identity provider " + identityProvider.getName());
            return false;
        }
        // The identity gets its IDs and display names only after every check has passed.
        identity.resolve(tenantInfo.getID(), tenantInfo.getTenantName(), providerID, identityProvider.getName(), roleID,
                administratorRole.getName());
        return true;
    }

    private static boolean verify(SAMLIdentityProvider identityProvider, String issuer, Element response, Element responseSignature,
            Element assertion, Element assertionSignature) throws Exception {
        String metadata = identityProvider.getMetadataXML();
        // The issuer must equal the metadata's entity ID unless the assertion has no Issuer.
        if (!issuer.isEmpty() && !issuer.equals(SAMLUtilities.getIdentityProviderEntityID(metadata))) {
            return false;
        }
        List<X509Certificate> certificates = SAMLUtilities.getSigningCertificates(metadata);
        // The response signature is tried first. If it is absent or does not verify, the assertion
        // signature is tried, so either one suffices.
        if (responseSignature != null && verifySignature(responseSignature, response, certificates)) {
            return true;
        }
        return assertionSignature != null && verifySignature(assertionSignature, assertion, certificates);
    }

    /**
     * Whether the signature, which must have one reference and that to the element it is in,
     * verifies with one of the certificates.
     */
    static boolean verifySignature(Element signature, Element signed, List<X509Certificate> certificates) {
        // The signed element must have an ID, because the single reference is compared with "#"
        // followed by it.
        String id = signed.getAttribute("ID");
        if (id.isEmpty()) {
            return false;
        }
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        for (X509Certificate certificate : certificates) {
            try {
                // A fresh context is built per certificate, because the validating key is bound to
                // the context.
                DOMValidateContext validateContext = new DOMValidateContext(certificate.getPublicKey(), signature);
                // Turns on the XML signature secure validation mode, which restricts the
                // algorithms and transforms accepted during validation.
                validateContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                XMLSignature xmlSignature = factory.unmarshalXMLSignature(validateContext);
                List<?> references = xmlSignature.getSignedInfo().getReferences();
                // The reference check does not depend on the certificate, so a wrong reference
                // ends the whole check instead of moving to the next certificate. This keeps a
                // valid signature over another element from vouching for this one.
                if (references.size() != 1 || !("#" + id).equals(((Reference) references.get(0)).getURI())) {
                    return false;
                }
                // validate checks both the reference digest and the signature value.
                if (xmlSignature.validate(validateContext)) {
                    return true;
                }
            } catch (Exception e) {
                // An exception with one certificate is logged at debug level, and the next
                // certificate is tried.
                log.debug("SAML signature check with " + certificate.getSubjectX500Principal() + " failed", e);
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ results

    /**
     * The identities the user may sign in as, by tenant ID, then by Role attribute value.
     */
    public Map<Integer, Map<String, SAMLIdentity>> getIdentities() {
        // Only the outer map is wrapped read-only; the per-tenant maps inside are the live ones.
        return Collections.unmodifiableMap(identities);
    }

    public int getIdentityCount() {
        // Sums the identities across tenants; the result is at least 1 for any constructed
        // instance.
        int count = 0;
        for (Map<String, SAMLIdentity> forTenant : identities.values()) {
            count += forTenant.size();
        }
        return count;
    }

    /**
     * The first identity asserted (the only one when getIdentityCount() is 1).
     */
    public SAMLIdentity getDefaultIdentity() {
        // Returns the first kept Role value in insertion order. It is null only for an empty map,
        // which the constructor prevents.
        for (Map<String, SAMLIdentity> forTenant : identities.values()) {
            for (SAMLIdentity identity : forTenant.values()) {
                return identity;
            }
        }
        return null;
    }

    public String getRoleSessionName() {
        return roleSessionName;
    }

    /** Seconds, or null when the provider gave none. */
    public Integer getSessionDuration() {
        return sessionDuration;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    /**
     * The preferred language as a locale; the context's locale when none was given.
     */
    public Locale getLocale() {
        if (preferredLanguage == null) {
            // Without a context, this falls back to Locale.US.
            return context == null ? Locale.US : context.getLocale();
        }
        return LocaleUtilities.parseLocale(preferredLanguage);
    }

    /**
     * Signs the user in as one of the asserted identities (chosen by its Role attribute value):
     * the tenant's external account of the user is found or created and given the role.
     *
     * @param request the web request, or null for the API
     * @throws SAMLResponseValidationException the identity was not asserted
     */
    public UserContext getUserContext(SAMLIdentity identity, LimitedHttpServletRequest request, AccessType accessType) throws Exception {
        // Matching is by Role attribute value alone. The stored, resolved identity is used instead
        // of the caller's object, so the tenant and role come from this response.
        SAMLIdentity asserted = null;
        if (identity != null) {
            for (Map<String, SAMLIdentity> forTenant : identities.values()) {
                if (forTenant.containsKey(identity.getAttributeValue())) {
                    asserted = forTenant.get(identity.getAttributeValue());
                }
            }
        }
        if (asserted == null) {
            // An identity this response did not assert is refused, even if the caller built one
            // with valid IDs.
            throw invalid("error.samlResponse.detail.identityNotAsserted", false);
        }
        // The tenant is looked up again by the ID stored on the asserted identity.
        SystemContext tenantContext = Tenants.getTenantSystemContext(asserted.getTenantID());
        // The locale passed is null when no language was asserted, not the context locale that
        // getLocale would return.
        return Security.authenticateExternal(tenantContext, roleSessionName, asserted.getAdministratorRoleID(),
                preferredLanguage == null ? null : getLocale(), accessType);
    }
}

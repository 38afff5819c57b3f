/*
 * Supports the manager's SAML 2.0 service-provider side. It reads the service provider's settings
 * and private key from the primary tenant, writes its metadata, generates a key pair with a
 * certificate, and reads identity providers' metadata for their entity ID and signing
 * certificates. SAMLResponse calls getServiceProvider, parse, child and children,
 * getIdentityProviderEntityID and getSigningCertificates. The last two both go through
 * getIdentityProviderDescriptor, which parses the metadata afresh each time. Nothing is cached:
 * every call reads settings or parses XML again.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.Pair;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderCertificate;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 helpers: the manager as a service provider (its metadata, its signing key pair, kept in
 * the primary tenant's samlServiceProvider* settings; the key encrypted with the tenant key), and
 * identity providers' metadata (entity ID, signing certificates). XML is parsed without DTDs or
 * external entities.
 */
public final class SAMLUtilities {

    public static final String NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
    public static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    public static final String NS_XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";
    public static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    /** Where identity providers post their responses, after the manager's address. */
    public static final String ASSERTION_CONSUMER_PATH = "/SAML.screen";

    /** How long a generated service provider certificate is valid. */
    public static final int GENERATED_CERTIFICATE_YEARS = 10;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SAMLUtilities() {
    }

    // ------------------------------------------------------------------ service provider

    /**
     * The service provider's settings, from the primary tenant.
     */
    static final class ServiceProvider {
        /**
         * Compared with Audience elements in responses and written as the entityID of the
         * metadata.
         */
        final String entityID;
        final String serviceName;
        final X509Certificate certificate;

        ServiceProvider(String entityID, String serviceName, X509Certificate certificate) {
            this.entityID = entityID;
            this.serviceName = serviceName;
            this.certificate = certificate;
        }
    }

    /**
     * @throws IllegalStateException when the primary tenant has not configured the service provider
     */
    static ServiceProvider getServiceProvider() {
        ILimitedContext t0 = Tenants.t0SystemContext();
        String entityID = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID, t0);
        String serviceName = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderServiceName, t0);
        String certificate = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderCertificate, t0);
        // The entity ID and certificate are required; a missing service name becomes an empty
        // string.
        if (isBlank(entityID) || isBlank(certificate)) {
            throw new IllegalStateException("The SAML service provider is not configured");
        }
        // A stored certificate that is not valid Base64 throws IllegalArgumentException, which
        // SAMLResponse.check maps to not configured, like the IllegalStateException above.
        return new ServiceProvider(entityID.trim(), serviceName == null ? "" : serviceName.trim(),
                KeyUtilities.certFromBytes(Base64.getDecoder().decode(certificate.trim())));
    }

    /**
     * The service provider's private key, or null when none is stored.
     */
    static PrivateKey getServiceProviderPrivateKey() throws Exception {
        ILimitedContext t0 = Tenants.t0SystemContext();
        String stored = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderPrivateKey, t0);
        // Returns null rather than throwing when no key is stored.
        if (isBlank(stored)) {
            return null;
        }
        // The stored value is Base64 text of data encrypted with the primary tenant's key from
        // ManagerGlobals. It is decrypted before being read as an RSA key.
        byte[] encoded = Crypt.decrypt(Base64.getDecoder().decode(stored.trim()), ManagerGlobals.getPrivateKey(t0));
        return KeyUtilities.privateKeyFromBytes(encoded, "RSA");
    }

    /**
     * The address identity providers post their SAML responses to.
     */
    public static String getAssertionConsumerServiceURL() {
        // The manager's URL prefix with ASSERTION_CONSUMER_PATH appended; it is written as the
        // AssertionConsumerService location in the metadata.
        return ManagerGlobals.getUrlPrefix() + ASSERTION_CONSUMER_PATH;
    }

    /**
     * Writes the service provider's metadata (an EntityDescriptor with its signing certificate and
     * its assertion consumer service) as UTF-8.
     *
     * @throws IllegalStateException when the service provider is not configured
     */
    public static void getServiceProviderMetadata(OutputStream output, ILimitedContext context) {
        // Settings are read before anything is written, so a configuration error leaves the output
        // untouched.
        ServiceProvider sp = getServiceProvider();
        String certificate;
        try {
            // Base64 text needs no XML escaping, unlike the entity ID, service name and location
            // below.
            certificate = Base64.getEncoder().encodeToString(sp.certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("The SAML service provider certificate cannot be read", e);
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<md:EntityDescriptor xmlns:md=\"").append(NS_METADATA).append("\" xmlns:ds=\"").append(NS_XMLDSIG)
                .append("\" entityID=\"").append(xmlEscape(sp.entityID)).append("\">\n");
        // Declares that assertions must be signed, which matches SAMLResponse rejecting a response
        // with no signature.
        xml.append("  <md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"")
                .append(NS_PROTOCOL).append("\">\n");
        xml.append("    <md:KeyDescriptor use=\"signing\">\n");
        xml.append("      <ds:KeyInfo><ds:X509Data><ds:X509Certificate>").append(certificate)
                .append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo>\n");
        xml.append("    </md:KeyDescriptor>\n");
        xml.append("    <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>\n");
        xml.append("    <md:AssertionConsumerService Binding=\"").append(BINDING_HTTP_POST).append("\" Location=\"")
                .append(xmlEscape(getAssertionConsumerServiceURL())).append("\" index=\"0\" isDefault=\"true\"/>\n");
        // The attribute list is published only when a service name is set. Role and
        // RoleSessionName are marked required and the other two optional, matching how
        // SAMLResponse rejects or tolerates their absence.
        if (!sp.serviceName.isEmpty()) {
            xml.append("    <md:AttributeConsumingService index=\"0\" isDefault=\"true\">\n");
            xml.append("      <md:ServiceName xml:lang=\"en\">").append(xmlEscape(sp.serviceName)).append("</md:ServiceName>\n");
            for (String attribute : new String[] { SAMLResponse.ATTRIBUTE_ROLE, SAMLResponse.ATTRIBUTE_ROLE_SESSION_NAME }) {
                xml.append("      <md:RequestedAttribute Name=\"").append(attribute).append("\" isRequired=\"true\"/>\n");
            }
            for (String attribute : new String[] { SAMLResponse.ATTRIBUTE_SESSION_DURATION, SAMLResponse.ATTRIBUTE_PREFERRED_LANGUAGE }) {
                xml.append("      <md:RequestedAttribute Name=\"").append(attribute).append("\" isRequired=\"false\"/>\n");
            }
            xml.append("    </md:AttributeConsumingService>\n");
        }
        xml.append("  </md:SPSSODescriptor>\n");
        xml.append("</md:EntityDescriptor>\n");
        try {
            // The writer is flushed but not closed, so the caller's stream stays open; its
            // encoding matches the UTF-8 declaration.
            Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            writer.write(xml.toString());
            writer.flush();
        } catch (IOException e) {
            // An I/O error leaves as an unchecked exception, so the method declares no checked
            // exceptions.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * A new RSA 2048 key pair and a self-signed SHA-256 certificate for it, valid for
     * {@link #GENERATED_CERTIFICATE_YEARS} years, whose subject (and issuer) has the given parts
     * (blank parts are left out).
     */
    public static Pair<X509Certificate, PrivateKey> generateCertificatePrivateKeyPair(ILimitedContext context, String commonName,
            String organization, String organizationalUnit, String email) throws Exception {
        // Only the common name is required, and it is checked before any key is generated.
        if (isBlank(commonName)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "samlServiceProviderWizard.error.missingCommonName"));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();

        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // RDNs are added in the order CN, OU, O, email, and each value is trimmed.
        nameBuilder.addRDN(BCStyle.CN, commonName.trim());
        if (!isBlank(organizationalUnit)) {
            nameBuilder.addRDN(BCStyle.OU, organizationalUnit.trim());
        }
        if (!isBlank(organization)) {
            nameBuilder.addRDN(BCStyle.O, organization.trim());
        }
        if (!isBlank(email)) {
            nameBuilder.addRDN(BCStyle.EmailAddress, email.trim());
        }
        X500Name name = nameBuilder.build();

        long now = System.currentTimeMillis();
        // Backdated by one day, so a peer whose clock runs behind still sees the certificate as
        // valid.
        Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
        // Years are counted as 365 days, so 10 years is 3650 days, a few days short of ten
        // calendar years once leap days fall in between.
        Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(365L * GENERATED_CERTIFICATE_YEARS));
        // BigInteger(64, random) is already non-negative, so abs changes nothing. Adding one gives
        // a serial from 1 to 2^64, never zero.
        BigInteger serial = new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE);
        // Subject and issuer are the same name, and the certificate is signed with its own private
        // key, making it self-signed.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        // The private key is returned as is; encrypting and storing it is up to the caller.
        return new Pair<X509Certificate, PrivateKey>(certificate, keyPair.getPrivate());
    }

    // ------------------------------------------------------------------ identity providers

    /**
     * The signing certificates of the identity provider's metadata, each with its expiry.
     *
     * @throws ValidationException the metadata is not an identity provider's metadata
     */
    public static List<SAMLIdentityProviderCertificate> getCertificatesFromMetadata(SAMLIdentityProvider identityProvider)
            throws ValidationException {
        List<SAMLIdentityProviderCertificate> result = new ArrayList<>();
        // Every certificate is labelled signing, including those from key descriptors that have no
        // use.
        for (X509Certificate certificate : getSigningCertificates(identityProvider.getMetadataXML())) {
            result.add(new SAMLIdentityProviderCertificate("signing", certificate));
        }
        return result;
    }

    /**
     * The entity ID of the identity provider the metadata describes.
     *
     * @throws ValidationException the metadata is not an identity provider's metadata
     */
    public static String getIdentityProviderEntityID(String metadataXML) throws ValidationException {
        Element descriptor = getIdentityProviderDescriptor(metadataXML);
        // The descriptor's parent is the chosen EntityDescriptor, whose entityID
        // getIdentityProviderDescriptor already required to be non-empty.
        return ((Element) descriptor.getParentNode()).getAttribute("entityID");
    }

    /**
     * The X.509 certificates of the identity provider's signing keys (key descriptors with use
     * "signing" or without a use).
     *
     * @throws ValidationException the metadata is not an identity provider's metadata, or a
     *         certificate cannot be read
     */
    public static List<X509Certificate> getSigningCertificates(String metadataXML) throws ValidationException {
        Element descriptor = getIdentityProviderDescriptor(metadataXML);
        List<X509Certificate> certificates = new ArrayList<>();
        for (Element keyDescriptor : children(descriptor, NS_METADATA, "KeyDescriptor")) {
            String use = keyDescriptor.getAttribute("use");
            // Key descriptors with any other use, such as encryption, are skipped; an absent use
            // counts as signing.
            if (!use.isEmpty() && !"signing".equals(use)) {
                continue;
            }
            // getElementsByTagNameNS searches at any depth below the key descriptor, not only its
            // direct children.
            NodeList nodes = keyDescriptor.getElementsByTagNameNS(NS_XMLDSIG, "X509Certificate");
            for (int i = 0; i < nodes.getLength(); i++) {
                // All whitespace is removed because the basic Base64 decoder rejects it, and
                // certificate text in metadata may be wrapped over several lines.
                String text = nodes.item(i).getTextContent().replaceAll("\\s", "");
                try {
                    certificates.add(KeyUtilities.certFromBytes(Base64.getDecoder().decode(text)));
                } catch (RuntimeException e) {
                    // One unreadable certificate fails the whole metadata instead of being
                    // skipped.
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlIdentityProvider.metadataXMLIsInvalid"));
                }
            }
        }
        return certificates;
    }

    private static Element getIdentityProviderDescriptor(String metadataXML) throws ValidationException {
        Document document;
        try {
            // Null metadata becomes empty input, which fails to parse and is reported as invalid
            // metadata.
            document = parse(metadataXML == null ? new byte[0] : metadataXML.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlIdentityProvider.metadataXMLIsInvalid"));
        }
        Element root = document.getDocumentElement();
        Element entity = null;
        if (NS_METADATA.equals(root.getNamespaceURI()) && "EntityDescriptor".equals(root.getLocalName())) {
            entity = root;
        } else if (NS_METADATA.equals(root.getNamespaceURI()) && "EntitiesDescriptor".equals(root.getLocalName())) {
            for (Element candidate : children(root, NS_METADATA, "EntityDescriptor")) {
                if (!children(candidate, NS_METADATA, "IDPSSODescriptor").isEmpty()) {
                    entity = candidate;
                    break;
                }
            }
        }
        // Any other root element, or an entity without an entityID, is rejected.
        if (entity == null || entity.getAttribute("entityID").isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlIdentityProvider.metadataXMLIsInvalid"));
        }
        List<Element> descriptors = children(entity, NS_METADATA, "IDPSSODescriptor");
        if (descriptors.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.samlIdentityProvider.metadataXMLIsInvalid"));
        }
        // Only the first IDPSSODescriptor is read.
        return descriptors.get(0);
    }

    // ------------------------------------------------------------------ XML

    /**
     * Parses namespace-aware, refusing document types (and so external entities).
     */
    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because children and the root checks match on namespace
        // URI and local name, which are null otherwise.
        factory.setNamespaceAware(true);
        // Any DOCTYPE makes parsing fail, which also rules out entity declarations. The next lines
        // switch off external entities and XInclude as a further layer.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        // Each call builds a new factory and builder, so parse can be called from several threads
        // at once.
        return builder.parse(new ByteArrayInputStream(xml));
    }

    /**
     * The element children of parent with the namespace and local name.
     */
    static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> result = new ArrayList<>();
        // Only direct children are scanned, in document order. Text, comments and elements with
        // another namespace or name are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && namespace.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    static Element child(Element parent, String namespace, String localName) {
        List<Element> found = children(parent, namespace, localName);
        // Returns the first match, or null when there is none; later duplicates are ignored.
        return found.isEmpty() ? null : found.get(0);
    }

    static String xmlEscape(String text) {
        // Escapes XML special characters, including both quote characters, so the result fits in
        // text and in attribute values.
        return StringEscapeUtils.escapeXml10(text);
    }

    static boolean isBlank(String value) {
        // Null, empty and whitespace-only values all count as blank.
        return value == null || value.trim().isEmpty();
    }
}

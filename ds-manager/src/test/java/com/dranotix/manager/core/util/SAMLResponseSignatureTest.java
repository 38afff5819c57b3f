package com.dranotix.manager.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML sign-in trusts an assertion only when the identity provider's key signed exactly that
 * element: a changed assertion, another key or a signature over another element is refused.
 */
class SAMLResponseSignatureTest {

    private static final String RESPONSE = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
            + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"r1\">"
            + "<saml:Assertion ID=\"a1\"><saml:Issuer>https://idp.example</saml:Issuer>"
            + "<saml:AttributeStatement><saml:Attribute Name=\"role\"><saml:AttributeValue>admin</saml:AttributeValue>"
            + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";

    private static Pair<X509Certificate, PrivateKey> idp;
    private static Pair<X509Certificate, PrivateKey> other;

    @BeforeAll
    static void keys() throws Exception {
        idp = SAMLUtilities.generateCertificatePrivateKeyPair(null, "idp", "Example", "", "");
        other = SAMLUtilities.generateCertificatePrivateKeyPair(null, "other", "", "", "");
    }

    /** The response with the assertion signed (enveloped) over the reference URI. */
    private static Document signed(String referenceID) throws Exception {
        Document document = SAMLUtilities.parse(RESPONSE.getBytes(StandardCharsets.UTF_8));
        Element response = document.getDocumentElement();
        Element assertion = SAMLUtilities.child(response, SAMLUtilities.NS_ASSERTION, "Assertion");
        response.setIdAttribute("ID", true);
        assertion.setIdAttribute("ID", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + referenceID, factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
        factory.newXMLSignature(signedInfo, null).sign(new DOMSignContext(idp.p2, assertion));
        return document;
    }

    private static Element assertion(Document document) {
        return SAMLUtilities.child(document.getDocumentElement(), SAMLUtilities.NS_ASSERTION, "Assertion");
    }

    private static Element signature(Document document) {
        return SAMLUtilities.child(assertion(document), SAMLUtilities.NS_XMLDSIG, "Signature");
    }

    @Test
    void onlyTheProvidersSignatureOverTheAssertionCounts() throws Exception {
        Document document = signed("a1");
        assertTrue(SAMLResponse.verifySignature(signature(document), assertion(document), Collections.singletonList(idp.p1)));
        assertFalse(SAMLResponse.verifySignature(signature(document), assertion(document), Collections.singletonList(other.p1)));

        // a role changed after signing
        Element value = (Element) assertion(document).getElementsByTagNameNS(SAMLUtilities.NS_ASSERTION, "AttributeValue").item(0);
        value.setTextContent("fullaccess");
        assertFalse(SAMLResponse.verifySignature(signature(document), assertion(document), Collections.singletonList(idp.p1)));
    }

    @Test
    void aSignatureOverAnotherElementIsRefused() throws Exception {
        // the signature inside the assertion covers the response, not the assertion
        Document document = signed("r1");
        assertFalse(SAMLResponse.verifySignature(signature(document), assertion(document), Collections.singletonList(idp.p1)));
    }

    @Test
    void documentTypesAreNotRead() {
        String withEntity = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><r>&x;</r>";
        boolean refused = false;
        try {
            SAMLUtilities.parse(withEntity.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            refused = true;
        }
        assertTrue(refused);
    }

    @Test
    void identitiesNameAProviderAndARoleOfOneTenant() {
        SAMLIdentity identity = new SAMLIdentity();
        identity.setAttributeValue(" urn:tenant:primary:saml-provider:7 , urn:tenant:primary:role:3 ");
        assertEquals("urn:tenant:primary:saml-provider:7", identity.getIdentityProviderURN());
        assertEquals("urn:tenant:primary:role:3", identity.getRoleURN());
        assertEquals("7", SAMLIdentity.parseURN(identity.getIdentityProviderURN(), "saml-provider")[1]);
        assertNull(SAMLIdentity.parseURN(identity.getRoleURN(), "saml-provider"));
        assertNull(SAMLIdentity.parseURN("urn:tenant::role:3", "role"));
        assertNull(SAMLIdentity.parseURN("urn:tenant:x:role:3:4", "role"));
    }
}

/*
 * Serves the certificate contract from the SSL certificate table and only ever looks at rows whose
 * Purpose column is 1. Each public method first copies the request's UserContext attribute into
 * the shared field `context` and passes it to the helpers. Reads go through select, which opens a
 * tenant connection and turns each row into a Certificate through a CertificateDecoder. Duplicates
 * are found by comparing SHA-256 fingerprints with every purpose-1 row. targetCertificate opens a
 * TLS connection to the given host and falls back to a certificate carried in a handshake failure
 * or, in FIPS mode, to an OpenSSL-based fetch. It then returns either the stored row with the same
 * fingerprint or an unsaved description. Certificate, authorization and lookup failures are mapped
 * to 400, 403 and 404 exceptions.
 */
package com.pelsavio.ds.api.base.certificate.impl;

import com.dranotix.commoncore.general.ExceptionAdapter;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.CertificateDeleteCommand;
import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.SSLCertificatePeer;
import com.dranotix.manager.core.db.general.DSMSocketFactory;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.OpenSSLUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.certificate.contract.ICertificateAPI;
import com.pelsavio.ds.api.base.certificate.objects.Certificate;
import com.pelsavio.ds.api.base.certificate.objects.CertificateDetails;
import com.pelsavio.ds.api.base.certificate.objects.Certificates;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import java.security.cert.CertificateEncodingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

public class CertificateAPI extends API<Integer> implements ICertificateAPI {

    /**
     * This field is shared by every call on the instance and is overwritten at the start of each
     * public method, so it holds the context of the request that entered most recently.
     */
    private UserContext context;

    public CertificateAPI() {
        // Passes the SSL certificate table schema to the base class, which is typed on Integer.
        super(SSLCertificate.getSchemaTableStatic());
    }

    @Override
    public Certificates listCertificates(HttpServletRequest request) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Every selected row is returned, so the pulled count and the response count on the next
        // two lines are the same number.
        Certificates responseList = select(context, new Criteria(filterWithPurposeSSL()));
        request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", responseList.size());
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public Certificate addCertificate(HttpServletRequest request, final Certificate requestCertificate) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The body, its PEM and its purpose must all be present. Any one of them missing gives 400
        // before any parsing is done.
        if (requestCertificate == null
                || requestCertificate.getPemCertificate() == null
                || requestCertificate.getPurpose() == null) {
            throw new BadRequestException();
        }

        try {
            final X509Certificate serverCertificate = convertToX509Certificate(requestCertificate.getPemCertificate());
            final CertificateDecoder decoder = getCertificateDecoder(serverCertificate, context);
            // The duplicate check compares only against purpose-1 rows, so the same certificate
            // stored under another purpose is not seen here.
            final Certificate certificate = findExistingCertificate(decoder, new Criteria(filterWithPurposeSSL()), context);
            if (certificate != null) {
                throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.certificates.inUse"));
            }

            // Stores the certificate as trusted with the purpose's numeric value and gets back the
            // new row ID. The row is then read again so the response has the same shape as
            // describe.
            final Integer certificateID = save(serverCertificate, requestCertificate.getPurpose(), context);
            return describeCertificate(request, certificateID);
        } catch (final CertificateException e) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.certificates.invalid"));
        } catch (final AuthorizationException e) {
            throw new ForbiddenException();
        }
    }

    @Override
    public Certificate describeCertificate(HttpServletRequest request, Integer certificateID) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Matches both the ID and purpose 1, so an existing row with a different purpose is
        // reported as not existing.
        final Criteria criteria = new Criteria().where("CertificateID", certificateID).and(filterWithPurposeSSL());
        try {
            final Certificates certificates = select(context, criteria);
            // An empty result set is expected to fail at get(0). The catch turns that failure into
            // 404 with the "notExist" resource.
            return certificates.get(0);
        } catch (final IndexOutOfBoundsException e) {
            throw new NotFoundException(getResourceWithCertificateNotExist());
        }
    }

    @Override
    public void deleteCertificate(HttpServletRequest request, Integer certificateID) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (certificateID == null) {
            throw new BadRequestException();
        }
        try {
            // Checks that the row exists first. A NotFoundException skips both the delete command
            // and the cache clear, and the method returns normally.
            describeCertificate(request, certificateID);
            new CertificateDeleteCommand(certificateID, context).execute();
            // Runs only after the delete command succeeds and calls clearCache for the caller's
            // tenant.
            DSMTrustManager.clearCache(context.getTenantInfo());

        } catch (final AuthorizationException e) {
            throw new ForbiddenException(e);
        } catch (final NotFoundException e) {
            // Already didn't exist
        }
    }

    @Override
    public Certificate targetCertificate(HttpServletRequest request, String targetUrl) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Rejects strings that fail ValidationUtilities before `new URL` is attempted. This
        // returns a 400 with no error resource.
        if (!ValidationUtilities.isValidURL(targetUrl)) {
            throw new BadRequestException();
        }
        try {
            final URL url = new URL(targetUrl);
            if (!url.getProtocol().equals("https")) {
                throw new BadRequestException(getResourceWithCertificateNotFound());
            }
            final String host = url.getHost();
            final int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            final TargetCertificate targetCertificate = retrieveCertificate(host, port, context);
            final boolean trusted = targetCertificate.isTrusted();
            final X509Certificate x509Certificate = targetCertificate.getX509Certificate();
            final CertificateDecoder decoder = getCertificateDecoder(x509Certificate, context);
            // A decoder that produces an empty PEM string is treated as a bad request with no
            // error resource.
            if (decoder.convertToBase64PEMString().equals("")) {
                throw new BadRequestException();
            }
            final Certificate certificate = findExistingCertificate(decoder, new Criteria(filterWithPurposeSSL()), context);
            // If a stored row has the same fingerprint, the reply uses that row's ID, trusted flag
            // and purpose, whatever the handshake found. Otherwise the ID and purpose are null and
            // trusted reflects the handshake.
            return certificate != null ? convert(decoder, certificate.getID(), certificate.isTrusted(), certificate.getPurpose()) : convert(decoder, null, trusted, null);
        } catch (IOException | CertificateException e) {
            log.warn("Unable to retrieve the certificate exception: " + e.getMessage());
            throw new BadRequestException(getResourceWithCertificateNotFound());
        }
    }

    /**
     * Each row is converted with trusted=true and its stored purpose code mapped through
     * Purpose.forValue. The tenant connection is closed by try-with-resources even if conversion
     * throws.
     */
    private Certificates select(final UserContext userContext, final Criteria criteria) throws SQLException, IOException {
        final Certificates responseList = new Certificates();
        try (final TNConnection connection = userContext.beginConnection()) {
            final List<SSLCertificate> certificates = SSLCertificatePeer.doSelect(criteria, connection);
            for (final SSLCertificate sslCertificate : certificates) {
                final CertificateDecoder decoder = getCertificateDecoder(sslCertificate.getCertificate(), userContext);
                final Certificate.Purpose purpose = Certificate.Purpose.forValue(sslCertificate.getPurpose());
                responseList.add(convert(decoder, sslCertificate.getCertificateID(), true, purpose));
            }
        }
        return responseList;
    }

    /**
     * Runs a linear scan over every row matching the criteria and returns the first row whose
     * SHA-256 fingerprint equals the decoder's, or null if none does.
     */
    private Certificate findExistingCertificate(CertificateDecoder decoder, final Criteria criteria, UserContext context) throws SQLException, IOException {
        final Certificates dsmCertificates = select(context, criteria);
        for (final Certificate dsmCertificate : dsmCertificates.list()) {
            if (dsmCertificate.getCertificateDetails().getSha256Fingerprint().equals(decoder.getSHA256Fingerprint())) {
                return dsmCertificate;
            }
        }
        return null;
    }

    // Purpose value 1 marks SSL certificates
    private Where filterWithPurposeSSL() {
        return new Where("Purpose", Integer.valueOf(1));
    }

    /**
     * The decoder gets a resource manager for the user's locale in the core namespace, together
     * with the user context.
     */
    private CertificateDecoder getCertificateDecoder(final X509Certificate x509Certificate, final UserContext userContext) {
        ResourceManager rm = ResourceManager.getInstance(userContext.getLocale(), CoreNamespace.CNS);
        return new CertificateDecoder(x509Certificate, rm, userContext);
    }

    /**
     * Builds the API object from decoded fields. certificateID and purpose are null when the
     * certificate came from a remote server and is not stored.
     */
    private Certificate convert(final CertificateDecoder decoder, final Integer certificateID, final boolean trusted, final Certificate.Purpose purpose) throws IOException {

        final CertificateDetails certificateDetails = new CertificateDetails()
                .withSha1Fingerprint(decoder.getSHA1Fingerprint())
                .withSha256Fingerprint(decoder.getSHA256Fingerprint())
                .withNotAfter(convert(decoder.getNotAfter()))
                .withNotBefore(convert(decoder.getNotBefore()))
                .withSubjectDN(decoder.getSubjectDN())
                .withIssuerDN(decoder.getIssuerDN())
                .withSerialNumber(decoder.getSerialNumberString());
        return new Certificate()
                .withID(certificateID)
                .withTrusted(trusted)
                .withPemCertificate(decoder.convertToBase64PEMString())
                .withCertificateDetails(certificateDetails)
                .withPurpose(purpose);
    }

    /**
     * Pairs a server certificate with whether the TLS handshake accepted it. A handshake that
     * failed but still yielded a certificate produces trusted=false.
     */
    public static class TargetCertificate {

        private boolean trusted;
        private X509Certificate x509Certificate;

        public TargetCertificate(boolean trusted, X509Certificate x509Certificate) {
            this.trusted = trusted;
            this.x509Certificate = x509Certificate;
        }

        public boolean isTrusted() {
            return trusted;
        }

        public X509Certificate getX509Certificate() {
            return x509Certificate;
        }
    }

    /**
     * Returns the leaf certificate and trusted=true when the handshake succeeds. Otherwise it
     * tries to recover the certificate from the failure, and it reports any unrecoverable case as
     * CertificateException.
     */
    public TargetCertificate retrieveCertificate(final String host, final int port, final UserContext context) throws CertificateException, IOException {
        final DSMSocketFactory dsmSocketFactory = new DSMSocketFactory(context);
        try (final SSLSocket socket = (SSLSocket) dsmSocketFactory.createSocket(host, port);) {
            socket.startHandshake();
            // Index 0 is the peer's own certificate. An empty chain throws
            // IndexOutOfBoundsException, which the last catch wraps as CertificateException.
            final byte[] cert = socket.getSession().getPeerCertificates()[0].getEncoded();
            return new TargetCertificate(true, KeyUtilities.certFromBytes(cert));
        } catch (final SSLHandshakeException e) {
            if (e.getCause() instanceof CertificateException) {
                String certificateString = e.getCause().getMessage();
                // A cause message that starts with the "CERTIFICATE=" prefix carries the
                // certificate as Base64 after the prefix. It is decoded to bytes and parsed, and
                // the result is marked untrusted.
                if (certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
                    certificateString = certificateString.substring("CERTIFICATE=".length());
                    final X509Certificate x509Certificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                    return new TargetCertificate(false, x509Certificate);
                } else if (ManagerGlobals.isFIPSMode()) {
                    final X509Certificate x509Certificate = OpenSSLUtilities.getX509Certificate(host, port, false, context);
                    return new TargetCertificate(false, x509Certificate);
                } else {
                    // No certificate could be recovered. targetCertificate turns this into 400
                    // "notFound".
                    throw new CertificateException("Certificate not found");
                }
            } else {
                // Handshake failures with any other cause are rethrown unchanged. Sibling catch
                // clauses do not see exceptions thrown from a catch block, so this one is not
                // wrapped by the catch below.
                throw e;
            }
        } catch (final IndexOutOfBoundsException | CertificateEncodingException | SSLException e) {
            throw new CertificateException(e);
        }
    }

    private Integer save(X509Certificate serverCertificate, Certificate.Purpose purpose, UserContext context) throws Exception {
        // The true argument means every added certificate is stored as trusted.
        return DSMTrustManager.addCertificateHelper(serverCertificate, true, purpose.getValue(), context);
    }

    /**
     * certFromPEM may either return null or throw ExceptionAdapter. Both become
     * CertificateException, which addCertificate maps to 400 "invalid".
     */
    public X509Certificate convertToX509Certificate(String pem) throws CertificateException {
        try {
            final X509Certificate certificate = KeyUtilities.certFromPEM(pem);
            if (certificate == null) {
                throw new CertificateException();
            }
            return certificate;
        } catch (final ExceptionAdapter e) {
            throw new CertificateException(e);
        }
    }

    /**
     * Used for failures on the remote URL path, where the reply is 400.
     */
    public Resource getResourceWithCertificateNotFound() {
        return new Resource(APIPlugin.NAMESPACE, "error.certificates.notFound");
    }

    /**
     * Used when an ID lookup finds no purpose-1 row, where the reply is 404.
     */
    public Resource getResourceWithCertificateNotExist() {
        return new Resource(APIPlugin.NAMESPACE, "error.certificates.notExist");
    }
}

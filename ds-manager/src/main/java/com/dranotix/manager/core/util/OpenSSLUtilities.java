package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the certificate a TLS server presents with the openssl command (which, unlike the
 * Java runtime in FIPS mode, does not need the server's chain to be trusted first), so that an
 * administrator can look at it and accept it.
 */
public class OpenSSLUtilities
{
    private static final Log log = LogFactory.getLog(OpenSSLUtilities.class);

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    /** Seconds the openssl command may take. */
    static final int TIMEOUT_SECONDS = 30;

    /**
     * The server's own certificate (the first of the chain it presents).
     *
     * @param startTLS ask for the certificate after a STARTTLS of SMTP, for servers that start
     *        in plain text
     * @return the certificate, or null when openssl could not be run or did not finish, or the
     *         server presented none that could be read
     */
    public static X509Certificate getX509Certificate(String host, int port, boolean startTLS, ILimitedContext context)
    {
        try
        {
            return parseFirstCertificate(runOpenSSL(host, port, startTLS), host + ":" + port);
        }
        catch (IOException | CertificateException e)
        {
            log.warn("Unable to fetch the certificate of " + host + ":" + port + " with openssl", e);
            return null;
        }
    }

    /** What "openssl s_client" prints for the server. */
    static String runOpenSSL(String host, int port, boolean startTLS) throws IOException
    {
        ProcessBuilder builder = startTLS
            ? new ProcessBuilder("openssl", "s_client", "-connect", host + ":" + port, "-servername", host, "-starttls", "smtp")
            : new ProcessBuilder("openssl", "s_client", "-connect", host + ":" + port, "-servername", host);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream())
        {
            Thread reader = new Thread(() ->
            {
                byte[] buffer = new byte[4096];
                int n;
                try
                {
                    while ((n = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, n);
                    }
                }
                catch (IOException e)
                {
                    log.debug("Stopped reading the openssl output for " + host + ":" + port, e);
                }
            }, "openssl-output");
            reader.setDaemon(true);
            reader.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS))
            {
                process.destroyForcibly();
                throw new IOException("openssl did not finish for " + host + ":" + port);
            }
            reader.join();
        }
        catch (InterruptedException e)
        {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while fetching the certificate of " + host + ":" + port, e);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** The first PEM certificate of the text. */
    static X509Certificate parseFirstCertificate(String text, String server) throws CertificateException
    {
        int begin = text.indexOf(BEGIN);
        int end = begin < 0 ? -1 : text.indexOf(END, begin);
        if (begin < 0 || end < 0)
        {
            log.debug("No certificate in the openssl output for " + server + ": " + text);
            throw new CertificateException("The server " + server + " presented no certificate");
        }
        String pem = text.substring(begin, end + END.length());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}

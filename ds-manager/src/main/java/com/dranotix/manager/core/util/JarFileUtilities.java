package com.dranotix.manager.core.util;

import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.general.exceptions.FileNotSignedValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampExpiredValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampMissingValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Checks the signature of a signed package (a jar or zip signed with jarsigner): every file in
 * it must be signed by the same signer and unchanged since; the signature should carry a time
 * stamp whose authority's certificate was valid when it stamped.
 */
public class JarFileUtilities
{
    /** The signature carries a valid time stamp. */
    public static final int TIMESTAMP_OK = 0;
    /** The signature carries no time stamp. */
    public static final int TIMESTAMP_MISSING = 1;
    /** The time stamp's authority certificate had expired when it stamped. */
    public static final int TIMESTAMP_EXPIRED = 2;

    /** What a check found: the signer, and the problem found last (null when none). */
    public static class JarFileResult
    {
        private String signingName;
        private X509Certificate signingCertificate;
        private Date signingDate;
        private Exception lastException;

        public String getSigningName()
        {
            return signingName;
        }

        public X509Certificate getSigningCertificate()
        {
            return signingCertificate;
        }

        /** The time stamp's time, or null without a time stamp. */
        public Date getSigningDate()
        {
            return signingDate;
        }

        public Exception getLastException()
        {
            return lastException;
        }
    }

    /**
     * Checks the package and throws what is wrong with it (FileNotSignedValidationException,
     * AgentInstallerModifiedValidationException, TimestampMissingValidationException,
     * TimestampExpiredValidationException).
     *
     * @param checkTrust also require the signer's certificate chain to lead to a certificate
     *        authority that the Java runtime trusts
     */
    public static JarFileResult verifySignature(File file, boolean checkTrust) throws Exception
    {
        return verifySignature(file, true, checkTrust);
    }

    /** As verifySignature(File, boolean) for a package held in memory; the name is for messages. */
    public static JarFileResult verifySignature(byte[] file, String name, boolean checkTrust) throws Exception
    {
        File temp = File.createTempFile("signed", ".jar");
        try
        {
            try (FileOutputStream out = new FileOutputStream(temp))
            {
                out.write(file);
            }
            return verify(temp, name, true, checkTrust);
        }
        finally
        {
            temp.delete();
        }
    }

    /**
     * Checks the package.
     *
     * @param throwExceptions throw the problem found; otherwise it is returned as the result's
     *        last exception (other errors, such as a file that cannot be read, are thrown anyway)
     */
    public static JarFileResult verifySignature(File file, boolean throwExceptions, boolean checkTrust) throws Exception
    {
        return verify(file, file.getName(), throwExceptions, checkTrust);
    }

    private static JarFileResult verify(File file, String name, boolean throwExceptions, boolean checkTrust) throws Exception
    {
        JarFileResult result = new JarFileResult();
        try
        {
            CodeSigner signer = readSigner(file, name);
            Certificate[] chain = signer.getSignerCertPath().getCertificates().toArray(new Certificate[0]);
            result.signingCertificate = (X509Certificate) chain[0];
            result.signingName = commonName(result.signingCertificate);
            if (signer.getTimestamp() != null)
            {
                result.signingDate = signer.getTimestamp().getTimestamp();
            }
            if (checkTrust)
            {
                checkTrust(signer.getSignerCertPath(), result.signingDate, name);
            }
            if (signer.getTimestamp() == null)
            {
                throw new TimestampMissingValidationException(name);
            }
            X509Certificate authority = (X509Certificate) signer.getTimestamp().getSignerCertPath().getCertificates().get(0);
            if (result.signingDate.after(authority.getNotAfter()) || result.signingDate.before(authority.getNotBefore()))
            {
                throw new TimestampExpiredValidationException(name);
            }
        }
        catch (FileNotSignedValidationException | AgentInstallerModifiedValidationException | TimestampMissingValidationException
                | TimestampExpiredValidationException e)
        {
            if (throwExceptions)
            {
                throw e;
            }
            result.lastException = e;
        }
        return result;
    }

    /**
     * Reads every entry, which makes the runtime check each one against the signature; returns
     * the one signer they all share.
     */
    static CodeSigner readSigner(File file, String name) throws IOException, FileNotSignedValidationException,
        AgentInstallerModifiedValidationException
    {
        CodeSigner signer = null;
        boolean any = false;
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(file, true))
        {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry))
                {
                    while (in.read(buffer) != -1)
                    {
                        // Reading to the end makes the runtime verify the entry's digest.
                    }
                }
                catch (SecurityException e)
                {
                    throw new AgentInstallerModifiedValidationException(name);
                }
                if (entry.isDirectory() || isSignatureFile(entry.getName()))
                {
                    continue;
                }
                any = true;
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0)
                {
                    throw new FileNotSignedValidationException(name);
                }
                if (signer == null)
                {
                    signer = signers[0];
                }
                else if (!contains(signers, signer))
                {
                    throw new FileNotSignedValidationException(name);
                }
            }
        }
        catch (SecurityException e)
        {
            throw new AgentInstallerModifiedValidationException(name);
        }
        if (!any || signer == null)
        {
            throw new FileNotSignedValidationException(name);
        }
        return signer;
    }

    private static boolean contains(CodeSigner[] signers, CodeSigner signer)
    {
        for (CodeSigner s : signers)
        {
            if (s.getSignerCertPath().equals(signer.getSignerCertPath()))
            {
                return true;
            }
        }
        return false;
    }

    static boolean isSignatureFile(String entryName)
    {
        String upper = entryName.toUpperCase(java.util.Locale.ENGLISH);
        if (!upper.startsWith("META-INF/"))
        {
            return false;
        }
        return upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA")
                || upper.endsWith(".EC") || upper.startsWith("META-INF/SIG-");
    }

    /** The signer's chain must lead to a trusted authority, at the time stamp's time when there is one. */
    private static void checkTrust(CertPath path, Date at, String name) throws FileNotSignedValidationException
    {
        try
        {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            try (InputStream in = new java.io.FileInputStream(cacerts))
            {
                trusted.load(in, null);
            }
            PKIXParameters parameters = new PKIXParameters(trusted);
            parameters.setRevocationEnabled(false);
            if (at != null)
            {
                parameters.setDate(at);
            }
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
        }
        catch (Exception e)
        {
            throw new FileNotSignedValidationException(name);
        }
    }

    /** The certificate's common name, else its whole subject. */
    static String commonName(X509Certificate certificate)
    {
        String subject = certificate.getSubjectX500Principal().getName();
        try
        {
            for (Rdn rdn : new LdapName(subject).getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    return String.valueOf(rdn.getValue());
                }
            }
        }
        catch (Exception e)
        {
            // The subject as it is.
        }
        return subject;
    }
}

package com.pelsavio.ds.certs;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.pelsavio.ds.comms.X509Credential;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate authority util.
 */
public final class CertificateAuthorityUtil {

    /**
     * Determines whether the given certificate is currently in its update period
     * based on the expiry of that certificate, the configuration value defining
     * the number of months before expiry, and the given clock to use
     *
     * @param cert - the certificate to determine if it is within its update period
     * @param monthsBeforeExpiry - the number of months before expiry in which this
     * certificate is considered to be within its update period
     * @param clock - the Clock instance to use to determine the current time
     *
     * @return true if the certificate is considered within its update period,
     * false otherwise
     */
    public static boolean isCertInUpdate(X509Certificate cert, int monthsBeforeExpiry, Clock clock) {
        // Both arguments are required; a null cert or clock fails with IllegalArgumentException
        // before anything is logged.
        Preconditions.checkArgument(cert != null);
        Preconditions.checkArgument(clock != null);

        // A non-positive number of months before expiry is a misconfiguration, so the check is skipped
        if (monthsBeforeExpiry <= 0) {
            logger.warn("Skipping cert update check, months before expiry must be > 0; expiryDelta={}", monthsBeforeExpiry);
            return false;
        }

        Instant expiry = cert.getNotAfter().toInstant();
        OffsetDateTime now = clock.instant().atOffset(ZoneOffset.UTC);
        // Calendar months are subtracted in UTC, so the window follows month lengths. An expiry on
        // the 31st minus one month lands on the last day of the shorter month.
        OffsetDateTime nearExpiry = expiry.atOffset(ZoneOffset.UTC).minus(monthsBeforeExpiry, ChronoUnit.MONTHS);

        // The comparison is strict: the instant equal to nearExpiry is not in the update period.
        // An already expired cert still returns true.
        boolean isInUpdate = now.isAfter(nearExpiry);

        if (isInUpdate) {
            logger.trace("Cert in update period; certSubjectDN={}, now={}, nearExpiry={}", cert.getSubjectDN(), now, nearExpiry);
        } else {
            logger.trace("Cert not in update period; certSubjectDN={}, now={}, nearExpiry={}", cert.getSubjectDN(), now, nearExpiry);
        }

        return isInUpdate;
    }

    /**
     * Returns a guava Ticker instance given a java.time.Clock instance. Useful for the Guava Cache constructor which takes a Ticker
     * rather than a Clock.
     *
     * @param clock - the Clock instance use to return time
     * @return a guava Ticker instance that uses the given clock to return time
     */
    public static Ticker toTicker(final Clock clock) {
        Preconditions.checkArgument(clock != null);

        return new Ticker() {
            public long read() {
                Instant inst = clock.instant();
                // Gives epoch nanoseconds. Guava uses only differences between readings, so the
                // epoch base is harmless. A clock that steps backwards makes cache entries look
                // younger.
                return TimeUnit.SECONDS.toNanos(inst.getEpochSecond()) + inst.getNano();
            }
        };
    }

    /**
     * Check validity for credential.
     *
     * @param cred
     *            X509Credential
     * @return true if certificate is valid
     */
    public static boolean checkValidity(X509Credential cred) {
        // This checks against the system time, not an injected Clock. A null cred or certificate
        // throws NullPointerException.
        try {
            cred.getCertificate().checkValidity();
            logger.trace("Certificate is valid; serialNumber={}, notBefore={}, notAfter={}",
                    cred.getCertificate().getSerialNumber(),
                    cred.getCertificate().getNotBefore(),
                    cred.getCertificate().getNotAfter());
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            logger.trace("Certificate is not valid; reason={}, serialNumber={}, notBefore={}, notAfter={}",
                    e.getMessage(),
                    cred.getCertificate().getSerialNumber(),
                    cred.getCertificate().getNotBefore(),
                    cred.getCertificate().getNotAfter());
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(CertificateAuthorityUtil.class);
}

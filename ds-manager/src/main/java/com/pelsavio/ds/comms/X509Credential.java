/*
 * Pairs a private key with its X.509 certificate, both required to be non-null, and bases equality
 * on the certificate's serial number. Two comparators, exposed as shared constants, sort
 * credentials by validity start or by expiry, with the most recent first.
 */
package com.pelsavio.ds.comms;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Date;

public final class X509Credential {
    /**
     * The comparators hold no state, so one shared instance per ordering serves all callers.
     */
    public static final NotBeforeComparator ORDER_BY_NOT_BEFORE = new NotBeforeComparator();
    public static final NotAfterComparator ORDER_BY_NOT_AFTER = new NotAfterComparator();
    private final PrivateKey privateKey;
    private final X509Certificate cert;

    public X509Credential(PrivateKey privateKey, X509Certificate cert) {
        Preconditions.checkArgument(privateKey != null, "private key cannot be null");
        Preconditions.checkArgument(cert != null, "certificate cannot be null");
        this.privateKey = privateKey;
        this.cert = cert;
    }

    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public X509Certificate getCertificate() {
        return this.cert;
    }

    /**
     * Only serial numbers are compared, so two credentials with the same serial but different keys
     * or issuers are equal; an argument that is not an X509Credential returns false.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (!(o instanceof X509Credential)) {
            return false;
        } else {
            X509Credential other = (X509Credential) o;
            return this.getCertificate().getSerialNumber().equals(other.getCertificate().getSerialNumber());
        }
    }

    /**
     * Matches equals, so hash sets treat credentials that share a serial number as one entry.
     */
    public int hashCode() {
        return this.getCertificate().getSerialNumber().hashCode();
    }

    // Orders by notAfter descending (latest expiry first); nulls sort first.
    private static final class NotAfterComparator implements Comparator<X509Credential>, Serializable {
        private static final long serialVersionUID = 2667875408816542761L;

        private NotAfterComparator() {
        }

        public int compare(X509Credential o1, X509Credential o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                Date o1NotAfter = o1.getCertificate().getNotAfter();
                Date o2NotAfter = o2.getCertificate().getNotAfter();
                // The arguments are reversed to get descending order: if o1 expires later than o2,
                // o2NotAfter.compareTo(o1NotAfter) is negative and o1 sorts ahead.
                return o2NotAfter.compareTo(o1NotAfter);
            }
        }
    }

    // Orders by notBefore descending (newest first); nulls sort first.
    private static final class NotBeforeComparator implements Comparator<X509Credential>, Serializable {
        private static final long serialVersionUID = 4657291869716822457L;

        private NotBeforeComparator() {
        }

        public int compare(X509Credential o1, X509Credential o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            } else {
                Date o1NotBefore = o1.getCertificate().getNotBefore();
                Date o2NotBefore = o2.getCertificate().getNotBefore();
                // Uses the same reversal as the expiry comparator, so a certificate whose validity
                // starts later sorts earlier.
                return o2NotBefore.compareTo(o1NotBefore);
            }
        }
    }
}

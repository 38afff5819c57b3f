/*
 * Reports that a registry scanner was created or deleted, identifying the scanner by its ID and by
 * a SHA-256 hash of the tenant GUID joined to the scanner URI rather than by the URI itself. The
 * Builder holds the scanner, the action and the inherited tenant GUID. The constructor computes
 * the hash, and build() then requires the ID, the hash and the action.
 */
package com.pelsavio.ds.containercontrol.telemetryevent;

import com.nimbusds.jose.util.StandardCharset;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.dstelemetry.exception.ValidationException;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;

import java.security.MessageDigest;

public class ContainerControlRegistryScannerTelemetryEvent extends TelemetryEvent {
    public static final String EVENT_NAME="ContainerControlRegistryScannerMetricEvent";

    /**
     * Only these two values exist; validate() rejects a null action.
     */
    public enum Action {CREATED, DELETED}

    private Integer scannerID;
    /**
     * Lowercase hex of a 32-byte SHA-256 digest, so always 64 characters once set.
     */
    private String scannerURLHash;
    private Action action;

    protected ContainerControlRegistryScannerTelemetryEvent(Builder builder) throws ValidationException {
        super(builder);

        try {
            // A null scanner throws NullPointerException here, and the catch below wraps it as
            // ValidationException.
            this.scannerID = builder.scanner.getRegistryScannerID();
            // A null tenant GUID is replaced by an empty prefix, so the hash then covers only the
            // URI. By Java string concatenation, a null URI is appended as the text "null".
            String hashInput = (builder.getTenantGuid()!=null?builder.getTenantGuid():"") + builder.scanner.getScannerUri();

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The bytes are encoded as UTF-8 so the same tenant and URI always give the same hash.
            digest.update(hashInput.getBytes(StandardCharset.UTF_8));
            this.scannerURLHash = bytesToHex(digest.digest());
            this.action = builder.action;
        } catch (Exception e) {
            // Any failure, including a missing SHA-256 algorithm, surfaces as the checked
            // ValidationException.
            throw new ValidationException(e);
        }
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which keeps
     * leading zeros. Byte 0x0a gives 10+256=266, which is "10a" and becomes "0a". Byte -1 gives
     * 255+256=511, which is "1ff" and becomes "ff".
     */
    private static String bytesToHex(byte[] hashBytes) {
        StringBuilder result = new StringBuilder();
        for (byte hashByte : hashBytes) {
            String hex = Integer.toString((hashByte & 0xff) + 0x100, 16).substring(1);
            result.append(hex);
        }
        return result.toString();
    }

    public static class Builder extends TelemetryEvent.Builder<Builder> {

        protected RegistryScanner scanner;
        protected Action action;

        public Builder withRegistryScanner(RegistryScanner scanner) {
            this.scanner = scanner;
            return this;
        }

        public Builder withAction(Action action) {
            this.action = action;
            return this;
        }

        /**
         * Exposes the tenantGuid field inherited from the base builder so the event constructor
         * can read it for the hash.
         */
        public String getTenantGuid(){
            return this.tenantGuid;
        }

        @Override
        public ContainerControlRegistryScannerTelemetryEvent build() throws ValidationException {
            // Name and category are fixed before the base build, replacing any caller values.
            this.withName(EVENT_NAME);
            this.withCategory("CCTRL");
            super.build();
            ContainerControlRegistryScannerTelemetryEvent event = new ContainerControlRegistryScannerTelemetryEvent(this);
            event.validate();
            return event;
        }

        @Override
        public Builder getThis() {
            return this;
        }
    }

    public Integer getScannerID() {
        return scannerID;
    }

    public String getScannerURLHash() {
        return scannerURLHash;
    }

    public Action getAction() {
        return action;
    }

    /**
     * The hash is checked first, then the scanner ID, then the action, and the first null one is
     * reported.
     */
    public void validate() throws ValidationException {
        if (this.scannerURLHash == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid scannerURLHash");
        }
        if (this.scannerID == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid scannerID");
        }
        if (this.action == null) {
            throw new ValidationException(this.getClass().getSimpleName() + " must have valid action");
        }
    }
}

package com.dranotix.commoncore.util;

import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The stored form of a security update: its content with a header (such as "v2;20", the wrapping
 * and the manager version that wrapped it), encrypted with the manager's key for data at rest
 * (see SelectiveEncryptionProperties). The bytes are "VSU&lt;version&gt;:" followed by the
 * encrypted text.
 */
public class SecurityUpdateUtilities {

    private static final String MAGIC = "VSU";

    public static class SecurityUpdateWrapper {
        private final byte[] data;
        private final String header;

        public SecurityUpdateWrapper(byte[] data, String header) {
            this.data = data;
            this.header = header == null ? "" : header;
        }

        public byte[] getData() {
            return data;
        }

        public String getHeader() {
            return header;
        }
    }

    private SecurityUpdateUtilities() {
    }

    public static byte[] encrypt(SecurityUpdateWrapper wrapper, int version) {
        String plain = wrapper.getHeader().replace('\n', ' ') + "\n" + Base64.getEncoder().encodeToString(wrapper.getData());
        String encrypted = new SelectiveEncryptionProperties().encryptValueIfRequired(plain);
        return (MAGIC + version + ":" + encrypted).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @throws IllegalArgumentException when the bytes are not a stored security update
     */
    public static SecurityUpdateWrapper decrypt(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        int colon = text.indexOf(':');
        if (!text.startsWith(MAGIC) || colon < 0) {
            throw new IllegalArgumentException("Not a stored security update");
        }
        String plain = new SelectiveEncryptionProperties().decryptValueIfRequired(text.substring(colon + 1));
        int newline = plain == null ? -1 : plain.indexOf('\n');
        if (newline < 0) {
            throw new IllegalArgumentException("The security update cannot be decrypted");
        }
        return new SecurityUpdateWrapper(Base64.getDecoder().decode(plain.substring(newline + 1).trim()), plain.substring(0, newline));
    }
}

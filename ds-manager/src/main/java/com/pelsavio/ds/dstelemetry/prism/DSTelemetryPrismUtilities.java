/*
 * Encrypts a JSON string with an RSA public key given as Base64 text and wraps the Base64 of the
 * ciphertext in a TokenRequest.
 */
package com.pelsavio.ds.dstelemetry.prism;

import com.pelsavio.ds.prism.model.TokenRequest;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSTelemetryPrismUtilities {
    protected static final Log log = LogFactory.getLog(DSTelemetryPrismUtilities.class);

    private DSTelemetryPrismUtilities() {

    }

    /**
     * The key text must be Base64 of an X.509 DER public key; with OAEP and SHA-1 a 2048-bit key
     * takes at most 256 - 2*20 - 2 = 214 bytes of input, and longer JSON makes doFinal throw.
     */
    protected static TokenRequest encrypt(String json, String publicKeyString)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {

        TokenRequest tokenRequest = new TokenRequest();

        // The basic decoder rejects line breaks and other non-Base64 characters with an unchecked
        // IllegalArgumentException, which is not among the declared exceptions.
        byte[] pubKeyBytes = Base64.getDecoder().decode(publicKeyString);
        X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(pubKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpecX509);

        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes() uses the JVM default charset, so the bytes of any non-ASCII JSON depend on
        // that setting.
        byte[] cipherText = cipher.doFinal(json.getBytes());
        String encodedString = Base64.getEncoder().encodeToString(cipherText);
        tokenRequest.setTokenRequest(encodedString);
        return tokenRequest;
    }

}

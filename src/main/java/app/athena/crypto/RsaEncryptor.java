/*
 * Encrypts UTF-8 strings with an RSA public key given as Base64 of its X.509 encoding. The PKCS#1
 * cipher is built on the first encrypt and reused after that.
 */
package app.athena.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import app.athena.cipher.BaseCipher;

public class RsaEncryptor extends BaseCipher {
    private Cipher cipher;
    private final byte[] publicKeyBytes;

    public RsaEncryptor(String publicKeyBase64) {
        publicKeyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP);
    }

    public byte[] encrypt(String token) throws Exception {
        byte[] plainText = token.getBytes(StandardCharsets.UTF_8);
        // Key parsing is deferred to this point, so a malformed key throws on each encrypt call
        // rather than in the constructor, and cipher stays null until parsing succeeds.
        if (cipher == null) {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = factory.generatePublic(spec);
            Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            instance.init(Cipher.ENCRYPT_MODE, publicKey);
            cipher = instance;
        }
        return cipher.doFinal(plainText);
    }

}

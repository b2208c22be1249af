/*
 * Encrypts and decrypts byte arrays with the key store's "crypto" RSA pair, which the constructor
 * asks KeyPairManager to create. Each call reloads the needed key by alias and throws if it is
 * absent. Otherwise it builds one PKCS#1 cipher per direction on first use and reuses it
 * afterwards.
 */
package app.athena.crypto;

import android.content.Context;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import app.athena.cipher.BaseCipher;

public class KeyStoreRsa extends BaseCipher {
    private Cipher publicCipher, privateCipher;

    /**
     * The result is ignored, so a failed generation shows up only when encrypt or decrypt finds no
     * key.
     */
    public KeyStoreRsa(Context context) {
        KeyPairManager.getInstance().ensureKeyPair(context);
    }

    private static PrivateKey loadPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (PrivateKey) keyStore.getKey("crypto", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static PublicKey loadPublicKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.getCertificate("crypto").getPublicKey();
        } catch (Exception e) {
            return null;
        }
    }


    public byte[] encrypt(byte[] bytes) throws Exception {
        if (loadPublicKey() != null) {
            if (publicCipher == null) {
                Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                instance.init(Cipher.ENCRYPT_MODE, loadPublicKey());
                publicCipher = instance;
            }
            // doFinal leaves the cipher initialised for the next call. Input longer than the key
            // size in bytes minus 11 is rejected.
            return publicCipher.doFinal(bytes);
        }
        throw new Exception("key not created, please try later");
    }

    public byte[] decrypt(byte[] encrypted) throws Exception {
        if (loadPrivateKey() != null) {
            if (privateCipher == null) {
                Cipher instance = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                instance.init(Cipher.DECRYPT_MODE, loadPrivateKey());
                privateCipher = instance;
            }
            return privateCipher.doFinal(encrypted);
        }
        throw new Exception("key not created, please try later");
    }
}

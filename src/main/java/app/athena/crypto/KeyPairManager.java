/*
 * Makes sure an RSA key pair exists under the alias "crypto" in the Android key store, and creates
 * it when it is missing. A lazily built singleton is the entry point. ensureKeyPair first looks up
 * the private key and its certificate's public key. Only when either is missing does it generate a
 * new pair valid for 100 years, picking the older or the newer generator spec by API level.
 * Callers later fetch the keys from the store by this alias, not from the generated pair.
 */
package app.athena.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class KeyPairManager {
    private static KeyPairManager instance;

    private KeyPairManager() {
    }

    /**
     * synchronized makes the null check and the creation one atomic step, so concurrent first
     * calls share a single instance.
     */
    public static synchronized KeyPairManager getInstance() {
        if (instance == null) {
            instance = new KeyPairManager();
        }
        return instance;
    }


    @SuppressWarnings("deprecation")
    public boolean ensureKeyPair(Context context) {
        boolean ready = false;
        try {
            PrivateKey privateKey = null;
            PublicKey publicKey = null;
            // load(null) must run before any lookup on the Android key store. A missing
            // certificate makes getCertificate return null and the getPublicKey call throw; the
            // catch then leaves ready false, which leads to generation.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            privateKey = (PrivateKey) keyStore.getKey("crypto", null);
            if (privateKey != null) {
                publicKey = keyStore.getCertificate("crypto").getPublicKey();
            }
            if (privateKey != null && publicKey != null) ready = true;
        } catch (Exception ignore) {
        }
        if (ready) return true;
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Below API 23 only the deprecated KeyPairGeneratorSpec exists. From API 23 the
            // purposes and the PKCS#1 padding must be declared here, or a Cipher using that
            // padding cannot use the key.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("crypto")
                        .setSubject(new X500Principal("CN=crypto"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
            } else {
                KeyGenParameterSpec mySpec = new KeyGenParameterSpec.Builder("crypto", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setCertificateSubject(new X500Principal("CN=crypto"))
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .build();
                kpg.initialize(mySpec);
            }
            // The returned pair is dropped because the generator writes it into the key store
            // under the alias, where the next lookup finds it.
            kpg.generateKeyPair();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}

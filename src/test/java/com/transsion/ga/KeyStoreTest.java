/*
 * After a normal start, checks that KeyStoreRsa round-trips bytes through an AndroidKeyStore entry
 * under the alias crypto. It also checks that PreferenceStore returns the local encrypt key as
 * uppercase hex of AthenaSettings.encryptKey. Reading the same athena_ea entry straight from the
 * athena_store shared preferences must give a different string, so what is stored is not the plain
 * hex.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.athena.crypto.KeyStoreRsa;
import app.athena.store.prefs.PreferenceStore;

import com.transsion.athena.data.AthenaSettings;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
    @Test
    public void keyStoreRsaAndThePreferenceStoreKeepTheLocalKey() throws Exception {
        Harness.start();
        Context context = RuntimeEnvironment.getApplication();
        KeyStoreRsa rsa = new KeyStoreRsa(context);
        assertEquals("secret", new String(rsa.decrypt(rsa.encrypt("secret".getBytes()))));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A null parameter loads the AndroidKeyStore as-is, so containsAlias sees the entry
        // KeyStoreRsa created.
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("crypto"));

        String key = PreferenceStore.getInstance(context).getString("athena_ea");
        StringBuilder hex = new StringBuilder();
        for (byte b : AthenaSettings.encryptKey) {
            // %02X gives two uppercase hex digits per byte and treats negative bytes as unsigned:
            // byte -1 becomes "FF" and byte 10 becomes "0A".
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), key);
        String raw = context.getSharedPreferences("athena_store", Context.MODE_PRIVATE).getString("athena_ea", "");
        assertNotEquals(key, raw);
    }
}

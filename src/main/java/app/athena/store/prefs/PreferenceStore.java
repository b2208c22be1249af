/*
 * Stores string preferences in the file athena_store. Each value is encrypted with KeyStoreRsa and
 * saved as unwrapped Base64, and reads reverse those steps. One process-wide instance is created
 * lazily, so later calls ignore the context they pass. Failures on either path are logged and
 * swallowed.
 */
package app.athena.store.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import app.athena.crypto.KeyStoreRsa;
import app.athena.util.AthenaUtil;

/**
 * SharedPreferences whose values are kept encrypted with the key store's RSA pair, in Base64.
 */
public class PreferenceStore {
    private static PreferenceStore instance;
    private final SharedPreferences preferences;
    private final KeyStoreRsa cipher;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("athena_store", Context.MODE_PRIVATE);
        cipher = new KeyStoreRsa(context);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an activity passed here
            // is not held by the singleton.
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * "" when the key is absent or its value can't be decrypted.
     */
    public String getString(String key) {
        String stored = preferences.getString(key, "");
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        try {
            return new String(cipher.decrypt(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
            return "";
        }
    }

    public void putString(String key, String value) {
        try {
            // A null value throws here and is caught below, so nothing is written and the old
            // value stays.
            byte[] encrypted = cipher.encrypt(value.getBytes(StandardCharsets.UTF_8));
            preferences.edit().putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            AthenaUtil.logger.e(Log.getStackTraceString(e));
        }
    }
}

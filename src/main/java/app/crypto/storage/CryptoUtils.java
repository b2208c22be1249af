/*
 * Static helpers that read a long system property by reflection with a fallback, and convert AES
 * key bytes to and from hex text.
 */
package app.crypto.storage;

import android.content.Context;

import java.lang.reflect.Method;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoUtils {
    /**
     * Reads a long value from android.os.SystemProperties by reflection,
     * falling back to the given default when it cannot be read.
     */
public static Long getSystemPropertyLong(Context c, String key, long def)
        throws IllegalArgumentException
    {
        Long result = def;
        try {
            Class<?> systemProperties = c.getClassLoader().loadClass("android.os.SystemProperties");

            Method get = systemProperties.getMethod("getLong", String.class, long.class);

            // getLong is static, so the receiver is null. An error raised inside it arrives
            // wrapped in an InvocationTargetException and falls to the catch-all, which leaves
            // def.
            result = (Long) get.invoke(null, key, def);
        } catch (IllegalArgumentException iae) {
            throw iae;
        } catch (Exception e) {
        }
        return result;
    }
    public static byte[] hexToBytes(String str) { 
        if (str.length() < 1) 
            return null; 
        byte[] result = new byte[str.length() / 2]; 
        // Each pair of characters becomes one byte, so a trailing odd character is dropped: "0A1"
        // gives the single byte 0x0A. A non-hex character throws NumberFormatException.
        for (int i = 0; i < str.length() / 2; i++) { 
            int high = Integer.parseInt(str.substring(i * 2, i * 2 + 1), 16); 
            int low = Integer.parseInt(str.substring(i * 2 + 1, i * 2 + 2), 16); 
            // Values from 128 to 255 wrap on the cast: "ff" is 15*16+15 = 255, stored as -1.
            result[i] = (byte) (high * 16 + low); 
        } 
        return result; 
    }

    /**
     * Generates a random 128-bit AES key and returns it as an uppercase hex string.
     */
    public static String generateKeyHex() throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128);
        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < raw.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff". A single digit such
            // as "5" is padded to "05", giving 32 characters for 16 bytes.
            String hex = Integer.toHexString(raw[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            stringBuffer.append(hex.toUpperCase());
        }
        return stringBuffer.toString();
    }

    
}

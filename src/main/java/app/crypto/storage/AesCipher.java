/*
 * Wraps one AES key in two CBC ciphers with PKCS#5 padding, one for encrypting and one for
 * decrypting. Both are built once in the constructor with the same key and the class's constant
 * IV. Each later call runs one complete doFinal, and any failure comes back as a null result
 * instead of an exception.
 */
package app.crypto.storage;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String iv="abcdefghijk1mnop";
    private Cipher encryptor;
    private Cipher decryptor;
    public AesCipher(byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            encryptor= Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptor.init(Cipher.ENCRYPT_MODE, skeySpec,new IvParameterSpec(iv.getBytes()));
            decryptor= Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, skeySpec,new IvParameterSpec(iv.getBytes()));
        } catch (Exception e) {
        }
    }

    public byte[] encryptString(String text)
    {
        if(encryptor!=null)
        {
            try
            {
                // Output is padded up to the next 16-byte block and always grows by at least one
                // byte: a 20-byte UTF-8 string gives 32 bytes, and a 16-byte one also gives 32.
                return encryptor.doFinal(text.getBytes("UTF-8"));
            }catch (Exception e)
            {
            }
        }
        return null;
    }
    public byte[] encryptBytes(byte[] b)
    {
        if(encryptor!=null)
        {
            try
            {
                return encryptor.doFinal(b);
            }catch (Exception e)
            {
            }
        }
        return null;
    }
    public byte[] decryptBytes(byte[] b)
    {
        if(decryptor!=null)
        {
            try
            {
                return decryptor.doFinal(b);
            }catch (Exception e)
            {
            }
        }
        return null;
    }
}

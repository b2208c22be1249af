package app.athena.cipher;

/**
 * Base of the RSA ciphers.
 */
public abstract class BaseCipher {
}

/*
 * Holds one constant public key as Base64 text, read by other classes as a static field; the class
 * has no state or methods.
 */
package app.athena.key;

/**
 * The server's RSA public key (2048 bit, Base64 X.509) that wraps each request's AES key.
 */
public class KeyHolder {
    public static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuiUvf9HF2+v0ZrZ02hT4ESJVnTQ526zMcr6sMvLSXbPn2hX/3g+rrVzJhoFFODLWYm/I5AVMe4gc8N0LRV8yPJAa58+eC4DESnBi83BTv2eY5AMTxuHGTwjS4CfDXIiQHAcrC+QuM/ncExLaR9TdDh5rCnUBYOd8mWS4h4dvf45HK+OI3Hac5qj2kbbPKkqzIANNYT8NpZ6NbI9w8M8IdlItWg8jHf3JUpSDZir6MB0cmSQ7BO8gC+v0B6h/cAcrBKN3nOei1ZUSx8/Y17XRlLgTu+2GRJxR0uaHVL7MsQQ+n+YPBRBJ8KhLOHGyjwn/fjPuKbdByXOa9CZN2frVfQIDAQAB";
}

/*
 * Immutable result for one certificate that is close to expiry or already past it. It holds the
 * keystore alias, the signed number of days until expiry, a SHA-256 hex digest of the encoded
 * certificate and the keystore file path, as filled in by KeyStoreObserver.
 */
package ru.prirario.commons.monitoring.keystore;

public class ExpireCertData {
    private final String alias;
    /**
     * Whole days from today to expiry; a negative value means the certificate expired that many
     * days ago.
     */
    private final int expiryIn;
    private final String hash;
    private final String source;

    public ExpireCertData(String alias, int expiryIn, String hash, String source) {
        this.alias = alias;
        this.expiryIn = expiryIn;
        this.hash = hash;
        this.source = source;
    }

    public String getAlias() {
        return alias;
    }

    public int getExpiryIn() {
        return expiryIn;
    }

    public String getHash() {
        return hash;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "ExpireCertData{" +
            "alias='" + alias + '\'' +
            ", expiryIn=" + expiryIn +
            ", hash='" + hash + '\'' +
            ", source='" + source + '\'' +
            '}';
    }
}

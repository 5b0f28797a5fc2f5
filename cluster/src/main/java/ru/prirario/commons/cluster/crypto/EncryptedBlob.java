/*
 * Holds ciphertext bytes, which must not be null, together with an optional hex-encoded
 * initialization vector.
 */
package ru.prirario.commons.cluster.crypto;

import static java.util.Objects.requireNonNull;

import org.jetbrains.annotations.Nullable;

/**
 * Зашифрованные данные и hex-представление вектора инициализации
 */
public class EncryptedBlob {
    private final byte[] blob;
    private final String hexIv;

    public EncryptedBlob(byte[] blob, @Nullable String hexIv) {
        requireNonNull(blob);
        this.blob = blob;
        this.hexIv = hexIv;
    }

    @Nullable
    public String getHexIv() {
        return hexIv;
    }

    public byte[] getBlob() {
        // Returns the same array the constructor received, so changes made through either
        // reference show in both.
        return blob;
    }
}

/*
 * Contract for turning raw bytes into an EncryptedBlob and back.
 */
package ru.prirario.commons.cluster.crypto;

/**
 * Кодировщик данных
 */
public interface BlobEncoder {

    EncryptedBlob encrypt(byte[] blob);

    byte[] decrypt(EncryptedBlob encryptedBlob);
}

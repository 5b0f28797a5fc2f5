/*
 * Pass-through BlobEncoder: encrypt wraps the bytes unchanged with a null vector, and decrypt
 * returns the stored bytes, so nothing is enciphered.
 */
package ru.prirario.commons.cluster.crypto;

import static java.util.Objects.requireNonNull;

public class BlankBlobEncoder implements BlobEncoder {

    @Override
    public EncryptedBlob encrypt(byte[] bytes) {
        requireNonNull(bytes);
        return new EncryptedBlob(bytes, null);
    }

    @Override
    public byte[] decrypt(EncryptedBlob encryptedBlob) {
        requireNonNull(encryptedBlob);
        return encryptedBlob.getBlob();
    }
}

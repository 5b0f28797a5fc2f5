/*
 * Encrypts bytes through CryptoService and stores the initialization vector it returns as hex text
 * beside the ciphertext in an EncryptedBlob. Decryption rebuilds the message-and-vector pair from
 * the blob, so a blob without a vector, such as one from BlankBlobEncoder, is rejected. In both
 * directions, EncryptingException is rethrown as an unchecked RuntimeException.
 */
package ru.prirario.commons.cluster.crypto;

import static java.util.Objects.requireNonNull;
import static javax.xml.bind.DatatypeConverter.parseHexBinary;
import static javax.xml.bind.DatatypeConverter.printHexBinary;

import ru.prirario.commons.encrypt.CryptoService;
import ru.prirario.commons.encrypt.EncryptingException;
import ru.prirario.commons.encrypt.MessageWithVector;

/**
 * Кодировщик с помощью {@link ru.prirario.commons.encrypt.CryptoService}
 */
public class CryptoBlobEncoder implements BlobEncoder {

    private final CryptoService cryptoService;

    public CryptoBlobEncoder(CryptoService cryptoService) {
        this.cryptoService = requireNonNull(cryptoService);
    }

    @Override
    public EncryptedBlob encrypt(byte[] bytes) {
        requireNonNull(bytes);
        try {
            MessageWithVector messageWithVector = cryptoService.encryptWithIv(bytes);
            byte[] serializedValue = messageWithVector.getMessage();
            // The hex form lets the vector be kept as a string; decrypt turns it back into bytes
            // with parseHexBinary.
            String hexIv = printHexBinary(messageWithVector.getIv());
            return new EncryptedBlob(serializedValue,  hexIv);
        } catch (EncryptingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(EncryptedBlob encryptedBlob) {
        requireNonNull(encryptedBlob);
        // Fails at once with NullPointerException for a blob that was made without a vector.
        requireNonNull(encryptedBlob.getHexIv());
        MessageWithVector messageWithVector = new MessageWithVector(encryptedBlob.getBlob(),
            parseHexBinary(encryptedBlob.getHexIv()));
        try {
            return cryptoService.decryptWithIv(messageWithVector);
        } catch (EncryptingException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Turns task data into an EncryptedBlob and back. Objects go through Serializer and then through a
 * BlobEncoder chosen once in the constructor: the crypto encoder when a CryptoService is given,
 * otherwise the blank one. Deserialize runs the same two steps in reverse order, so reading needs
 * a serializer built with the same crypto setting as the one that wrote.
 */
package ru.prirario.commons.cluster.retry.db;

import java.io.UncheckedIOException;

import ru.prirario.commons.cluster.Serializer;
import ru.prirario.commons.cluster.crypto.BlankBlobEncoder;
import ru.prirario.commons.cluster.crypto.BlobEncoder;
import ru.prirario.commons.cluster.crypto.CryptoBlobEncoder;
import ru.prirario.commons.cluster.crypto.EncryptedBlob;
import ru.prirario.commons.encrypt.CryptoService;
import ru.prirario.commons.encrypt.EncryptingException;

public class RetriableDataSerializer {
    private final Serializer serializer;
    private final BlobEncoder blobEncoder;

    /**
     * A null cryptoService is accepted and selects the blank encoder rather than failing.
     */
    public RetriableDataSerializer(CryptoService cryptoService) {
        if (cryptoService != null)
            this.blobEncoder = new CryptoBlobEncoder(cryptoService);
        else
            this.blobEncoder = new BlankBlobEncoder();

        this.serializer = new Serializer();
    }

    public EncryptedBlob serialize(Object data) throws EncryptingException, UncheckedIOException {
        return blobEncoder.encrypt(serializer.serialize(data));
    }

    public <T> T deserialize(EncryptedBlob encryptedBlob, Class<T> clazz) throws EncryptingException, UncheckedIOException {
        return serializer.deserialize(blobEncoder.decrypt(encryptedBlob), clazz);
    }
}

/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, under one key fixed
 * at construction. Each encryption draws a new 16-byte IV from a shared SecureRandom and returns
 * it with the ciphertext. Decryption accepts either that pair or one array whose first 16 bytes
 * are the IV. All three paths go through doFinal, which wraps JCA errors in EncryptingException.
 */
package ru.prirario.commons.encrypt;

import static com.google.common.base.Preconditions.checkArgument;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование AES (CBC, PKCS5) со случайным вектором инициализации на каждое сообщение.
 */
public class CryptoService {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size; CBC needs an IV of exactly one block.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param key ключ AES длиной 16, 24 или 32 байта
     */
    public CryptoService(byte[] key) {
        // 16, 24 and 32 bytes are the AES-128, -192 and -256 key sizes. Any other length, or null,
        // fails here with IllegalArgumentException rather than later inside Cipher.init.
        checkArgument(key != null && (key.length == 16 || key.length == 24 || key.length == 32),
                "AES key must be 16, 24 or 32 bytes long");
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * Зашифровать сообщение с новым случайным вектором инициализации
     */
    public MessageWithVector encryptWithIv(byte[] message) throws EncryptingException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return new MessageWithVector(doFinal(Cipher.ENCRYPT_MODE, iv, message), iv);
    }

    /**
     * Расшифровать сообщение его вектором инициализации
     */
    public byte[] decryptWithIv(MessageWithVector messageWithVector) throws EncryptingException {
        return doFinal(Cipher.DECRYPT_MODE, messageWithVector.getIv(), messageWithVector.getMessage());
    }

    /**
     * Расшифровать байты вида: вектор инициализации, за ним зашифрованное сообщение
     */
    public byte[] decrypt(byte[] ivAndMessage) throws EncryptingException {
        // The check is strictly greater: 16 bytes would be an IV with no ciphertext, which padding
        // never produces. For example, 32 bytes split into an IV of bytes 0..15 and ciphertext of
        // bytes 16..31.
        checkArgument(ivAndMessage.length > IV_LENGTH, "encrypted data is shorter than initialization vector");
        return doFinal(Cipher.DECRYPT_MODE, Arrays.copyOf(ivAndMessage, IV_LENGTH),
                Arrays.copyOfRange(ivAndMessage, IV_LENGTH, ivAndMessage.length));
    }

    private byte[] doFinal(int mode, byte[] iv, byte[] data) {
        try {
            // Cipher objects hold per-operation state, so one is created for each call rather than
            // kept in a field.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // On decryption, bad padding or a ciphertext length that is not a block multiple
            // arrive here as GeneralSecurityException subclasses. The message names the direction
            // that failed.
            throw new EncryptingException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
        }
    }
}

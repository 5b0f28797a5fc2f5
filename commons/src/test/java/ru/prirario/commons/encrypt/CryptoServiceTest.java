/*
 * Checks CryptoService with a 32-byte AES-256 key. Two encryptions of the same text must differ in
 * both IV and ciphertext, and both the pair form and the concatenated IV-then-ciphertext form must
 * decrypt back. Corrupt ciphertext, input too short to hold a ciphertext, and a bad key length
 * must fail with the expected exceptions.
 */
package ru.prirario.commons.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoServiceTest {

    private final CryptoService crypto = new CryptoService("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII));

    @Test
    public void encryptsWithFreshIvAndDecrypts() {
        byte[] plain = "card data".getBytes(StandardCharsets.UTF_8);
        MessageWithVector first = crypto.encryptWithIv(plain);
        MessageWithVector second = crypto.encryptWithIv(plain);
        assertFalse(Arrays.equals(first.getIv(), second.getIv()));
        assertFalse(Arrays.equals(first.getMessage(), second.getMessage()));
        assertArrayEquals(plain, crypto.decryptWithIv(first));

        byte[] ivAndMessage = Arrays.copyOf(first.getIv(), first.getIv().length + first.getMessage().length);
        System.arraycopy(first.getMessage(), 0, ivAndMessage, first.getIv().length, first.getMessage().length);
        assertArrayEquals(plain, crypto.decrypt(ivAndMessage));
    }

    @Test
    public void badInputFails() {
        MessageWithVector message = crypto.encryptWithIv(new byte[32]);
        // Encrypting 32 zero bytes gives 48 ciphertext bytes, because padding adds a full block.
        // Cutting them to 20, which is not a multiple of 16, makes CBC decryption fail inside the
        // cipher, and the failure comes back as EncryptingException.
        MessageWithVector truncated = new MessageWithVector(Arrays.copyOf(message.getMessage(), 20), message.getIv());
        assertThrows(EncryptingException.class, () -> crypto.decryptWithIv(truncated));
        // Exactly 16 bytes holds only an IV, so the length check rejects it before any decryption.
        assertThrows(IllegalArgumentException.class, () -> crypto.decrypt(new byte[16]));
        assertThrows(IllegalArgumentException.class, () -> new CryptoService(new byte[10]));
    }
}

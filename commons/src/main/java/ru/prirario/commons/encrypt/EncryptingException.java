/*
 * Unchecked exception thrown by CryptoService when the cipher fails, keeping the underlying
 * security exception as its cause.
 */
package ru.prirario.commons.encrypt;

/**
 * Ошибка шифрования или расшифровки.
 */
public class EncryptingException extends RuntimeException {

    public EncryptingException(String message, Throwable cause) {
        super(message, cause);
    }
}

package ru.prirario.commons.encrypt;

/**
 * Зашифрованное сообщение и вектор инициализации, с которым оно зашифровано.
 */
public class MessageWithVector {

    private final byte[] message;
    private final byte[] iv;

    /**
     * Both arrays are stored as given. Later changes to them show through the getters.
     */
    public MessageWithVector(byte[] message, byte[] iv) {
        this.message = message;
        this.iv = iv;
    }

    public byte[] getMessage() {
        return message;
    }

    public byte[] getIv() {
        return iv;
    }
}

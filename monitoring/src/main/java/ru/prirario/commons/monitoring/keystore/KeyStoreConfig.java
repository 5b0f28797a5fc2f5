package ru.prirario.commons.monitoring.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Objects;

/**
 * Хранилище ключей для наблюдения: файл, тип, провайдер и пароль
 */
public class KeyStoreConfig {

    private final File keystoreFile;
    private final String type;
    private final String provider;
    private final char[] password;

    /**
     * @param keystoreFile файл хранилища
     * @param type         тип хранилища (JKS, PKCS12); null - тип по умолчанию
     * @param provider     провайдер; null - любой
     * @param password     пароль хранилища; null - без проверки целостности
     */
    public KeyStoreConfig(File keystoreFile, String type, String provider, String password) {
        this.keystoreFile = Objects.requireNonNull(keystoreFile, "keystoreFile");
        // A null type resolves here, once, to the JVM default keystore type.
        this.type = type != null ? type : KeyStore.getDefaultType();
        this.provider = provider;
        // Kept as a char array because KeyStore.load takes one; a null password is passed through
        // as null.
        this.password = password != null ? password.toCharArray() : null;
    }

    public KeyStore createKeyStore() throws IOException, KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException {
        // A named provider that is not installed fails with NoSuchProviderException.
        KeyStore keyStore = provider != null ? KeyStore.getInstance(type, provider) : KeyStore.getInstance(type);
        // Each call builds a fresh KeyStore and rereads the file, so file changes show up on the
        // next call. The stream is closed even if loading fails.
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    public File getKeystoreFile() {
        return keystoreFile;
    }

    @Override
    public String toString() {
        // The password is left out of the text.
        return "KeyStoreConfig{keystoreFile=" + keystoreFile + ", type='" + type + "', provider='" + provider + "'}";
    }
}

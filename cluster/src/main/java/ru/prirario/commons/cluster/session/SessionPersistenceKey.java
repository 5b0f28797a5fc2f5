/*
 * Pairs a session key with a store alias, and both must be non-null. Because neither can be null,
 * equals and hashCode compare the two strings directly, and instances with equal key and alias
 * match as the same map key. The fixed serialVersionUID keeps Java serialization of the class
 * stable.
 */
package ru.prirario.commons.cluster.session;

import java.io.Serializable;
import java.util.Objects;

/**
 * Ключ сессии в хранилище: ключ и псевдоним (имя) хранилища сессий.
 */
public class SessionPersistenceKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String alias;

    public SessionPersistenceKey(String key, String alias) {
        this.key = Objects.requireNonNull(key, "key");
        this.alias = Objects.requireNonNull(alias, "alias");
    }

    public String getKey() {
        return key;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class, even when the fields match.
        if (o == null || getClass() != o.getClass()) return false;
        SessionPersistenceKey that = (SessionPersistenceKey) o;
        return key.equals(that.key) && alias.equals(that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, alias);
    }

    @Override
    public String toString() {
        return "SessionPersistenceKey{" +
                "key='" + key + '\'' +
                ", alias='" + alias + '\'' +
                '}';
    }
}

/*
 * Binds a session persister to one alias and one value class. It turns plain string keys into
 * persistence keys and plain values into wrappers carrying the service's expiry durations. Both
 * durations may be null at construction; put and putIfAbsent without an explicit time then fail,
 * while put with an absolute expiration time still works. get touches the entry before reading, so
 * every successful read extends access-based expiry.
 */
package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class SessionService<T extends Serializable> {

    private final SessionPersister sessionPersister;

    private final String sessionAlias;

    private final Class<T> sessionClass;

    @Nullable
    private final Long expireAfterAccessMillis;

    @Nullable
    private final Long expireAfterWriteMillis;

    SessionService(SessionPersister sessionPersister,
                   Class<T> sessionClass,
                   String sessionAlias,
                   @Nullable Long expireAfterAccessMillis,
                   @Nullable Long expireAfterWriteMillis) {
        Preconditions.checkArgument(expireAfterAccessMillis == null || expireAfterAccessMillis > 0,
                "expireAfterAccessMillis must be positive");
        Preconditions.checkArgument(expireAfterWriteMillis == null || expireAfterWriteMillis > 0,
                "expireAfterWriteMillis must be positive");
        this.sessionPersister = Objects.requireNonNull(sessionPersister, "sessionPersister");
        this.sessionClass = Objects.requireNonNull(sessionClass, "sessionClass");
        this.sessionAlias = Objects.requireNonNull(sessionAlias, "sessionAlias");
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    public void put(String key, T value) {
        Checks.requireKeyValue(key, value);
        // The durations are checked on every call rather than in the constructor, so a service
        // built with neither duration throws IllegalStateException here.
        checkExpiriesArguments(expireAfterAccessMillis, expireAfterWriteMillis);
        sessionPersister.put(persistenceKey(key), persistenceValue(value));
    }

    /**
     * expirationTimeMillis is an absolute epoch time, turned into a write duration measured from
     * now, with no access expiry. For example, now 10000 and expirationTimeMillis 70000 give a
     * duration of 60000, so the value expires at about 70000. A time at or before now gives a
     * duration of zero or less, which the wrapper constructor rejects.
     */
    public void put(String key, T value, long expirationTimeMillis) {
        Checks.requireKeyValue(key, value);
        Preconditions.checkArgument(expirationTimeMillis > 0, "expirationTimeMillis must be positive");
        sessionPersister.put(persistenceKey(key),
                new SessionPersistenceValue<>(value, null, expirationTimeMillis - System.currentTimeMillis()));
    }

    public boolean update(String key, T value) {
        Checks.requireKeyValue(key, value);
        // Success is decided by the persister; a missing or expired entry makes this false, and no
        // new entry is created.
        return sessionPersister.updateValue(persistenceKey(key), value);
    }

    public boolean putIfAbsent(String key, T value) {
        Checks.requireKeyValue(key, value);
        checkExpiriesArguments(expireAfterAccessMillis, expireAfterWriteMillis);
        return sessionPersister.putIfAbsent(persistenceKey(key), persistenceValue(value));
    }

    @Nullable
    public T get(String key) {
        Objects.requireNonNull(key, "key");
        // A false touch means the entry is missing or expired, so null is returned without loading
        // it. Touching first also refreshes the access time before the read.
        if (!touch(key)) {
            return null;
        }
        SessionPersistenceValue<T> persistenceValue = sessionPersister.get(persistenceKey(key), sessionClass);
        // Expiry is checked again because the entry can expire or change between the touch and the
        // load.
        if (persistenceValue != null && !persistenceValue.isExpired()) {
            return persistenceValue.getOriginalValue();
        }
        return null;
    }

    public boolean touch(String key) {
        Objects.requireNonNull(key, "key");
        return sessionPersister.touch(persistenceKey(key));
    }

    public boolean remove(String key) {
        Objects.requireNonNull(key, "key");
        return sessionPersister.remove(persistenceKey(key));
    }

    public SessionPersisterType getPersisterType() {
        return sessionPersister.getType();
    }

    private SessionPersistenceKey persistenceKey(String originalKey) {
        return new SessionPersistenceKey(originalKey, sessionAlias);
    }

    private SessionPersistenceValue persistenceValue(T originalValue) {
        // A new wrapper is built on each call, so its creation and access times are the moment of
        // this call.
        return new SessionPersistenceValue<>(originalValue, expireAfterAccessMillis, expireAfterWriteMillis);
    }

    private void checkExpiriesArguments(Long expireAfterAccessMillis, Long expireAfterWriteMillis) {
        Preconditions.checkArgument(expireAfterAccessMillis == null || expireAfterAccessMillis > 0,
                "expireAfterAccessMillis must be positive");
        Preconditions.checkArgument(expireAfterWriteMillis == null || expireAfterWriteMillis > 0,
                "expireAfterWriteMillis must be positive");
        Preconditions.checkState(expireAfterAccessMillis != null || expireAfterWriteMillis != null,
                "At least one of expireAfterAccessMillis and expireAfterWriteMillis must not be null");
    }
}

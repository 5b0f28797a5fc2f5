/*
 * Wraps a stored value with its creation time, last access time and up to two expiry durations,
 * and decides from them when the value stops being valid. The expiry moment is the earlier of last
 * access plus the access duration and creation plus the write duration. A missing duration counts
 * as never. touch moves only the access deadline, while updateOriginalValue moves neither. The
 * wrapper is Serializable, and its toString masks the stored value.
 */
package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Обертка на сохраняемыми значениями, которые придают специальный функционал в контексте сессий.
 */
class SessionPersistenceValue<T extends Serializable> implements Serializable {

    /**
     * Set when the object is built; the five-argument constructor overwrites it with a given value
     * after delegating.
     */
    private long creationTimeMillis = System.currentTimeMillis();

    private long lastAccessedTimeMillis = System.currentTimeMillis();

    @Nullable
    private final Long expireAfterAccessMillis;

    @Nullable
    private final Long expireAfterWriteMillis;

    private T originalValue;

    SessionPersistenceValue(T originalValue,
                            @Nullable Long expireAfterAccessMillis,
                            @Nullable Long expireAfterWriteMillis) {
        // At least one duration must be present; otherwise the expiry time would be Long.MAX_VALUE
        // and the value would never expire.
        Preconditions.checkArgument(expireAfterAccessMillis != null || expireAfterWriteMillis != null,
                "At least one of expireAfterAccessMillis and expireAfterWriteMillis must not be null");
        Preconditions.checkArgument(expireAfterAccessMillis == null || expireAfterAccessMillis > 0,
                "expireAfterAccessMillis must be positive");
        Preconditions.checkArgument(expireAfterWriteMillis == null || expireAfterWriteMillis > 0,
                "expireAfterWriteMillis must be positive");
        this.originalValue = Objects.requireNonNull(originalValue);
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /**
     * Accepts timestamps recorded earlier. The three-argument constructor runs first and sets both
     * times to now, and the assignments below replace them.
     */
    SessionPersistenceValue(T originalValue,
                            Long expireAfterAccessMillis,
                            Long expireAfterWriteMillis,
                            long creationTimeMillis,
                            long lastAccessedTimeMillis) {
        this(originalValue, expireAfterAccessMillis, expireAfterWriteMillis);
        Preconditions.checkArgument(creationTimeMillis > 0, "creationTimeMillis must be positive");
        Preconditions.checkArgument(lastAccessedTimeMillis > 0, "lastAccessedTimeMillis must be positive");
        this.creationTimeMillis = creationTimeMillis;
        this.lastAccessedTimeMillis = lastAccessedTimeMillis;
    }

    /**
     * Проверяет, истекла ли текущая сессия.
     *
     * @return {@code true} если текущая сессия истекла, иначе {@code false}
     */
    public boolean isExpired() {
        // Uses <=, so a value counts as expired at the exact millisecond of its expiry time.
        return getExpirationTimeMillis() <= System.currentTimeMillis();
    }

    /**
     * Возвращает время истечения.
     */
    public Date getExpirationTime() {
        return new Date(getExpirationTimeMillis());
    }

    /**
     * Возвращает время истечения.
     */
    private long getExpirationTimeMillis() {
        // Example: a value created at 1000 with write duration 5000 and access duration 1000, then
        // touched at 3000, has access expiry 4000 and write expiry 6000, so it expires at 4000.
        // Without the access duration it would expire at 6000.
        return Math.min(expiresAfterAccess(), expiresAfterWrite());
    }

    /**
     * Обновляет время последнего доступа.
     */
    public void touch() {
        this.lastAccessedTimeMillis = System.currentTimeMillis();
    }

    /**
     * Изменяет оригинальное сохраняемое значение.
     */
    public void updateOriginalValue(T originalValue) {
        // Only the value changes; neither timestamp moves, so a write-based deadline is not
        // extended by an update.
        this.originalValue = originalValue;
    }

    private long expiresAfterAccess() {
        // Long.MAX_VALUE stands for no limit and loses the min in getExpirationTimeMillis to any
        // real deadline.
        return expireAfterAccessMillis != null ? this.lastAccessedTimeMillis + expireAfterAccessMillis : Long.MAX_VALUE;
    }

    private long expiresAfterWrite() {
        return expireAfterWriteMillis != null ? this.creationTimeMillis + expireAfterWriteMillis : Long.MAX_VALUE;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    @Nullable
    public Long getExpireAfterAccessMillis() {
        return expireAfterAccessMillis;
    }

    @Nullable
    public Long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }

    public long getLastAccessedTimeMillis() {
        return lastAccessedTimeMillis;
    }

    public T getOriginalValue() {
        return originalValue;
    }

    @Override
    public String toString() {
        return "SessionPersistenceValue{" +
                "creationTimeMillis=" + creationTimeMillis +
                ", lastAccessedTimeMillis=" + lastAccessedTimeMillis +
                ", expireAfterAccessMillis=" + expireAfterAccessMillis +
                ", expireAfterWriteMillis=" + expireAfterWriteMillis +
                ", originalValue=*****" +
                '}';
    }
}

/*
 * Holds one persisted expiring-lock record: a lock id and a creator uid that never change, plus an
 * expiry time and a lock state that callers set. A new instance reports UNLOCKED and an expiry of
 * 0 until a setter changes them. Neither setter validates its value or checks the order of state
 * changes.
 */
package ru.prirario.commons.cluster.lock.async;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Строка таблицы ASYNC_DB_LOCKS. Новая блокировка не захвачена: состояние LOCKED ставит DAO после успешной записи.
 */
public class PersistedExpiringLock implements ExpiringPersistedLockInternal {

    public enum LockState {
        LOCKED,
        UNLOCKED
    }

    private final String lockId;
    private final String creatorUid;
    private long expireTime;
    private LockState state = LockState.UNLOCKED;

    /**
     * Both ids are required. A null for either fails here with a NullPointerException naming the
     * argument, so the two getters never return null.
     */
    public PersistedExpiringLock(String lockId, String creatorUid) {
        this.lockId = Objects.requireNonNull(lockId, "lockId");
        this.creatorUid = Objects.requireNonNull(creatorUid, "creatorUid");
    }

    public String getLockId() {
        return lockId;
    }

    @Override
    public String getCreatorUid() {
        return creatorUid;
    }

    @Override
    public long getExpireTime() {
        return expireTime;
    }

    @Override
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public LockState getState() {
        return state;
    }

    /**
     * Takes any value, including null, which getState then returns as is.
     */
    public void setState(LockState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("lockId", lockId)
                .add("creatorUid", creatorUid)
                .add("expireTime", expireTime)
                .add("state", state)
                .toString();
    }
}

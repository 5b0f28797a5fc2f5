/*
 * Stored lock row's expiry, creator uid and state, with settable expiry.
 */
package ru.prirario.commons.cluster.lock.async;

interface ExpiringPersistedLockInternal {

    long getExpireTime();

    void setExpireTime(long expireTime);

    String getCreatorUid();

    PersistedExpiringLock.LockState getState();
}

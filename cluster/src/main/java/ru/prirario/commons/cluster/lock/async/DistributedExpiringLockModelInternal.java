/*
 * Exposes the ttl, owner uid and lock id the DAO needs to store a lock.
 */
package ru.prirario.commons.cluster.lock.async;

import java.time.Duration;

import ru.prirario.commons.cluster.lock.ExpiringLock;

interface DistributedExpiringLockModelInternal extends ExpiringLock {

    Duration getPeriod();

    String getInstanceId();

    String getLockId();
}

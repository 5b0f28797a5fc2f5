/*
 * Contract for getting an expiring lock handle by its lock id.
 */
package ru.prirario.commons.cluster.lock;

import org.jetbrains.annotations.NotNull;

public interface ExpiringLockProvider {

    ExpiringLock getExpiringLock(@NotNull String lockId);
}

/*
 * Contract for a lock whose lock call takes a time-to-live duration.
 */
package ru.prirario.commons.cluster.lock;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public interface ExpiringLock {
    void lock(@NotNull Duration ttl);
    void unlock();
    boolean isLocked();
}

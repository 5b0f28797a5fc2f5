package ru.prirario.commons.cluster.lock.database;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

public interface LockDao<L, I> {
    L insertLock(I id);

    /**
     * Поиск блокировки по ключу.
     *
     * @param lockId - объект, для которого хотим получить блокировку
     * @return блокировка, если она есть, иначе null
     */
    @Nullable
    L selectLock(String lockId);

    boolean deleteLock(String lockId);

    int removeLocks(Duration expirePeriod);

    boolean isLocked(String lockId);
}

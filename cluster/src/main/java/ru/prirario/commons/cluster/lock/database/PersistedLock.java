/*
 * Immutable value for one DB_LOCK row: the owning process id, the lock key and the time the lock
 * was created.
 */
package ru.prirario.commons.cluster.lock.database;

import com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Objects;

public class PersistedLock {
    private final String processId;
    private final String lockId;
    private final Date createdDate;

    /**
     * All three values are required. A null fails here with a NullPointerException naming the
     * field, so every instance built by SLockDao carries all of them.
     */
    public PersistedLock(String processId, String lockId, Date createdDate) {
        this.processId = Objects.requireNonNull(processId, "processId");
        this.lockId = Objects.requireNonNull(lockId, "lockId");
        this.createdDate = Objects.requireNonNull(createdDate, "createdDate");
    }

    public String getLockId() {
        return lockId;
    }

    public String getProcessId() {
        return processId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("processId", processId)
                .add("lockId", lockId)
                .add("createdDate", createdDate)
                .toString();
    }
}

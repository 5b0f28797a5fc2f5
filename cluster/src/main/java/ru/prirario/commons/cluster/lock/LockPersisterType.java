/*
 * Lists the lock storage kinds that match the three providers shown.
 */
package ru.prirario.commons.cluster.lock;

public enum LockPersisterType {
    DATABASE,
    IN_MEMORY,
    HAZELCAST,
}

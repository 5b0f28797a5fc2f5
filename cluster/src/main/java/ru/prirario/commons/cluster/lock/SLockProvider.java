/*
 * Contract for getting SLock instances by id, plus start and destroy hooks.
 */
package ru.prirario.commons.cluster.lock;

public interface SLockProvider {

    SLock getLock(String lockId);

    void start();

    void destroy();

}

package ru.prirario.commons.cluster.lock;

/**
 * Interface fields are implicitly public static final, so implementers share these values.
 */
public interface SLockDefaultSettings {

    /**
     * interval of the retry unlocker runs, in seconds
     */
    long RETRY_UNLOCKER_RUNS_EVERY_FIVE_SECONDS = 5;
    /**
     * minimum number of semaphores for lock stripes
     */
    int DEFAULT_MIN_SEMAPHORES_FOR_STRIPES = 30;

    /**
     * maximum waiting threads for one lockid
     */
    int DEFAULT_MAX_WAITING_THREADS_PER_LOCK = 10;


}

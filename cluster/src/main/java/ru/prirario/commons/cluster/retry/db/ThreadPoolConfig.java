/*
 * Immutable holder for the retry thread-pool sizes, with no validation. The constructor takes the
 * queue size first and the thread count second, the reverse of the field order.
 */
package ru.prirario.commons.cluster.retry.db;

/**
 * Retriable thread pool configuration<br><br>
 * Shared queue size and parallelism parameters.
 */
public class ThreadPoolConfig {

    private final int threadsCount;
    private final int queueSize;

    //--------------------------------------------------

    public ThreadPoolConfig(int queueSize, int threadsCount) {
        this.queueSize = queueSize;
        this.threadsCount = threadsCount;
    }

    //--------------------------------------------------

    public int getQueueSize() {
        return queueSize;
    }

    public int getThreadsCount() {
        return threadsCount;
    }
}

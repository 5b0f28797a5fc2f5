package ru.prirario.commons.cluster.retry;

import org.springframework.context.SmartLifecycle;

/**
 * Retry service that starts automatically in the last lifecycle phase.
 */
public interface RetryService extends SmartLifecycle {
    @Override
    default boolean isAutoStartup() {
        return true;
    }

    @Override
    default int getPhase() {
        // Highest phase, so it starts after all other lifecycle beans and stops before them.
        return Integer.MAX_VALUE;
    }

    @Override
    default void stop(Runnable callback) {
        // The callback runs only after stop() returns; if stop() throws, it never runs.
        stop();
        callback.run();
    }
}

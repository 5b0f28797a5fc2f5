/*
 * Wraps Executors to create a scheduler backed by one thread from the given ThreadFactory, so
 * scheduled tasks never run at the same time.
 */
package ru.prirario.commons.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Планировщики задач.
 */
public class ScheduledExecutors {

    /**
     * Private constructor: the class is used only through its static method.
     */
    private ScheduledExecutors() {}

    public static ScheduledExecutorService newSingleThreadScheduledExecutor(ThreadFactory threadFactory) {
        return Executors.newSingleThreadScheduledExecutor(threadFactory);
    }
}

package ru.prirario.commons.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Фабрики потоков.
 */
public class Threads {

    private Threads() {}

    /**
     * @param name префикс имени потоков: name-0, name-1, ...
     * @return фабрика daemon-потоков с этим именем
     */
    public static ThreadFactory newThreadFactory(String name) {
        // Daemon threads do not keep the JVM from exiting. The name becomes part of a format
        // string, so a '%' in it is read as a format directive.
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }
}

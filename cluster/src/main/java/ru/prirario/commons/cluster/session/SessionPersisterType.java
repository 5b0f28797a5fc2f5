package ru.prirario.commons.cluster.session;

/**
 * SessionServiceBuilderFactory rejects two registered persisters of the same type.
 */
public enum SessionPersisterType {

    /**
     * Хранение сессии в памяти. Механизм основан на {@link java.util.concurrent.ConcurrentHashMap}.
     */
    IN_MEMORY,

    /**
     * Хранение в БД. Используется та БД, которая сконфигурирована в КЕ через источники данных.
     */
    DATABASE,

    /**
     * Хранение сессии средствами Hazelcast.
     */
    HAZELCAST

}

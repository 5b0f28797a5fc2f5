/*
 * Identifies a signal sender by a node uuid. The uuid must be non-null, is fixed at construction
 * and appears in toString.
 */
package ru.prirario.commons.cluster.signal;

import java.util.Objects;

/**
 * Отправитель сигнала: uuid узла кластера.
 */
public class Producer {

    private final String uuid;

    public Producer(String uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid is null");
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "Producer{" +
                "uuid='" + uuid + '\'' +
                '}';
    }
}

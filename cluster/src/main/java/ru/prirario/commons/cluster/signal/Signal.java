/*
 * Holds the producer that sent a signal and its payload in final fields; the constructor rejects a
 * null for either with a NullPointerException naming the argument.
 */
package ru.prirario.commons.cluster.signal;

import java.util.Objects;

public class Signal<T> {

    private final Producer producer;
    private final T data;

    public Signal(Producer producer, T data) {
        this.producer = Objects.requireNonNull(producer, "producer is null");
        this.data = Objects.requireNonNull(data, "data is null");
    }

    public Producer getProducer() {
        return producer;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Signal{" +
                "producer=" + producer +
                ", data=" + data +
                '}';
    }
}

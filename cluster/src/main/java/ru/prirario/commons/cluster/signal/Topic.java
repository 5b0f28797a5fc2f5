/*
 * Named channel: register listeners, then publish messages to them.
 */
package ru.prirario.commons.cluster.signal;

public interface Topic<T> {
    void addListener(SignalListener<T> listener);
    void publish(T message);
}

/*
 * Callback a topic invokes with a signal carrying producer and payload.
 */
package ru.prirario.commons.cluster.signal;

public interface SignalListener<T> {
    void onSignal(Signal<T> signal);
}

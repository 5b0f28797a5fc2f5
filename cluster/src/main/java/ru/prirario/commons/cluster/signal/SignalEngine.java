/*
 * Contract for getting typed topics by name and the engine's identifier.
 */
package ru.prirario.commons.cluster.signal;

public interface SignalEngine {
    <T> Topic<T> getTopic(String topicName);
    String getEngineUuid();
}

/*
 * Single-process engine that creates one InMemoryTopic per name on first request and returns that
 * instance afterwards; its identifier is a fixed constant.
 */
package ru.prirario.commons.cluster.signal.inmemory;

import java.util.concurrent.ConcurrentHashMap;

import ru.prirario.commons.cluster.signal.SignalEngine;
import ru.prirario.commons.cluster.signal.Topic;

public class InMemorySignalEngine implements SignalEngine {

    private ConcurrentHashMap<String, InMemoryTopic> topics = new ConcurrentHashMap<>();
    /**
     * Also used as the producer UUID of every in-memory signal.
     */
    static final String UUID = "IN_MEMORY";

    @Override
    public <T> Topic<T> getTopic(String topicName) {
        return topics.computeIfAbsent(topicName, InMemoryTopic::new);
    }

    @Override
    public String getEngineUuid() {
        return UUID;
    }
}

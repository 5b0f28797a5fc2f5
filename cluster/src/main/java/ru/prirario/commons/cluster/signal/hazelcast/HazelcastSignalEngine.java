/*
 * Backs the signal engine with a Hazelcast instance: each getTopic call wraps the instance's topic
 * of that name in a new HazelcastTopic adapter, and the engine identifier is the local cluster
 * member's UUID.
 */
package ru.prirario.commons.cluster.signal.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ITopic;

import java.util.Objects;

import ru.prirario.commons.cluster.signal.SignalEngine;
import ru.prirario.commons.cluster.signal.Topic;

public class HazelcastSignalEngine implements SignalEngine {

    private final HazelcastInstance hazelcastInstance;

    public HazelcastSignalEngine(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = Objects.requireNonNull(hazelcastInstance, "hazelcastInstance is null");
    }

    @Override
    public <T> Topic<T> getTopic(String topicName) {
        ITopic<T> topic = hazelcastInstance.getTopic(topicName);
        // Turns a null lookup into an IllegalArgumentException that names the topic.
        if (topic == null) {
            throw new IllegalArgumentException(String.format("No topic with name %s is configured", topicName));
        }
        return new HazelcastTopic<>(topic);
    }

    @Override
    public String getEngineUuid() {
        // Same kind of value the listener adapter passes to Producer for messages this member
        // published.
        return hazelcastInstance.getCluster().getLocalMember().getUuid();
    }
}

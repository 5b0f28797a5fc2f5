/*
 * Maps the Topic interface onto a Hazelcast ITopic: listeners are wrapped in
 * HazelcastSignalListener before registration, and publish logs the topic name at debug level and
 * hands the message to Hazelcast unchanged.
 */
package ru.prirario.commons.cluster.signal.hazelcast;

import com.hazelcast.core.ITopic;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.signal.SignalListener;
import ru.prirario.commons.cluster.signal.Topic;

class HazelcastTopic<T> implements Topic<T> {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastTopic.class);

    private final ITopic<T> topic;

    HazelcastTopic(ITopic<T> topic) {
        this.topic = Objects.requireNonNull(topic, "topic is null");
    }

    @Override
    public void addListener(SignalListener<T> listener) {
        // A new wrapper per call, so adding the same listener twice registers it twice.
        topic.addMessageListener(new HazelcastSignalListener<>(listener));
    }

    @Override
    public void publish(T message) {
        logger.debug("Sending message to hazelcast topic [{}]", topic.getName());
        topic.publish(message);
    }
}

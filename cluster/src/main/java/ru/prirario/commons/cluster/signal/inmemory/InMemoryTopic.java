/*
 * Delivers published messages only to listeners registered in this JVM. For each listener, publish
 * makes a separate copy of the message through Serializer, wraps it in a Signal from the fixed
 * in-memory producer, and submits delivery to a pool owned by this topic, so listeners run
 * asynchronously and the publisher gets no listener errors.
 */
package ru.prirario.commons.cluster.signal.inmemory;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.Serializer;
import ru.prirario.commons.cluster.signal.Producer;
import ru.prirario.commons.cluster.signal.Signal;
import ru.prirario.commons.cluster.signal.SignalListener;
import ru.prirario.commons.cluster.signal.Topic;
import ru.prirario.commons.util.Threads;

//This implementation used only when hazelcast not configured
class InMemoryTopic<T> implements Topic<T> {

    private static final Logger logger = LoggerFactory.getLogger(InMemoryTopic.class);

    private final static int THREADS_COUNT = 5;

    private final Serializer serializer;
    private final ThreadPoolExecutor executor;
    private final String topicName;
    /**
     * Concurrent set: publish can iterate while addListener runs on another thread, and adding an
     * equal listener twice has no effect.
     */
    private final Set<SignalListener> listeners;

    InMemoryTopic(String topicName) {
        this.topicName = Objects.requireNonNull(topicName, "topicName is null");
        this.executor = buildExecutorService(topicName);
        this.serializer = new Serializer();
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @Override
    public void addListener(SignalListener<T> listener) {
        logger.warn("Cluster is not configured. Listener will receive signals only from the current node for topic = {}", topicName);
        listeners.add(listener);
    }

    @Override
    public void publish(T message) {
        logger.warn("Cluster is not configured. Signal for topic [{}] will be send only to the current node", topicName);
        for (SignalListener listener: listeners) {
            //make deep copy of the message for each listener
            T newMessage = (T) serializer.deserialize(serializer.serialize(message), message.getClass());
            // Serialization runs on the publishing thread outside the try, so serializer
            // exceptions reach the caller; with no listeners, publish does nothing beyond the
            // warning, even for null.
            final Producer producer = new Producer(InMemorySignalEngine.UUID);
            final Signal<T> signal = new Signal<>(producer, newMessage);
            try {
                executor.execute(() -> {
                    try {
                        listener.onSignal(signal);
                    } catch (Exception e1) {
                        // Logged on the worker thread; the publisher never sees it.
                        logger.error("Error on processing Signal [{}] from topic [{}]", signal, topicName, e1);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Only this listener's copy is dropped; the loop continues with the rest.
                logger.error("Error on processing Signal [{}] from topic [{}]. Queue is overfilled.", signal, topicName);
            }
        }
    }

    private ThreadPoolExecutor buildExecutorService(String topicName) {
        // Core and maximum are both five, so the pool never grows beyond five threads; with all
        // busy, up to 100 tasks wait and the next one is rejected.
        return new ThreadPoolExecutor(THREADS_COUNT, THREADS_COUNT, 10, TimeUnit.MINUTES,
                new ArrayBlockingQueue<>(100), Threads.newThreadFactory("signals-" + topicName));
    }
}

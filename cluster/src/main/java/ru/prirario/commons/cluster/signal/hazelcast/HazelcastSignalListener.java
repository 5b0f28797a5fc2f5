/*
 * Adapts a SignalListener to Hazelcast's MessageListener: each received message becomes a Signal
 * built from the publishing member's UUID and the message object.
 */
package ru.prirario.commons.cluster.signal.hazelcast;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import ru.prirario.commons.cluster.signal.Producer;
import ru.prirario.commons.cluster.signal.Signal;
import ru.prirario.commons.cluster.signal.SignalListener;

class HazelcastSignalListener<T> implements MessageListener<T> {

    private final SignalListener<T> signalListener;

    HazelcastSignalListener(SignalListener<T> signalListener) {
        this.signalListener = signalListener;
    }

    @Override
    public void onMessage(Message<T> message) {
        Producer producer = new Producer(message.getPublishingMember().getUuid());
        // A null message object makes Signal throw NullPointerException here, before the wrapped
        // listener runs.
        Signal<T> signal = new Signal<>(producer, message.getMessageObject());
        signalListener.onSignal(signal);
    }
}

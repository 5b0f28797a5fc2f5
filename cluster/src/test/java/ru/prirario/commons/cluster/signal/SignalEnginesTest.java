/*
 * Checks that a signal published on a topic reaches every listener, both within one in-memory
 * engine and across two Hazelcast members. Listeners push received signals into blocking queues so
 * the test thread can wait for asynchronous delivery. Each signal carries the payload and its
 * producer, and the tests compare the producer's UUID with the publishing engine's UUID.
 */
package ru.prirario.commons.cluster.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ru.prirario.commons.cluster.TestEnvironment;
import ru.prirario.commons.cluster.TestEnvironment.Payment;
import ru.prirario.commons.cluster.signal.hazelcast.HazelcastSignalEngine;
import ru.prirario.commons.cluster.signal.inmemory.InMemorySignalEngine;

public class SignalEnginesTest {

    @Test
    public void inMemoryDeliversCopyToEachListener() throws Exception {
        SignalEngine engine = new InMemorySignalEngine();
        BlockingQueue<Signal<Payment>> first = new LinkedBlockingQueue<>();
        BlockingQueue<Signal<Payment>> second = new LinkedBlockingQueue<>();
        Topic<Payment> topic = engine.getTopic("payments");
        topic.addListener(first::add);
        // The topic is fetched again by the same name, so both listeners must end up on one topic.
        engine.<Payment>getTopic("payments").addListener(second::add);

        Payment payment = new Payment("p1", 10);
        topic.publish(payment);
        Signal<Payment> a = first.poll(5, TimeUnit.SECONDS);
        Signal<Payment> b = second.poll(5, TimeUnit.SECONDS);
        assertEquals(payment, a.getData());
        assertEquals(payment, b.getData());
        // Each listener gets its own copy, equal to but distinct from the published object and
        // from each other.
        assertNotSame(payment, a.getData());
        assertNotSame(a.getData(), b.getData());
        assertEquals(engine.getEngineUuid(), a.getProducer().getUuid());
    }

    @Test
    public void hazelcastDeliversAcrossMembers() throws Exception {
        HazelcastInstance publisherMember = TestEnvironment.hazelcast();
        // A second member joins so the signal has to travel between cluster members.
        HazelcastInstance listenerMember = TestEnvironment.newHazelcastMember();
        try {
            SignalEngine publisher = new HazelcastSignalEngine(publisherMember);
            SignalEngine listener = new HazelcastSignalEngine(listenerMember);
            BlockingQueue<Signal<Payment>> received = new LinkedBlockingQueue<>();
            listener.<Payment>getTopic("cluster-payments").addListener(received::add);

            publisher.<Payment>getTopic("cluster-payments").publish(new Payment("p2", 20));
            Signal<Payment> signal = received.poll(10, TimeUnit.SECONDS);
            assertEquals(new Payment("p2", 20), signal.getData());
            assertEquals(publisher.getEngineUuid(), signal.getProducer().getUuid());
            // No second delivery within 300 ms, so the listener receives the signal once.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // Only the extra member is shut down; the one from TestEnvironment stays up for other
            // tests.
            listenerMember.shutdown();
        }
    }
}

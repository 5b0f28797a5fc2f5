/*
 * Checks RedeliveringMDP against an in-JVM broker. PaymentMDP throws for any payload whose name
 * starts with "fail". The test expects redelivery with REDELIVERY_COUNT on each new delivery, a
 * call to onFinalFail once attempts run out, and a copy of the message on the fail queue carrying
 * the count and FAIL_CAUSE. A payload implementing IRedeliveryTO sets its own attempt limit and
 * delay formula. Handlers record events that the test reads back in order.
 */
package ru.prirario.commons.cluster.retry.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

/**
 * An embedded, non-persistent ActiveMQ broker with scheduler support, reached through the in-JVM transport.
 */
public class RedeliveringMDPTest {

    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private static BrokerService broker;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("redelivery-test");
        broker.setPersistent(false);
        // Enables the broker's scheduler, which ActiveMQ needs to accept delayed messages.
        broker.setSchedulerSupport(true);
        broker.setUseJmx(false);
        broker.start();
        broker.waitUntilStarted();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Test
    public void redeliversWithDelayThenSendsToFailQueue() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(JmsConfiguration.class)) {
            PaymentMDP mdp = context.getBean(PaymentMDP.class);
            JmsTemplate jmsTemplate = context.getBean(JmsTemplate.class);

            mdp.sendObject("ok");
            assertEquals("ok:0", events.poll(10, TimeUnit.SECONDS));

            long sent = System.currentTimeMillis();
            mdp.sendObject("fail");
            assertEquals("fail:0", events.poll(10, TimeUnit.SECONDS));
            assertEquals("fail:1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("fail:2", events.poll(10, TimeUnit.SECONDS));
            assertEquals("final:fail:payment failed", events.poll(10, TimeUnit.SECONDS));
            // The test expects the two redelivery waits to total at least 300 + 600 ms.
            assertTrue(System.currentTimeMillis() - sent >= 300 + 600);

            Message failed = jmsTemplate.receive("payments.fail");
            assertNotNull(failed);
            assertEquals("fail", ((ObjectMessage) failed).getObject());
            // The fail-queue copy holds the last count, 2, and the exception message as
            // FAIL_CAUSE.
            assertEquals(2, failed.getIntProperty("REDELIVERY_COUNT"));
            assertEquals("payment failed", failed.getStringProperty("FAIL_CAUSE"));

            // This payload allows one redelivery with a 50 ms formula, so only attempts 0 and 1
            // run before the final failure.
            mdp.sendObject(new Redelivery("fail-once", 1, new RedeliveredTimeoutFormula(50)));
            assertEquals("fail-once:0", events.poll(10, TimeUnit.SECONDS));
            assertEquals("fail-once:1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("final:fail-once:payment failed", events.poll(10, TimeUnit.SECONDS));
            // No event within 300 ms shows that nothing more runs after the final failure.
            assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Configuration
    static class JmsConfiguration {
        @Bean
        CachingConnectionFactory connectionFactory() {
            // create=false connects to the broker from startBroker instead of creating a new
            // embedded one.
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://redelivery-test?create=false");
            // ActiveMQ refuses to deserialize ObjectMessage payloads from untrusted packages.
            // These two packages cover String and the test's Redelivery payload.
            factory.setTrustedPackages(Arrays.asList("java.lang", "ru.prirario.commons"));
            return new CachingConnectionFactory(factory);
        }

        @Bean
        JmsTemplate jmsTemplate(CachingConnectionFactory connectionFactory) {
            JmsTemplate jmsTemplate = new JmsTemplate(connectionFactory);
            // The 5 s bound on receive makes a missing fail-queue message come back as null
            // instead of hanging.
            jmsTemplate.setReceiveTimeout(5000);
            return jmsTemplate;
        }

        @Bean
        PaymentMDP paymentMDP() {
            PaymentMDP mdp = new PaymentMDP();
            mdp.setFailQueueName("payments.fail");
            return mdp;
        }
    }

    static class PaymentMDP extends RedeliveringMDP {
        PaymentMDP() {
            // Listens on the payments queue with 2 redeliveries and a 300 ms multiply formula; the
            // test expects waits of at least 300 and 600 ms.
            super("payments", 2, new MultiplyRedeliveredTimeoutFormula(300L));
        }

        @Override
        public void redeliveredOperation(Message message) throws Exception {
            Serializable object = ((ObjectMessage) message).getObject();
            String name = object instanceof Redelivery ? ((Redelivery) object).name : (String) object;
            // The first delivery has no REDELIVERY_COUNT property and counts as attempt 0.
            int attempt = message.propertyExists("REDELIVERY_COUNT") ? message.getIntProperty("REDELIVERY_COUNT") : 0;
            events.add(name + ":" + attempt);
            if (name.startsWith("fail")) {
                // Throwing this exception is what leads to redelivery, and then to onFinalFail, in
                // this test.
                throw new RetryDeliveryException("payment failed");
            }
        }

        @Override
        protected void onFinalFail(Message message, Exception e, String errorDescription) {
            try {
                Serializable object = ((ObjectMessage) message).getObject();
                String name = object instanceof Redelivery ? ((Redelivery) object).name : (String) object;
                events.add("final:" + name + ":" + errorDescription);
            } catch (Exception ex) {
                // getObject throws a checked JMSException that onFinalFail cannot declare, so it
                // is rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Payload carrying its own attempt limit and delay formula. PaymentMDP reads its name field
     * directly.
     */
    static class Redelivery implements IRedeliveryTO {
        final String name;
        private final Integer maxAttempts;
        private final RedeliveredTimeoutFormula formula;

        Redelivery(String name, Integer maxAttempts, RedeliveredTimeoutFormula formula) {
            this.name = name;
            this.maxAttempts = maxAttempts;
            this.formula = formula;
        }

        @Override
        public Integer getMaxAttempts() {
            return maxAttempts;
        }

        @Override
        public RedeliveredTimeoutFormula getRedeliveredTimeoutFormula() {
            return formula;
        }
    }
}

/*
 * Boots a Spring context holding a DataSource, a keepalive, a database lock provider, the
 * executor-builder wrapper, a retriable service and a retriable bean. The first test checks that
 * the context starts the service, and that a task submitted with a new PaymentRetriable instance
 * is run by the context's bean. The second test checks the builder the wrapper hands out and a
 * foreground pool that must run two tasks at once.
 */
package ru.prirario.commons.cluster.retry.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.prirario.commons.cluster.TestEnvironment;
import ru.prirario.commons.cluster.TestEnvironment.Payment;
import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.DatabaseSLockProvider;
import ru.prirario.commons.cluster.lock.SLockProvider;

public class RetriableServiceSpringTest {

    static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void lifecycleStartsServiceAndFactoryFindsRetriableBean() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RetryConfiguration.class)) {
            PaymentRetryService service = context.getBean(PaymentRetryService.class);
            // No start call is made here, so the context lifecycle must have started the service.
            assertTrue(service.isRunning());
            service.retriableExecutor.execute(new Payment("spring", 7), new PaymentRetriable(),
                    new Date(System.currentTimeMillis() + 500));
            // PaymentRetriable keeps Object's identity hashCode, so an equal hash means the
            // context bean ran the task, not the instance passed to execute.
            assertEquals("spring:7:" + context.getBean(PaymentRetriable.class).hashCode(), events.poll(15, TimeUnit.SECONDS));
        }
    }

    @Test
    public void helperTakesCoreSizeThenQueueCapacity() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RetryConfiguration.class)) {
            RetriableExecutorBuilderSpringWrapper wrapper = context.getBean(RetriableExecutorBuilderSpringWrapper.class);
            // The wrapper's builder in this context is expected to reject withEncryption with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> wrapper.newRetriableExecutor().withEncryption());

            RetriableExecutor executor = wrapper.newRetriableExecutor().withQueueName("pool-sizes")
                    .withForegroundPool(2, 1).build();
            executor.start();
            CountDownLatch running = new CountDownLatch(2);
            CountDownLatch release = new CountDownLatch(1);
            AbstractRetriable<Payment> blocking = new AbstractRetriable<Payment>(1, 100) {
                @Override
                public void execute(RetriableContext<Payment> retriableContext) throws Exception {
                    running.countDown();
                    // Holds its pool thread until release. The finally block counts release down
                    // before destroyAndWait, so shutdown is not left waiting on blocked tasks.
                    release.await();
                }
            };
            try {
                executor.execute(new Payment("first", 1), blocking);
                executor.execute(new Payment("second", 2), blocking);
                assertTrue(running.await(5, TimeUnit.SECONDS));
            } finally {
                release.countDown();
                executor.destroyAndWait();
            }
        }
    }

    @Configuration
    static class RetryConfiguration {
        @Bean
        DataSource dataSource() {
            return TestEnvironment.dataSource();
        }

        /**
         * initMethod and destroyMethod tie start and destroy to the context, so closing it in
         * try-with-resources stops these beans.
         */
        @Bean(initMethod = "start", destroyMethod = "destroy")
        KeepaliveService keepaliveService(DataSource dataSource) {
            return new KeepaliveService(dataSource, 1, 2);
        }

        @Bean(initMethod = "start", destroyMethod = "destroy")
        SLockProvider lockProvider(DataSource dataSource, KeepaliveService keepaliveService) {
            return new DatabaseSLockProvider(dataSource, keepaliveService);
        }

        @Bean
        RetriableExecutorBuilderSpringWrapper retriableExecutorBuilder() {
            return new RetriableExecutorBuilderSpringWrapper();
        }

        @Bean
        PaymentRetryService paymentRetryService() {
            return new PaymentRetryService();
        }

        @Bean
        PaymentRetriable paymentRetriable() {
            return new PaymentRetriable();
        }
    }

    static class PaymentRetryService extends AbstractRetriableService {
        PaymentRetryService() {
            super(2, "spring-payments");
        }
    }

    public static class PaymentRetriable extends AbstractRetriable<Payment> {
        public PaymentRetriable() {
            super(3, 100);
        }

        @Override
        public void execute(RetriableContext<Payment> context) {
            events.add(context.getData().id + ":" + context.getData().amount + ":" + hashCode());
        }
    }
}

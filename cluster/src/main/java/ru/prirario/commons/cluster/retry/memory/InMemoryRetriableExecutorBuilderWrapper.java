/*
 * Supplies a fluent builder that collects foreground and background pool settings and a queue
 * name, then creates an InMemoryRetriableExecutor from them. Each newRetriableExecutor call
 * returns a new builder with its own state. The check interval, encryption and retriable factory
 * options are accepted but have no effect.
 */
package ru.prirario.commons.cluster.retry.memory;

import java.util.concurrent.TimeUnit;

import ru.prirario.commons.cluster.retry.db.RetriableExecutor;
import ru.prirario.commons.cluster.retry.db.RetriableExecutorBuildHelper;
import ru.prirario.commons.cluster.retry.db.RetriableExecutorBuilderWrapper;
import ru.prirario.commons.cluster.retry.db.RetriableFactory;
import ru.prirario.commons.cluster.retry.db.ThreadPoolConfig;

public class InMemoryRetriableExecutorBuilderWrapper implements RetriableExecutorBuilderWrapper {

    @Override
    public RetriableExecutorBuildHelper newRetriableExecutor() {
        return new RetriableExecutorBuildHelper() {
            private ThreadPoolConfig foregroundThreadPoolConfig;
            private ThreadPoolConfig backgroundThreadPoolConfig;

            private String queueName;

            @Override
            public RetriableExecutorBuildHelper withForegroundPool(int queueSize, int threadsCount) {
                // Arguments arrive as queue size first, then thread count, and are passed on in
                // that order.
                this.foregroundThreadPoolConfig = new ThreadPoolConfig(queueSize, threadsCount);
                return this;
            }

            @Override
            public RetriableExecutorBuildHelper withBackgoundPool(int queueSize, int threadsCount) {
                this.backgroundThreadPoolConfig = new ThreadPoolConfig(queueSize, threadsCount);
                return this;
            }

            @Override
            public RetriableExecutorBuildHelper withQueueName(String queueName) {
                this.queueName = queueName;
                return this;
            }

            @Override
            public RetriableExecutor build() {
                // build does not start the executor; the caller must call start. A pool that was
                // never configured stays null and makes start fail with a NullPointerException
                // when it reads the thread count.
                return new InMemoryRetriableExecutor(
                        foregroundThreadPoolConfig,
                        backgroundThreadPoolConfig,
                        queueName
                );
            }

            // Returns the same builder unchanged, so chained calls keep working.
            @Override
            public RetriableExecutorBuildHelper withCheckInterval(int duration, TimeUnit timeUnit) {
                // not supported
                return this;
            }

            @Override
            public RetriableExecutorBuildHelper withEncryption() {
                // not supported
                return this;
            }

            @Override
            public RetriableExecutorBuildHelper withRetriableFactory(RetriableFactory retriableFactory) {
                // not supported
                return this;
            }
        };
    }
}

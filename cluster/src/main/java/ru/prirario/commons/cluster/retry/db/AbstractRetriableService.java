/*
 * Base for services that run a database-backed retry queue. A subclass supplies the poll interval,
 * the queue name and an optional factory, and once injection is done the injected builder wrapper
 * turns them into a RetriableExecutor. The lifecycle is init, then start, then stop. Start and
 * stop delegate to the executor and flip a volatile flag that isRunning reports to other threads.
 */
package ru.prirario.commons.cluster.retry.db;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.prirario.commons.cluster.lock.DatabaseSLockProvider;
import ru.prirario.commons.cluster.lock.SLockProvider;
import ru.prirario.commons.cluster.retry.RetryService;

public abstract class AbstractRetriableService implements RetryService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractRetriableService.class);

    private int checkIntervalSeconds;
    private String queueName;
    private RetriableFactory retriableFactory;

    @Autowired
    private RetriableExecutorBuilderWrapper retriableExecutorBuilder;
    @Resource
    private SLockProvider lockProvider;

    protected RetriableExecutor retriableExecutor;
    private volatile boolean started;

    public AbstractRetriableService(int checkIntervalSeconds, String queueName) {
        this(checkIntervalSeconds, queueName, null);
    }

    public AbstractRetriableService(int checkIntervalSeconds, String queueName, @Nullable RetriableFactory retriableFactory) {
        this.checkIntervalSeconds = checkIntervalSeconds;
        this.queueName = queueName;
        this.retriableFactory = retriableFactory;
    }

    @PostConstruct
    public void init() {
        // Only logs a warning when the lock provider is not the database-backed kind; building
        // goes on regardless.
        if (!(lockProvider instanceof DatabaseSLockProvider))
            logger.warn(String.format("%s requires lockProvider of class %s but was found %s", getClass().getSimpleName(), DatabaseSLockProvider.class, lockProvider.getClass()));

        // Pool sizes are fixed here: 5 background and 10 foreground core threads, each with a
        // 250-slot work queue.
        RetriableExecutorBuildHelper builder = retriableExecutorBuilder.newRetriableExecutor()
            .withQueueName(queueName)
            .withBackgoundPool(5, 250)
            .withForegroundPool(10, 250)
            .withCheckInterval(checkIntervalSeconds, TimeUnit.SECONDS);

        // When no factory was passed, the builder is left with its own default factory.
        if (retriableFactory != null)
            builder.withRetriableFactory(retriableFactory);

        retriableExecutor = builder.build();
    }

    public void start() {
        retriableExecutor.start();
        // The flag is set only after the executor has started, so isRunning never reports true
        // before start returns.
        started = true;
    }

    @Override
    public void stop() {
        started = false;
        retriableExecutor.destroy();
    }

    public boolean isRunning() {
        return started;
    }
}

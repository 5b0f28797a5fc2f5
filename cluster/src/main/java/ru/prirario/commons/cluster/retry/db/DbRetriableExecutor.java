/*
 * Database-backed RetriableExecutor that wires one RetriableDao for the queue into a processor,
 * which runs or persists tasks, and into a scheduler that also receives that same processor. Both
 * share one serializer, so data is encoded the same way when written and when read. Each call to
 * execute first checks that the data survives a serialization round trip, then hands it to the
 * processor.
 */
package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.SLockProvider;
import ru.prirario.commons.encrypt.CryptoService;

public class DbRetriableExecutor implements RetriableExecutor {
    private final RetriableProcessor retryProcessor;
    private final RetriableScheduler retriableScheduler;
    private final RetriableDataSerializer serializer;
    /**
     * Concurrent set of data classes that have already passed the round-trip check, so each class
     * is tested once per executor.
     */
    private final Set<Class> serializationCheckedClasses;
    private boolean isStarted;

    DbRetriableExecutor(KeepaliveService keepaliveService, DataSource dataSource, CryptoService cryptoService, ThreadPoolConfig foregroundConfig, ThreadPoolConfig backgroundConfig, SLockProvider databaseSLockProvider, RetriableFactory retriableFactory, int checkIntervalSeconds, String queueName) {
        RetriableDao retriableDao = new RetriableDao(dataSource, queueName);
        this.serializer = new RetriableDataSerializer(cryptoService);
        this.serializationCheckedClasses = Collections.newSetFromMap(new ConcurrentHashMap<>());
        this.retryProcessor = new RetriableProcessor(keepaliveService, retriableDao, serializer, foregroundConfig, backgroundConfig, queueName);
        this.retriableScheduler = new RetriableScheduler(keepaliveService, retriableDao, serializer, databaseSLockProvider, retriableFactory, retryProcessor, checkIntervalSeconds, queueName);
    }

    @Override
    public synchronized void start() {
        // The synchronized guard makes repeated start calls a no-op; the scheduler is started
        // before the processor.
        if (!isStarted) {
            retriableScheduler.start();
            retryProcessor.start();

            isStarted = true;
        }
    }

    @Override
    public void destroy() {
        destroy(false);
    }

    @Override
    public void destroyAndWait() {
        destroy(true);
    }

    /**
     * The scheduler is stopped first and the processor shut down after it; wait chooses between
     * the blocking and non-blocking shutdown of the processor.
     */
    private void destroy(boolean wait) {
        retriableScheduler.stop();
        retryProcessor.shutdown(wait);
    }

    @Override
    public <T> void execute(T data, Retriable<T> retriable) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(retriable, "retriable");
        checkSerialization(data);

        retryProcessor.executeOriginal(data, (Retriable) retriable);
    }

    @Override
    public <T> void execute(T data, Retriable<T> retriable, Date launchDate) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(retriable, "retriable");
        Objects.requireNonNull(launchDate, "launchDate");
        // The launch date must be strictly later than the current time, so a date equal to the
        // current millisecond is rejected.
        Preconditions.checkArgument(new Date().before(launchDate), "launchDate must be in future");
        checkSerialization(data);

        retryProcessor.persistOriginal(data, (Retriable) retriable, launchDate);
    }

    /**
     * Serializes and deserializes once per class, so an unserializable type fails in the caller's
     * thread before anything runs or is stored. The class is recorded only after the round trip
     * succeeds, so a failing class is checked again on every call. Two threads may check the same
     * new class at once, which only repeats the work.
     */
    private <T> void checkSerialization(T data) {
        if (!serializationCheckedClasses.contains(data.getClass())) {
            serializer.deserialize(serializer.serialize(data), data.getClass());
            serializationCheckedClasses.add(data.getClass());
        }
    }
}

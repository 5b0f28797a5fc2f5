/*
 * Keeps session wrappers in a concurrent map owned by this instance and drops expired ones on a
 * background single-thread schedule. Writes first run the original value through the Serializer,
 * so anything it throws stops the write before the map changes. Reads hand back the wrapper held
 * in the map, and updates and touches change that wrapper in place. Expiry is judged only by each
 * wrapper's isExpired: touch and updateValue refuse expired entries, while get returns whatever is
 * stored until cleanUp removes it.
 */
package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.Serializer;
import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.Threads;

/**
 * Хранит сессии в памяти сервиса. Не надежно (при рестарте данные потеряются, при использовании активного-активного режима данные
 * отдельно хранятся на каждой ноде), но быстро.
 */
public class InMemorySessionPersister implements SessionPersister {

    private static final Logger logger = LoggerFactory.getLogger(InMemorySessionPersister.class);

    /**
     * Values are the live wrappers themselves, so a change made to a wrapper returned by get is
     * seen by every later reader of the same key.
     */
    private final ConcurrentMap<SessionPersistenceKey, SessionPersistenceValue> sessions = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executorService;

    private final Serializer serializer;

    /**
     * Создает новый {@link InMemorySessionPersister} с настройками фоновой очистки от старых значений с периодом 30 минут.
     */
    public InMemorySessionPersister() {
        this(DEFAULT_CLEAN_UP_INTERVAL_SECONDS);
    }

    /**
     * Создает новый {@link InMemorySessionPersister} с настройками фоновой очистки от старых значений.
     *
     * @param cleanUpIntervalSeconds определяет период очистки старых значений в фоновом потоке
     */
    public InMemorySessionPersister(int cleanUpIntervalSeconds) {
        Preconditions.checkArgument(cleanUpIntervalSeconds > 0, "cleanUpIntervalSeconds must be positive");
        this.serializer = new Serializer();
        this.executorService = ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("inmemory-session-cleaner"));
        // With a fixed delay, each run starts a full interval after the previous scan ends. The
        // first scan also waits one interval, so with the default 1800 seconds nothing is purged
        // during the first 30 minutes.
        this.executorService.scheduleWithFixedDelay(this::cleanUp,
                cleanUpIntervalSeconds, cleanUpIntervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void put(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        checkSerialization(value);
        sessions.put(key, value);
    }

    @Override
    public boolean putIfAbsent(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        checkSerialization(value);
        // ConcurrentMap.putIfAbsent returns the existing value when the key is taken. Any entry
        // already present, even an expired one not yet cleaned up, makes this return false and
        // stays in place.
        SessionPersistenceValue oldValue = sessions.putIfAbsent(key, value);
        return oldValue == null;
    }

    @Override
    public <T extends Serializable> boolean updateValue(SessionPersistenceKey key, T originalValue) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(originalValue, "originalValue");
        checkSerialization(originalValue);
        SessionPersistenceValue persistenceValue = sessions.get(key);
        // A missing or expired entry yields false and nothing is stored, so updateValue never
        // creates a session.
        if (persistenceValue != null && !persistenceValue.isExpired()) {
            // Replacing the wrapped value leaves the creation time as it was, so write-based
            // expiry still counts from when the wrapper was built. The following touch resets only
            // the access-based deadline.
            persistenceValue.updateOriginalValue(originalValue);
            persistenceValue.touch();
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public <T extends Serializable> SessionPersistenceValue<T> get(SessionPersistenceKey key, Class<T> clazz) {
        Objects.requireNonNull(key, "key");
        // The class argument is not used here and expiry is not checked; SessionService.get tests
        // isExpired itself.
        return sessions.get(key);
    }

    @Override
    public boolean remove(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        return sessions.remove(key) != null;
    }

    @Override
    public boolean touch(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        SessionPersistenceValue persistenceValue = sessions.get(key);
        if (persistenceValue != null && !persistenceValue.isExpired()) {
            persistenceValue.touch();
            return true;
        }
        return false;
    }

    /**
     * Очищает место от сессий, которые перестали быть актуальны. Фоновый процесс. Если поток прерван, то очистка
     * прекращается.
     */
    @Override
    public void cleanUp() {
        logger.debug("Size(InMemorySessions) = " + sessions.size());
        Iterator<Map.Entry<SessionPersistenceKey, SessionPersistenceValue>> iterator = sessions.entrySet().iterator();
        // The interrupt check lets a scan stop midway. Iterating a ConcurrentHashMap does not
        // throw on concurrent writes, and iterator.remove deletes the current entry from the map
        // itself.
        while (iterator.hasNext() && !Thread.currentThread().isInterrupted()) {
            if (iterator.next().getValue().isExpired()) {
                iterator.remove();
            }
        }
    }

    @Override
    public SessionPersisterType getType() {
        return SessionPersisterType.IN_MEMORY;
    }

    @Override
    public void shutdown() {
        this.executorService.shutdownNow();
    }

    private void checkSerialization(SessionPersistenceValue value) {
        checkSerialization(value.getOriginalValue());
    }

    private void checkSerialization(Object originalValue) {
        serializer.serialize(originalValue);
    }
}

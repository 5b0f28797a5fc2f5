/*
 * Keeps session values in maps supplied by the caller, one map per alias, looked up first by alias
 * and then by key. Expiry is decided by each value's isExpired: update and touch ignore expired
 * entries, get returns them unchecked, and cleanUp walks every map removing them. The maps are not
 * created by this class, and shutdown has nothing to stop.
 */
package ru.prirario.commons.cluster.session;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import ru.prirario.commons.concurrent.ThreadSafe;

@Deprecated
@ThreadSafe
public class HazelcastSessionPersister implements SessionPersister {
    private final Map<String, Map<String, SessionPersistenceValue>> namedMaps;

    public HazelcastSessionPersister(Map<String, ? extends Map<String, ?>> predefinedMaps) {
        // Unchecked cast through the raw Map type: every stored value is assumed to be a
        // SessionPersistenceValue.
        this.namedMaps = (Map<String, Map<String, SessionPersistenceValue>>) (Map) predefinedMaps;
    }

    @Override
    public void put(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        Map<String, SessionPersistenceValue> map = getMap(key);
        map.put(key.getKey(), value);
    }

    @Override
    public boolean putIfAbsent(SessionPersistenceKey key, SessionPersistenceValue value) {
        Checks.requireKeyValue(key, value);
        Map<String, SessionPersistenceValue> map = getMap(key);
        // Any existing entry, expired or not, makes this return false.
        SessionPersistenceValue oldValue = map.putIfAbsent(key.getKey(), value);
        return oldValue == null;
    }

    @Override
    public <T extends Serializable> boolean updateValue(SessionPersistenceKey key, T originalValue) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(originalValue, "originalValue");

        Map<String, SessionPersistenceValue> map = getMap(key);
        SessionPersistenceValue persistenceValue = map.get(key.getKey());
        if (persistenceValue != null && !persistenceValue.isExpired()) {
            persistenceValue.updateOriginalValue(originalValue);
            persistenceValue.touch();
            // The changed value is put back so that maps which hand out copies also store the
            // change.
            map.put(key.getKey(), persistenceValue);
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public <T extends Serializable> SessionPersistenceValue<T> get(SessionPersistenceKey key, Class<T> clazz) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(clazz, "clazz");
        Map<String, SessionPersistenceValue> map = getMap(key);
        //noinspection unchecked
        return map.get(key.getKey());
    }

    @Override
    public boolean remove(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        Map<String, SessionPersistenceValue> map = getMap(key);
        return map.remove(key.getKey()) != null;
    }

    @Override
    public boolean touch(SessionPersistenceKey key) {
        Objects.requireNonNull(key, "key");
        Map<String, SessionPersistenceValue> map = getMap(key);
        SessionPersistenceValue persistenceValue = map.get(key.getKey());
        if (persistenceValue != null && !persistenceValue.isExpired()) {
            persistenceValue.touch();
            map.put(key.getKey(), persistenceValue);
            return true;
        }
        return false;
    }

    @Override
    public void cleanUp() {
        for (Map<String, SessionPersistenceValue> map : namedMaps.values()) {
            for (String key : map.keySet()) {
                SessionPersistenceValue value = map.get(key);
                if (value != null && value.isExpired()) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // value, so an entry replaced after the read is kept.
                    map.remove(key, value);
                }
            }
        }
    }

    @Override
    public SessionPersisterType getType() {
        return SessionPersisterType.HAZELCAST;
    }

    @Override
    public void shutdown() {
    }

    private Map<String, SessionPersistenceValue> getMap(SessionPersistenceKey key) {
        Map<String, SessionPersistenceValue> map = namedMaps.get(key.getAlias());
        if (map == null) {
            // An alias without a configured map is a caller error, reported for every operation
            // that uses that alias.
            throw new IllegalArgumentException("No hazelcast map with id = " + key.getAlias() + " was found");
        }
        return map;
    }
}

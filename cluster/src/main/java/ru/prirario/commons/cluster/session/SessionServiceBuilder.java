package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Конструктор для {@link SessionService}.
 *
 * <p>Пример стандартной конструкции:
 *
 * <pre>
 * {@code
 *   SessionServiceBuilder builder = new SessionServiceBuilder(persisters);
 *   SessionService<String> service = builder
 *     .expireAfterWrite(1, TimeUnit.HOURS)
 *     .alias(String.class, "myStringSession")
 *     .persisterType(SessionPersisterType.IN_MEMORY)
 *     .build();
 * }</pre>
 *
 * @see SessionService
 * @see SessionServiceBuilderFactory
 */
public class SessionServiceBuilder<T extends Serializable> {

    private final Collection<SessionPersister> persisters;

    /**
     * Stays null unless expireAfterAccess was called, and is handed to SessionService as is.
     */
    @Nullable
    private Long expireAfterAccessMillis;

    /**
     * Stays null unless expireAfterWrite was called.
     */
    @Nullable
    private Long expireAfterWriteMillis;

    private String alias;

    private SessionPersisterType persisterType;

    private Class<T> clazz;

    public SessionServiceBuilder(Collection<SessionPersister> persisters) {
        this.persisters = Objects.requireNonNull(persisters, "persisters");
    }

    /**
     * Указывает максимальное время, после которого текущая сессия будет удалена
     * с момента создания сессии.
     *
     * <p>Если {@link #expireAfterAccess(long, TimeUnit)} метод также будет использоваться,
     * выбирается минимальное из двух значений.
     *
     * @param duration положительная длительность хранения
     */
    public SessionServiceBuilder expireAfterWrite(long duration, TimeUnit unit) {
        // Zero or negative durations fail with IllegalArgumentException. A null unit fails on
        // toMillis below.
        Preconditions.checkArgument(duration > 0, "duration must be positive");
        // Stored in milliseconds: 1 HOURS gives 3600000. A later call replaces the earlier value.
        this.expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    /**
     * Указывает максимальное время, после которого текущая сессия будет удалена
     * с момента последнего доступа, то есть метод {@link SessionService#touch(String)}.
     * Данный метод инициируется вызовом {@link SessionService#get(String)}.
     *
     * <p>Если {@link #expireAfterWrite(long, TimeUnit)} метод также будет использоваться,
     * выбирается минимальное из двух значений.
     *
     * @param duration положительная длительность хранения
     */
    public SessionServiceBuilder expireAfterAccess(long duration, TimeUnit unit) {
        Preconditions.checkArgument(duration > 0, "duration must be positive");
        this.expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    /**
     * Указывает тип значения сессии и его идентификатор.
     */
    public SessionServiceBuilder alias(Class<T> clazz, String alias) {
        this.clazz = Objects.requireNonNull(clazz, "clazz");
        this.alias = Objects.requireNonNull(alias, "alias");
        return this;
    }

    /**
     * Конфигурирует тип сессии сервиса.
     */
    public SessionServiceBuilder persisterType(SessionPersisterType persisterType) {
        this.persisterType = Objects.requireNonNull(persisterType, "persisterType");
        return this;
    }

    /**
     * Возвращает сессию в соответствии с конфигурированным типом, указанной меткой и временем хранения.
     *
     * @throws NullPointerException если {@code persisterType}, {@code alias} или {@code clazz} не был указан
     * @throws IllegalStateException если хранилище сессий указанного типа не сконфигурировано
     */
    public SessionService<T> build() {
        // The setters are optional, so the required fields are checked again here.
        Objects.requireNonNull(persisterType, "persisterType");
        Objects.requireNonNull(alias, "alias");
        Objects.requireNonNull(clazz, "clazz");
        // findAny picks an unspecified one if several persisters report the same type. Keep one
        // persister per type.
        SessionPersister persister = persisters.stream()
                .filter(p -> p.getType() == persisterType)
                .findAny()
                .orElseThrow(() ->
                        new IllegalStateException(String.format("SessionPersister of type [%s] is not configured", persisterType)));
        return new SessionService<>(persister, clazz, alias, expireAfterAccessMillis, expireAfterWriteMillis);
    }
}

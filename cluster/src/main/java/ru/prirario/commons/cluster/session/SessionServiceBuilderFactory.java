package ru.prirario.commons.cluster.session;

import com.google.common.base.Preconditions;

import java.util.Collection;

/**
 * Фабрика для {@link SessionServiceBuilder}. Доступна как bean.
 *
 * <p>Пример стандартной конструкции:
 *
 * <pre>
 * {@code
 *   @Autowired
 *   private SessionServiceBuilderFactory builderFactory;
 *
 *   SessionServiceBuilder middleServiceBuilder = builderFactory.newInstance();
 *   SessionService<String> otherSession = middleServiceBuilder
 *     .expireAfterWrite(1, TimeUnit.HOURS)
 *     .alias(String.class, "myStringSession")
 *     .persisterType(SessionPersisterType.IN_MEMORY)
 *     .build();
 * }</pre>
 *
 * @see SessionServiceBuilder
 */
public class SessionServiceBuilderFactory {

    /**
     * Null is accepted here. The checks are deferred to newInstance.
     */
    private final Collection<SessionPersister> persisters;

    public SessionServiceBuilderFactory(Collection<SessionPersister> persisters) {
        this.persisters = persisters;
    }

    /**
     * Возвращает новый инстанс {@link SessionServiceBuilder}.
     */
    public SessionServiceBuilder newInstance() {
        // Null means no persister collection was supplied.
        Preconditions.checkState(persisters != null, "%s is not registered as spring bean", getClass());
        Preconditions.checkState(!persisters.isEmpty(), "No beans of type %s were found in Spring context", SessionPersister.class);
        // Comparing the distinct type count with the size means each SessionPersisterType maps to
        // at most one persister.
        Preconditions.checkState(persisters.stream().map(SessionPersister::getType).distinct().count() == persisters.size(),
                "There can't be SessionPersisters with the same type, but was %s", persisters);
        return new SessionServiceBuilder(persisters);
    }
}

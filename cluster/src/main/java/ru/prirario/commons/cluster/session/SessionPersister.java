package ru.prirario.commons.cluster.session;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

import ru.prirario.commons.concurrent.ThreadSafe;

/**
 * Хранит сессии, которые представлены в виде значений, одновременно изменяемые несколькими приложениями.
 * Данный класс является потокобезопасным.
 */
@ThreadSafe
public interface SessionPersister {

    /**
     * Default period in seconds between background clean-up runs: 1800 s is 30 minutes. The
     * no-argument InMemorySessionPersister constructor uses it. It only sets how often expired
     * entries are purged. Each value's own expireAfterAccess and expireAfterWrite limits decide
     * when a session expires.
     */
    int DEFAULT_CLEAN_UP_INTERVAL_SECONDS = 1800;

    /**
     * Сохраняет или перезаписывает значение для сессии.
     * Для перезаписи необходимо использовать {@link #updateValue(SessionPersistenceKey, Serializable)}.
     *
     * @param key уникальный составной ключ сессии
     * @param value значение для сессии
     */
    void put(SessionPersistenceKey key, SessionPersistenceValue value);

    /**
     * Сохраняет значение для сессии, если такая еще не была определена.
     *
     * @param key уникальный составной ключ сессии
     * @param value значение для сессии
     * @return {@code true} если сессия была успешно создана, иначе {@code false}
     */
    boolean putIfAbsent(SessionPersistenceKey key, SessionPersistenceValue value);

    /**
     * Заменяет сохраненное значение сессии на новое.
     *
     * @param key составной ключ сессии
     * @param originalValue оригинальное значение сессии
     * @return {@code true} если сессия была успешно обновлена, иначе {@code false}
     */
    <T extends Serializable> boolean updateValue(SessionPersistenceKey key, T originalValue);

    /**
     * Загружает обертку с сохраненным значением.
     *
     * @param key составной ключ сессии
     * @return сохраненное значение сессии или {@code null}, если такой нет
     */
    @Nullable
    <T extends Serializable> SessionPersistenceValue<T> get(SessionPersistenceKey key, Class<T> clazz);

    /**
     * Удаляет сессию.
     *
     * @param key составной ключ сессии
     * @return {@code true} если сессия была успешно удалена, иначе {@code false}
     */
    boolean remove(SessionPersistenceKey key);

    /**
     * Обновляет время последнего доступа.
     *
     * @param key составной ключ сессии
     * @return {@code true} если сессия была успешно обновлена, иначе {@code false}
     */
    boolean touch(SessionPersistenceKey key);

    /**
     * Очищает место от сессий, которые перестали быть актуальны.
     */
    void cleanUp();

    /**
     * Возвращает тип текущей реализации механизма хранения сессий.
     */
    SessionPersisterType getType();

    /**
     * Вызывается при останове приложения, для своевременной очистки ресурсов.
     */
    void shutdown();
}

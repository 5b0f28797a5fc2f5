package ru.prirario.commons.cluster.retry.db;

/**
 * Бывает так, что надо после окончания всех попыток сообщить слушателю.<br>
 * Допустим, что все попытки исчерпаны, но автор {@link Retriable} все еще хочет как то уведомить систему, что так не
 * делается.<br>
 */
public interface FailAllAttemptsHandler<T> {
    /**
     * Receives the context and the last exception once attempts are exhausted, and may throw
     * itself.
     */
    void handler(RetriableContext<T> retriableContext, Exception e) throws Exception;
}

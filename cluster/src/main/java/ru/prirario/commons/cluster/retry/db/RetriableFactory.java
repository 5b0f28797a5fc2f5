/*
 * Rebuilds a Retriable from a stored class name; implementations may throw any exception.
 */
package ru.prirario.commons.cluster.retry.db;

@FunctionalInterface
public interface RetriableFactory<T> {
  Retriable<T> create(String className) throws Exception;
}

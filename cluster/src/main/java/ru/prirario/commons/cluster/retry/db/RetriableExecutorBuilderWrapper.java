/*
 * Hands out a helper for configuring and building one retry executor.
 */
package ru.prirario.commons.cluster.retry.db;

public interface RetriableExecutorBuilderWrapper {
  @SuppressWarnings("unused")
  RetriableExecutorBuildHelper newRetriableExecutor();
}

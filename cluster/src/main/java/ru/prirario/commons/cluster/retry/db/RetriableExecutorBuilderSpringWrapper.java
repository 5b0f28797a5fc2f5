/*
 * Bridges Spring injection to RetriableExecutorBuilder. The wrapper holds injected beans and, for
 * each newRetriableExecutor call, seeds a fresh builder with the data source, keepalive service,
 * lock provider and application context. The returned helper exposes only the remaining options
 * and forwards each one to that builder; build delegates to it.
 */
package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.SLockProvider;
import ru.prirario.commons.encrypt.CryptoService;

public class RetriableExecutorBuilderSpringWrapper implements RetriableExecutorBuilderWrapper {

  @Resource
  private DataSource dataSource;

  /**
   * Optional bean: it stays null when none exists, and only withEncryption needs it.
   */
  @Autowired(required = false)
  private CryptoService cryptoService;

  @Resource
  private KeepaliveService keepaliveService;

  @Resource
  private SLockProvider lockProvider;

  @Resource
  private ApplicationContext applicationContext;

  @Override
  public RetriableExecutorBuildHelper newRetriableExecutor() {
    // The crypto service is held back by the helper and reaches the builder only if withEncryption
    // is called.
    return new RetriableExecutorBuildHelperImpl(new RetriableExecutorBuilder()
        .withDataSource(dataSource)
        .withKeepalive(keepaliveService)
        .withLockProvider(lockProvider)
        .withSpring(applicationContext),
        cryptoService);
  }

  private static class RetriableExecutorBuildHelperImpl implements RetriableExecutorBuildHelper {
    private final CryptoService cryptoService;
    private final RetriableExecutorBuilder retriableExecutorBuilder;

    private RetriableExecutorBuildHelperImpl(RetriableExecutorBuilder retriableExecutorBuilder, CryptoService cryptoService) {
      this.retriableExecutorBuilder = retriableExecutorBuilder;
      this.cryptoService = cryptoService;
    }

    /**
     * Arguments arrive as thread count, then queue capacity, and are swapped for the builder,
     * which takes queue size first. For example, withForegroundPool(4, 50) yields 4 threads and a
     * queue of 50.
     */
    @Override
    public RetriableExecutorBuildHelper withForegroundPool(int coreSize, int workQueueCapacity) {
      retriableExecutorBuilder.withForegroundPool(workQueueCapacity, coreSize);
      return this;
    }

    /**
     * Same argument swap as the foreground pool.
     */
    @Override
    public RetriableExecutorBuildHelper withBackgoundPool(int coreSize, int workQueueCapacity) {
      retriableExecutorBuilder.withBackgoundPool(workQueueCapacity, coreSize);
      return this;
    }

    @Override
    public RetriableExecutorBuildHelper withCheckInterval(int duration, TimeUnit timeUnit) {
      retriableExecutorBuilder.withCheckInterval(duration, timeUnit);
      return this;
    }

    @Override
    public RetriableExecutorBuildHelper withQueueName(String queueName) {
      retriableExecutorBuilder.withQueueName(queueName);
      return this;
    }

    /**
     * Throws IllegalStateException when no CryptoService bean was injected.
     */
    @Override
    public RetriableExecutorBuildHelper withEncryption() {
      Preconditions.checkState(cryptoService != null, "encryption requires a CryptoService bean");
      retriableExecutorBuilder.withCryptoService(cryptoService);
      return this;
    }

    @Override
    public RetriableExecutorBuildHelper withRetriableFactory(RetriableFactory retriableFactory) {
      retriableExecutorBuilder.withRetriableFactory(retriableFactory);
      return this;
    }

    /**
     * Each helper wraps one builder, so building twice from the same helper runs build on the same
     * builder again.
     */
    @Override
    public RetriableExecutor build() {
      return retriableExecutorBuilder.build();
    }
  }
}

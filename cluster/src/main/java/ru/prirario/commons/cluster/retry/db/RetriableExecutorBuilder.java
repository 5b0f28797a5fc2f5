/*
 * Collects the collaborators of a database-backed retry executor through chained setters and turns
 * them into a DbRetriableExecutor in build. Setters only store values, apart from the check
 * interval and queue name, which are validated at once. build rejects a missing data source or
 * lock provider, fills every other unset option with a default and picks the retriable factory. It
 * writes those defaults back into the builder's own fields, so a second build reuses them,
 * including the keepalive service it created and started the first time.
 */
package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.SLockProvider;
import ru.prirario.commons.encrypt.CryptoService;

/**
 * Used to configure service for tasks retrying. You can use your own Crypto Services and Keepalive services, or ignore them.
 * A missing Keepalive service is created by RetriableExecutorBuilder; without a Crypto Service no encryption is done here.
 */
@SuppressWarnings("UnusedDeclaration")
public class RetriableExecutorBuilder {
  private static final Logger logger = LoggerFactory.getLogger(RetriableExecutorBuilder.class);

  private KeepaliveService keepaliveService;

  private DataSource dataSource;

  private CryptoService cryptoService;

  private ThreadPoolConfig foregroundConfig;

  private ThreadPoolConfig backgroundConfig;

  private SLockProvider sLockProvider;

  private ApplicationContext applicationContext;

  private RetriableFactory retriableFactory;

  /**
   * Zero means unset, and build replaces it with 60. A set value is always above one second, so
   * zero never clashes with a chosen interval.
   */
  private int checkIntervalSeconds;

  /**
   * Null means unset. withQueueName never stores an empty name, so build only has to test for
   * null.
   */
  private String queueName;


  public RetriableExecutorBuilder withKeepalive(KeepaliveService keepaliveService) {
    this.keepaliveService = keepaliveService;
    return this;
  }

  public RetriableExecutorBuilder withDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
    return this;
  }

  public RetriableExecutorBuilder withCryptoService(CryptoService cryptoService) {
    this.cryptoService = cryptoService;
    return this;
  }

  /**
   * Argument order is queue size first, then thread count.
   */
  public RetriableExecutorBuilder withForegroundPool(int queueSize, int threadsCount) {
    this.foregroundConfig = new ThreadPoolConfig(queueSize, threadsCount);
    return this;
  }

  public RetriableExecutorBuilder withBackgoundPool(int queueSize, int threadsCount) {
    this.backgroundConfig = new ThreadPoolConfig(queueSize, threadsCount);
    return this;
  }

  public RetriableExecutorBuilder withLockProvider(SLockProvider lockProvider) {
    this.sLockProvider = lockProvider;
    return this;
  }

  public RetriableExecutorBuilder withSpring(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
    return this;
  }

  public RetriableExecutorBuilder withRetriableFactory(RetriableFactory retriableFactory) {
    this.retriableFactory = retriableFactory;
    return this;
  }

  /**
   * The duration is truncated to whole seconds, and Math.toIntExact throws ArithmeticException if
   * the seconds overflow an int. For example, 2 MINUTES gives 120 and passes, while 1500
   * MILLISECONDS gives 1 and is rejected, as is anything under 2 seconds.
   */
  public RetriableExecutorBuilder withCheckInterval(int duration, TimeUnit timeUnit) {
    this.checkIntervalSeconds = Math.toIntExact(timeUnit.toSeconds(duration));
    Preconditions.checkArgument(checkIntervalSeconds > 1, "check interval must be greater than a second");
    return this;
  }

  public RetriableExecutorBuilder withQueueName(String queueName) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(queueName), "queueName can't be empty");
    this.queueName = queueName;
    return this;
  }


  public RetriableExecutor build() {
    logger.info("Building retriableExecutor...");

    // Required collaborators are checked before anything is created, so a missing one fails
    // without starting a keepalive service.
    if (dataSource == null) {
      throw new IllegalArgumentException("dataSource is not specified");
    }

    if (sLockProvider == null) {
      throw new IllegalArgumentException("sLockProvider is not specified");
    }

    // The created service is started here and kept in the field, so it outlives this call and is
    // shared by later builds of this builder.
    if (keepaliveService == null) {
      logger.info("keepaliveService is not specified. It will be created from the scratch.");
      keepaliveService = new KeepaliveService(dataSource);
      keepaliveService.start();
    } else {
      logger.info("Use provided keepaliveService");
    }


    // A null cryptoService is passed on as is to the executor.
    if (cryptoService == null) {
      logger.warn("cryptoService is not specified. The encryption must be done on database level.");
    } else {
      logger.info("Use provided cryptoService");
    }

    // The foreground default is 10 threads with a queue of 100 tasks.
    if (foregroundConfig == null) {
      int threadsCount = 10;
      int queueSize = 100;
      logger.info("foregroundConfig is omitted. Use default configuration for Foreground Executor: threadsCount = {}, queueSize = {}", threadsCount, queueSize);
      foregroundConfig = new ThreadPoolConfig(queueSize, threadsCount);
    } else {
      logger.info("Configuration for Foreground Executor: threadsCount = {}, queueSize = {}",
          foregroundConfig.getThreadsCount(), foregroundConfig.getQueueSize());
    }

    // Same thread count as the foreground default, but a queue three times larger.
    if (backgroundConfig == null) {
      int threadsCount = 10;
      int queueSize = 300;
      logger.info("backgroundConfig is omitted. Use default configuration for Background Executor: threadsCount = {}, queueSize = {}", threadsCount, queueSize);
      backgroundConfig = new ThreadPoolConfig(queueSize, threadsCount);
    } else {
      logger.info("Configuration for Background Executor: threadsCount = {}, queueSize = {}",
          backgroundConfig.getThreadsCount(), backgroundConfig.getQueueSize());
    }

    if (checkIntervalSeconds == 0) {
      checkIntervalSeconds = 60;
    }
    logger.info("Database will be scanned for new tasks each {} seconds", checkIntervalSeconds);

    if (queueName == null) {
      queueName = "DEFAULT_QUEUE";
      logger.info("queueName is empty. queueName = '{}' will be used", queueName);
    } else {
      logger.info("queueName = {}", queueName);
    }


    RetriableFactory retriableFactory = getRetriableFactory();

    return new DbRetriableExecutor(keepaliveService, dataSource, cryptoService,
        foregroundConfig, backgroundConfig, sLockProvider, retriableFactory, checkIntervalSeconds, queueName);
  }

  /**
   * An explicit factory wins, then a Spring context wrapped in SpringRetriableFactory, and
   * otherwise DefaultRetriableFactory. The last two are newly created on each call.
   */
  private RetriableFactory getRetriableFactory() {
    if (retriableFactory != null) {
      logger.info("Using retriable factory: {}", retriableFactory);
      return retriableFactory;
    } else if (applicationContext != null) {
      logger.info("Spring application context is specified. You retriable implementations must be singleton Spring beans");
      return new SpringRetriableFactory(applicationContext);
    } else {
      logger.warn("applicationContext is omitted. You can't use Spring Beans as your Retriable implementations");
      return new DefaultRetriableFactory();
    }
  }
}

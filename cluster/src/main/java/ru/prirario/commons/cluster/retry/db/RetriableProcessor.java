/*
 * Persists new retry tasks and runs them on two bounded thread pools: new tasks go to the
 * foreground pool right after saving, and tasks handed back from the database go to the background
 * pool. A successful run deletes the row. A failure either moves the row to trash once attempts
 * are used up or reschedules it with a higher attempt number. When a pool rejects work, the row is
 * rescheduled for the same time and attempt so it can be picked up from the database later. start
 * must be called before any execute method, since both executors are created there.
 */
package ru.prirario.commons.cluster.retry.db;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.cluster.crypto.EncryptedBlob;
import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.retry.exception.FakeRetryException;
import ru.prirario.commons.util.Threads;

class RetriableProcessor {
  private final static Logger logger = LoggerFactory.getLogger(RetriableProcessor.class);

  private static final int BACKGROUND_SHUTDOWN_TIMEOUT = 5;

  private static final int MAX_BACKGROUND_QUEUE_SIZE = 10_000;

  private final KeepaliveService keepaliveService;

  private final RetriableDao retriableDao;

  private final RetriableDataSerializer serializer;

  private final String queueName;

  private volatile ThreadPoolExecutor foregroundExecutor;
  private volatile ThreadPoolExecutor backgroundExecutor;

  private ThreadPoolConfig foregroundConfig;
  private ThreadPoolConfig backgroundConfig;

  public RetriableProcessor(KeepaliveService keepaliveService, RetriableDao retriableDao, RetriableDataSerializer serializer, ThreadPoolConfig foregroundConfig, ThreadPoolConfig backgroundConfig, String queueName) {
    this.retriableDao = Objects.requireNonNull(retriableDao, "retriableDao");
    this.keepaliveService = Objects.requireNonNull(keepaliveService, "keepaliveService");
    this.serializer = Objects.requireNonNull(serializer, "serializer");
    this.queueName = Objects.requireNonNull(queueName, "queueName");
    this.foregroundConfig = Objects.requireNonNull(foregroundConfig, "foregroundConfig");
    this.backgroundConfig = Objects.requireNonNull(backgroundConfig, "backgroundConfig");
  }

  /**
   * Until this runs both executors are null, so executeOriginal, executeDelayed, shutdown and
   * backgroundPermittedCapacity would throw NullPointerException.
   */
  public void start() {
    foregroundExecutor = buildExecutorService(foregroundConfig, "retry-fg-" + queueName);
    backgroundExecutor = buildExecutorService(backgroundConfig, "retry-bg-" + queueName);
  }

  /**
   * Core and maximum size are equal, so each pool has a fixed thread count. Once all threads are
   * busy and the bounded queue is full, execute throws RejectedExecutionException, which the
   * callers catch.
   */
  private ThreadPoolExecutor buildExecutorService(ThreadPoolConfig config, String poolName) {
    return new ThreadPoolExecutor(config.getThreadsCount(),
        config.getThreadsCount(),
        10, TimeUnit.MINUTES,
        new ArrayBlockingQueue<>(config.getQueueSize()),
        Threads.newThreadFactory(poolName));
  }

  /**
   * The row is first saved with attempt 0 and the current time, then moved to launchDate; nothing
   * is submitted to a pool.
   */
  public void persistOriginal(Object data, Retriable<Object> retriable, Date launchDate) {
    InnerRetriableContext context = persistNew(data, retriable);
    reschedule(context.uid(), launchDate, context.attemptNumber());
  }

  public void executeOriginal(Object data, Retriable<Object> retriable) {
    InnerRetriableContext context = persistNew(data, retriable);
    String uid = context.uid();

    try {
      foregroundExecutor.execute(() -> execute(context));
    } catch (RejectedExecutionException ex) {
      logger.warn("Foreground retry queue for {} is overloaded. Task uid = {} will be launched by background process.", queueName, uid);
      // The reschedule keeps the creation time and attempt 0, leaving the row due at once instead
      // of running it now.
      runCrucial(uid, () -> {
        reschedule(uid, context.currentLaunchDate(), context.attemptNumber());
        return null;
      });
    }
  }

  public void executeDelayed(InnerRetriableContext context) {
    String uid = context.uid();
    logger.info("Launch delayed retriable task: uid = {}, plannedTime = {}, class = {}", uid, context.currentLaunchDate(), context.retriable().getClass());
    try {
      backgroundExecutor.execute(() -> execute(context));
    } catch (RejectedExecutionException ex) {
      logger.warn("Background retry queue for {} is overloaded. Task uid = {} will be launched later.", queueName, uid);
      runCrucial(uid, () -> {
        reschedule(uid, context.currentLaunchDate(), context.attemptNumber());
        return null;
      });
    }
  }

  /**
   * shutdownNow interrupts running tasks and drops queued ones in both pools; dropped tasks are
   * not rescheduled here.
   */
  public void shutdown(boolean wait) {
    foregroundExecutor.shutdownNow();
    backgroundExecutor.shutdownNow();

    // only the background executor is awaited
    if (!wait) {
      return;
    }

    try {
      logger.info("Wait {} seconds for backgroundExecutor to terminate", BACKGROUND_SHUTDOWN_TIMEOUT);
      backgroundExecutor.awaitTermination(BACKGROUND_SHUTDOWN_TIMEOUT, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.info("Interrupted... exit before backgroundExecutor terminated");
      Thread.currentThread().interrupt();
    }
  }

  private void execute(InnerRetriableContext context) {
    String uid = context.uid();
    Retriable<Object> retriable = context.retriable();
    RetriableContext<Object> retriableContext = new RetriableContext<>(context.data(), context.attemptNumber());
    try {
      retriable.execute(retriableContext);
      retriableDao.delete(uid, processId());
    } catch (Exception ex) {
      // attemptNumber counts from 0. With maxAttempts 3, a failure at attempt 2 gives 3 <= 3 and
      // trashes the task. A failure at attempt 1 gives 3 <= 2, which is false, so the task is
      // rescheduled as attempt 2.
      if (retriable.maxAttempts(retriableContext) <= context.attemptNumber() + 1) {
        boolean moved = retriableDao.moveToTrash(uid, TrashReason.ATTEMPTS_EXCEEDED, processId());
        // The handler runs only when this process actually moved the row; its own exceptions are
        // logged and swallowed.
        if (moved) {
          logger.error("Maximum number of attempts exceeded for retriable task with uid = {}. It was moved to trash.", uid);
          if (retriable instanceof FailAllAttemptsHandler) {
            logger.debug("onFailAllAttempts handler will be executed.");
            try {
              ((FailAllAttemptsHandler) retriable).handler(retriableContext, ex);
            } catch (Exception e) {
              logger.error("Exception occurred during executing onFailAllAttempts", e);
            }
          }
        }

      } else {
        runCrucial(uid, () -> {
          delay(context);
          // FakeRetryException is logged by message only, without its stack trace.
          if (ex instanceof FakeRetryException) {
            logger.warn("Exception occurred during launching attempt #{} for uid = {} with message: {}", context.attemptNumber(), uid, ex.getMessage());
          } else {
            logger.warn("Exception occurred during launching attempt #{} for uid = {}", context.attemptNumber(), uid, ex);
          }
          return null;
        });
      }
    }
  }

  /**
   * Swallows any exception from a database update so it cannot escape a pool thread or a caller,
   * and logs that the task stays marked in progress while this process is alive.
   */
  private void runCrucial(String uid, Callable callable) {
    try {
      callable.call();
    } catch (Exception e) {
      logger.error("!!! Retriable uid = {} will be marked in progress (idle) while processId = {} is alive !!!", uid, processId(), e);
    }
  }

  /**
   * Remaining slots in the background queue, capped at 10,000. For example, a queue of 300 holding
   * 120 tasks gives 180.
   */
  public int backgroundPermittedCapacity() {
    int remainingCapacity = backgroundExecutor.getQueue().remainingCapacity();
    return Math.min(MAX_BACKGROUND_QUEUE_SIZE, remainingCapacity);
  }

  /**
   * The retriable computes the next launch from the failed attempt's number; the row is then saved
   * with that number plus one.
   */
  private void delay(InnerRetriableContext context) {
    Date nextLaunch = context.retriable().next(new RetriableContext<>(context.data(), context.attemptNumber()));

    int nextAttemptNumber = context.attemptNumber() + 1;
    reschedule(context.uid(), nextLaunch, nextAttemptNumber);
  }

  /**
   * The stored class name is the runtime class of the retriable, which the fetcher later passes to
   * the factory to recreate it.
   */
  private InnerRetriableContext persistNew(Object data, Retriable<Object> retriable) {
    String uid = UUID.randomUUID().toString();
    InnerRetriableContext context = new InnerRetriableContext(retriable, data, uid, 0, new Date());
    EncryptedBlob encryptedBlob = serializer.serialize(data);

    RetriableEntity entity = new RetriableEntity()
        .setAttemptNumber(context.attemptNumber())
        .setNext(context.currentLaunchDate())
        .setUid(context.uid())
        .setClassName(retriable.getClass().getName())
        .setEncryptedData(encryptedBlob.getBlob())
        .setIv(encryptedBlob.getHexIv());

    retriableDao.save(entity, processId());

    return context;
  }

  private void reschedule(String uid, Date nextDate, int nextAttemptNumber) {
    retriableDao.reschedule(uid, nextDate, nextAttemptNumber, processId());
  }

  private String processId() {
    return keepaliveService.getProcessId();
  }
}

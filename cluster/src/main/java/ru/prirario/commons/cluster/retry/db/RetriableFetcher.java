/*
 * Claims a batch of stored retry tasks for this process and rebuilds them as runnable contexts.
 * fetch holds a cluster-wide lock, named per queue, only while it reads rows and marks them in
 * progress under this process's id. Conversion happens after the lock is released. Each row is
 * turned back into a Retriable through the factory using its stored class name, and its payload is
 * deserialized into the type argument that class gives Retriable.
 */
package ru.prirario.commons.cluster.retry.db;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanCreationNotAllowedException;
import org.springframework.core.GenericTypeResolver;

import ru.prirario.commons.cluster.crypto.EncryptedBlob;
import ru.prirario.commons.cluster.keepalive.KeepaliveService;
import ru.prirario.commons.cluster.lock.SLock;
import ru.prirario.commons.cluster.lock.SLockProvider;

class RetriableFetcher {
  private final static Logger logger = LoggerFactory.getLogger(RetriableFetcher.class);

  private final SLockProvider lockProvider;

  private final RetriableDao retriableDao;

  private final KeepaliveService keepaliveService;

  private final RetriableDataSerializer serializer;

  private final RetriableFactory retriableFactory;
  private final String queueName;

  public RetriableFetcher(KeepaliveService keepaliveService, RetriableDao retriableDao, RetriableDataSerializer serializer, SLockProvider lockProvider, RetriableFactory retriableFactory, String queueName) {
    this.lockProvider = Objects.requireNonNull(lockProvider, "lockProvider");
    this.retriableDao = Objects.requireNonNull(retriableDao, "retryDao");
    this.keepaliveService = Objects.requireNonNull(keepaliveService, "keepaliveService");
    this.serializer = Objects.requireNonNull(serializer, "serializer");
    this.retriableFactory = Objects.requireNonNull(retriableFactory, "retriableFactory");
    this.queueName = Objects.requireNonNull(queueName, "queueName");
  }

  public List<InnerRetriableContext> fetch(int fetchSize) {
    // The lock name includes the queue, so fetchers of different queues do not block each other.
    SLock lock = lockProvider.getLock("RETRY_TASKS_FETCHING_LOCK_" + queueName);
    lock.lock();
    List<RetriableEntity> retriable;
    try {
      // The DAO receives a cutoff 30 minutes before now together with this process's id.
      Date invokeByOtherProcessThreshold = Date.from(ZonedDateTime.now().minusMinutes(30L).toInstant());
      retriable = retriableDao.fetch(fetchSize, processId(), invokeByOtherProcessThreshold);
      if (retriable.isEmpty()) {
        logger.debug("No retriable found in DB");
        return Collections.emptyList();
      }
      markInProgress(retriable);

    } finally {
      // Released in finally, so the lock is freed even when the DAO throws or the batch is empty.
      lock.unlock();
    }
    return convert(retriable);
  }

  private List<InnerRetriableContext> convert(List<RetriableEntity> entities) {
    List<InnerRetriableContext> contexts = new ArrayList<>();
    boolean shutdownNow = false;
    for (RetriableEntity entity : entities) {

      try {
        Retriable<Object> retriable = (Retriable<Object>) retriableFactory.create(entity.getClassName());

        // For a class implementing Retriable<Foo>, this resolves Foo, which becomes the target
        // type for deserialization.
        Class<?> dataClass = GenericTypeResolver.resolveTypeArgument(retriable.getClass(), Retriable.class);
        Object data = serializer.deserialize(new EncryptedBlob(entity.getEncryptedData(), entity.getIv()), dataClass);

        contexts.add(new InnerRetriableContext(retriable, data, entity.getUid(), entity.getAttemptNumber(), entity.getNext()));

      } catch (BeanCreationNotAllowedException ex) {
        // the context refuses to create beans: stop converting and give the whole batch back
        shutdownNow = true;
        logger.error("Can't create spring bean for retriable task with uid = {}.", entity.getUid(), ex);

      } catch (Exception ex) {
        // Any other failure moves just this row to trash with reason CONVERSION, and the loop goes
        // on. The error is logged only if the DAO reports that the move succeeded.
        boolean moved = retriableDao.moveToTrash(entity.getUid(), TrashReason.CONVERSION, processId());
        if (moved) {
          logger.error("Can't convert retriable task with uid = {}. It was moved to trash.", entity.getUid(), ex);
        }
      }

      if (shutdownNow) {
        break;
      }
    }

    // Contexts already built in this batch are dropped, and every fetched uid is unmarked, not
    // only those after the failing row.
    if (shutdownNow) {
      unmarkInProgress(entities);
      return Collections.emptyList();
    }

    return contexts;
  }

  private void markInProgress(List<RetriableEntity> entities) {
    List<String> uids = entities.stream().map(RetriableEntity::getUid).collect(Collectors.toList());
    retriableDao.markInProgress(uids, processId());
  }

  private void unmarkInProgress(List<RetriableEntity> entities) {
    List<String> uids = entities.stream().map(RetriableEntity::getUid).collect(Collectors.toList());
    retriableDao.unmarkInProgress(uids);
  }

  /**
   * Read from the keepalive service on each call rather than cached.
   */
  private String processId() {
    return keepaliveService.getProcessId();
  }
}

package ru.prirario.commons.expirable;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.prirario.commons.util.ScheduledExecutors;
import ru.prirario.commons.util.ShortLivedStriped;
import ru.prirario.commons.util.Threads;

/**
 * Временное хранилище попыток. Время жизни попыток может быть задано для каждой попытки отдельно.
 * Метод {@link #isBlocked(String)} вернет true, если количество еще "живых" попыток >= maxInvalidAttempts
 *
 * все методы данного класса потокобезопасны, так что для использования в многопоточной среде дополнительная синхронизация не нужна
 */
public class ExpiringAttempts {
    private final static Logger logger = LoggerFactory.getLogger(ExpiringAttempts.class);
    public static final long MIN_LIFETIME = 1000;
    private int defaultMaxInvalidAttempts;
    private long defaultBlockLifetime;
    private ConcurrentHashMap<String, BlockingDeque<AdaptiveAttempt>> allAttempts = new ConcurrentHashMap<String, BlockingDeque<AdaptiveAttempt>>();
    private ConcurrentHashMap<String, Integer> maxInvalidPerDeque = new ConcurrentHashMap<String, Integer>();
    /**
     * Each instance gets its own stripes, and the counter gives them distinct names. The counter
     * is declared below, but static fields are set before any constructor runs.
     */
    private ShortLivedStriped striped = ShortLivedStriped.lock(50, "adaptive-expiring-"+ ADAPTIVE_EXPIRING_STRIPS_COUNTER.getAndIncrement());
    /**
     * 1000 * 10 * 60 = 600000 ms, i.e. ten minutes.
     */
    public static final long EXPIRING_CLEAN_PERIOD = MIN_LIFETIME * 10 * 60;
    /**
     * One thread serves the cleanup of every instance.
     */
    private static final ScheduledExecutorService CLEANER =
            ScheduledExecutors.newSingleThreadScheduledExecutor(Threads.newThreadFactory("expiring-attempts-cleaner"));

    /**
     * создание экземпляра класса
     * @param defaultMaxInvalidAttempts если {@link #addInvalidAttempt} был вызван столько раз, то {@link #isBlocked(String)} вернет true
     * @param defaultBlockLifetime время "жизни" попытки
     */
    public ExpiringAttempts(int defaultMaxInvalidAttempts, long defaultBlockLifetime) {
        if(defaultMaxInvalidAttempts < 1) {
            throw new IllegalArgumentException("must be true: defaultMaxInvalidAttempts >= 1");
        }
        if(defaultBlockLifetime < MIN_LIFETIME) {
            throw new IllegalArgumentException("too small defaultBlockLifetime. min value is "+MIN_LIFETIME);
        }
        this.defaultMaxInvalidAttempts = defaultMaxInvalidAttempts;
        this.defaultBlockLifetime = defaultBlockLifetime;
        // очистка не удерживает экземпляр: когда он больше не используется, задача снимается с расписания
        WeakReference<ExpiringAttempts> reference = new WeakReference<>(this);
        CLEANER.scheduleAtFixedRate(()->{
            ExpiringAttempts attempts = reference.get();
            if (attempts == null) {
                // An exception thrown from a fixed-rate task stops its later runs, which is how
                // the task unschedules itself.
                throw new CancellationException("expiring attempts are no longer used");
            }
            try {
                attempts.clearExpired();
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }, EXPIRING_CLEAN_PERIOD, EXPIRING_CLEAN_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * заблокирована ли данная операция
     * @param operationName название операции
     * @return true если было накоплено maxInvalidAttempts "живых" попыток
     * @see #addInvalidAttempt
     */
    public boolean isBlocked(String operationName) {
        Lock lock = striped.lock(operationName);
        try {
            // Expired attempts are dropped before counting.
            BlockingDeque<AdaptiveAttempt> attempts = clearExpired(operationName);
            if (attempts == null) return false;
            // Capacity equals the maximum, so a full deque means that many live attempts. With
            // maximum 3, three live attempts block, and the block lifts when one expires.
            return attempts.remainingCapacity() == 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * регистрация попытки для данной операции в кэше
     * @param operationName название операции
     * @see #isBlocked(String)
     */
    public void addInvalidAttempt(String operationName) {
        addInvalidAttempt(operationName, defaultMaxInvalidAttempts, defaultBlockLifetime);
    }

    /**
     * регистрация попытки для данной операции в кэше
     * @param operationName название операции
     * @param maxInvalidAttempts максимальное количество несуспешных попыток. {@link #isBlocked} вернет true, если он вызван после того,
     * как {@link #addInvalidAttempt} был вызван maxInvalidAttempts раз
     * @param blockLifetime время "жизни" попытки
     * @see #isBlocked(String)
     */
    public void addInvalidAttempt(String operationName, int maxInvalidAttempts, long blockLifetime) {
        if(maxInvalidAttempts < 1) {
            throw new IllegalArgumentException("must be true: maxInvalidAttempts >= 1");
        }
        if(blockLifetime < MIN_LIFETIME) {
            throw new IllegalArgumentException("too small blockLifetime. min value is "+MIN_LIFETIME);
        }
        Lock lock = striped.lock(operationName);
        try {
            BlockingDeque<AdaptiveAttempt> attempts = allAttempts.get(operationName);
            Integer savedMaxInvalidAttempts = maxInvalidPerDeque.get(operationName);
            // Calling with a different maximum discards earlier attempts and starts a new deque of
            // the new size.
            if (attempts == null || !savedMaxInvalidAttempts.equals(maxInvalidAttempts)) {
                attempts = new LinkedBlockingDeque<AdaptiveAttempt>(maxInvalidAttempts);
                allAttempts.put(operationName, attempts);
                maxInvalidPerDeque.put(operationName, maxInvalidAttempts);
            }
            // offer on a full deque returns false, so extra attempts are ignored. A block lasts
            // until the oldest kept attempt expires.
            attempts.offer(new AdaptiveAttempt(blockLifetime));
        } finally {
            lock.unlock();
        }
    }

    /**
     * очистка кэша попыток по данной операции
     * @param operationName название операции
     */
    public void clean(String operationName) {
        allAttempts.remove(operationName);
    }

    /**
     * очистить кэш от попыток, которые не прошли проверку {@link AdaptiveAttempt#stillBlocking()}
     */
    public void clearExpired() {
        // ConcurrentHashMap key iteration allows entries to be removed during the loop.
        for (String operationName: allAttempts.keySet()) {
            Lock lock = striped.lock(operationName);
            try {
                clearExpired(operationName);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The caller must hold the stripe lock for operationName. The deque is returned even after it
     * became empty and was removed from the map, and isBlocked then reports false.
     */
    private BlockingDeque<AdaptiveAttempt> clearExpired(String operationName) {
        BlockingDeque<AdaptiveAttempt> attempts = allAttempts.get(operationName);
        if(attempts != null) {
            Iterator<AdaptiveAttempt> iterator = attempts.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().stillBlocking()) iterator.remove();
            }
            if (attempts.isEmpty()) allAttempts.remove(operationName);
        }
        return attempts;
    }

    private class AdaptiveAttempt {
        private Date creationDate = new Date();
        private long blockLifetime;

        public AdaptiveAttempt(long blockLifetime) {
            this.blockLifetime = blockLifetime;
        }

        public boolean stillBlocking() {
            // Measured from creation by the wall clock, so a clock change shifts expiry.
            return System.currentTimeMillis() - creationDate.getTime() < blockLifetime;
        }
    }


    private static final AtomicInteger ADAPTIVE_EXPIRING_STRIPS_COUNTER = new AtomicInteger();
}

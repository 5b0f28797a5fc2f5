package ru.prirario.commons.cluster.retry.db;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Objects;

/** Нужен, чтобы во всех местах не описывать T. */
class InnerRetriableContext {
    private final Retriable<Object> retriable;
    private final Object data;
    private final String uid;
    private final int attemptNumber;
    private final Date currentLaunchDate;

    /**
     * @param data                  данные с которыми надо работать
     * @param uid                   уникальный идентификатор объекта, который нужно обработать (в рамках очереди)
     * @param attemptNumber         номер текущей попытки (0 - первая и тд)
     * @param currentLaunchDate     дата текущего запуска
     */
    public InnerRetriableContext(Retriable<Object> retriable, Object data, String uid, int attemptNumber, Date currentLaunchDate) {
        // All references are required. attemptNumber is zero-based (0 is the first attempt), and
        // negatives throw IllegalArgumentException.
        this.retriable = Objects.requireNonNull(retriable, "retriable");
        this.data = Objects.requireNonNull(data, "data");
        this.uid = Objects.requireNonNull(uid, "uid");
        Preconditions.checkArgument(attemptNumber >= 0, "attemptNumber must be zero or positive");
        this.attemptNumber = attemptNumber;
        this.currentLaunchDate = Objects.requireNonNull(currentLaunchDate, "currentLaunchDate");
    }

    public int attemptNumber() {
        return attemptNumber;
    }

    public Object data() {
        return data;
    }

    /**
     * Returns the stored Date instance itself, so changes to it are visible here.
     */
    public Date currentLaunchDate() {
        return currentLaunchDate;
    }

    /**
     * The retriable is typed with Object so callers need no type parameter.
     */
    public Retriable<Object> retriable() {
        return retriable;
    }

    public String uid() {
        return uid;
    }
}

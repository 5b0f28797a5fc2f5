package ru.prirario.commons.util;

import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Класс-утилита общих операций
 */
public class CommonUtils {
    private CommonUtils() {
    }
    /**
     * Вернуть единственный элемент коллекции, если он существует
     * @param <T> Тип элемента коллекции
     * @param collection Коллекция
     * @return Единственный элемент коллекции или null, если коллекция пустая
     * @throws IllegalArgumentException если коллекция содержит больше одного элемента
     */
    @Nullable
    public static <T> T singleOrNull(Iterable<? extends T> collection)
            throws IllegalArgumentException {
        // Reads at most two elements, so large or lazy iterables are not walked in full. The
        // collection itself must not be null.
        Iterator<? extends T> iter = collection.iterator();
        if (!iter.hasNext()) {
            return null;
        }
        T first = iter.next();
        if (iter.hasNext()) {
            throw new IllegalArgumentException("Collection has more than one element " + collection);
        }
        return first;
    }

    /**
     * Same rule as singleOrNull, but an empty collection gives Optional.empty().
     */
    @Nullable
    public static <T> Optional<T> singleOrEmpty(Iterable<? extends T> collection)
            throws IllegalArgumentException {
        Iterator<? extends T> iter = collection.iterator();
        if (!iter.hasNext()) {
            return Optional.empty();
        }
        T first = iter.next();
        if (iter.hasNext()) {
            throw new IllegalArgumentException("Collection has more than one element " + collection);
        }
        // A single null element makes Optional.of throw NullPointerException.
        return Optional.of(first);
    }

    public static String requireNonEmpty(String obj, String message) {
        // Whitespace-only strings count as empty. The input is returned unchanged so calls can be
        // chained.
        if (StringUtils.isBlank(obj)) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }
}

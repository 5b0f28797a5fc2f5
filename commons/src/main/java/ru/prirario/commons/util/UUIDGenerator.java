package ru.prirario.commons.util;

import java.util.UUID;

/**
 * Генератор уникальных идентификаторов.
 */
public class UUIDGenerator {

    private UUIDGenerator() {}

    /**
     * @return новый случайный UUID в виде строки
     */
    public static String uuid() {
        // Returns a random UUID as 36 lowercase hex characters with hyphens.
        return UUID.randomUUID().toString();
    }
}

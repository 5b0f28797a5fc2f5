package ru.prirario.commons.cluster.retry.db;

/**
 * Why a task was discarded instead of being retried.
 */
enum TrashReason {

    CONVERSION,         // Invalid task representation
    ATTEMPTS_EXCEEDED   // Maximum number of retry attempts exceeded
}

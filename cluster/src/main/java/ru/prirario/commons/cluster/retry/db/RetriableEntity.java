/*
 * Mutable holder for one RETRIABLE_TASK row as filled by fetch or read by save: the encrypted
 * payload with its IV, the implementing class name, UUID, attempt number and next run date.
 * Setters return this, so a row can be built in one chained expression.
 */
package ru.prirario.commons.cluster.retry.db;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

class RetriableEntity {
    private String className;
    /**
     * The array is stored and returned as given, not copied.
     */
    private byte[] encryptedData;
    private String iv;
    private String uid;
    private int attemptNumber;
    private Date next;

    public RetriableEntity() {

    }

    public int getAttemptNumber() {
        return attemptNumber;
    }

    public RetriableEntity setAttemptNumber(int attemptNumber) {
        this.attemptNumber = attemptNumber;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public RetriableEntity setClassName(String className) {
        this.className = className;
        return this;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public RetriableEntity setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
        return this;
    }

    public Date getNext() {
        return next;
    }

    public RetriableEntity setNext(Date next) {
        this.next = next;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public RetriableEntity setUid(String uid) {
        this.uid = uid;
        return this;
    }

    /**
     * May be null, because fetch reads the IV column with the optional reader, unlike the other
     * columns.
     */
    @Nullable
    public String getIv() {
        return iv;
    }

    public RetriableEntity setIv(String iv) {
        this.iv = iv;
        return this;
    }
}

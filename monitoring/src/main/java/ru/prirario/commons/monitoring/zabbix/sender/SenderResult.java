/*
 * Mutable holder for the counts Zabbix reports after a send, filled through setters and judged by
 * isSuccess.
 */
package ru.prirario.commons.monitoring.zabbix.sender;

/**
 * Ответ Zabbix на отправку метрик
 */
public class SenderResult {

    private int processed;
    private int failed;
    private int total;
    private float spentSeconds;

    /**
     * @return true, если Zabbix принял все отправленные метрики
     */
    public boolean isSuccess() {
        // Both checks are needed: processed 1, failed 0, total 2 still fails because one item is
        // unaccounted for. A fresh instance, with all counts at zero, counts as a success.
        return failed == 0 && processed == total;
    }

    public int getProcessed() {
        return processed;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public float getSpentSeconds() {
        return spentSeconds;
    }

    public void setSpentSeconds(float spentSeconds) {
        this.spentSeconds = spentSeconds;
    }

    @Override
    public String toString() {
        return "SenderResult{processed=" + processed + ", failed=" + failed + ", total=" + total
                + ", spentSeconds=" + spentSeconds + '}';
    }
}

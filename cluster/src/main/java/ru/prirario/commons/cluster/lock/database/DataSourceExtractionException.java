/*
 * Unchecked exception whose message names the class of the transaction manager a data source could
 * not be taken from, keeping the cause.
 */
package ru.prirario.commons.cluster.lock.database;

import org.springframework.transaction.PlatformTransactionManager;

public class DataSourceExtractionException extends RuntimeException {
    public DataSourceExtractionException(PlatformTransactionManager platformTransactionManager, Throwable cause) {
        super("Can't extract datasource from transaction manager " + platformTransactionManager.getClass(), cause);
    }
}

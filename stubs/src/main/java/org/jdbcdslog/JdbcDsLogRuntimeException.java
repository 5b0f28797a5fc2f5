package org.jdbcdslog;

/**
 * Stand-in for the jdbcdslog fork's runtime exception (the fork is not published).
 */
public class JdbcDsLogRuntimeException extends RuntimeException {

    public JdbcDsLogRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

package org.jdbcdslog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the jdbcdslog fork's connection handler (the fork is not published):
 * logs the SQL handed to the connection's statement methods and delegates every call to the target connection.
 */
public class ConnectionLoggingHandler implements InvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionLoggingHandler.class);

    private final Connection target;

    public ConnectionLoggingHandler(Connection target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0 && args[0] instanceof String
                && (method.getName().startsWith("prepare") || method.getName().equals("nativeSQL"))) {
            logger.debug("{}: {}", method.getName(), args[0]);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}

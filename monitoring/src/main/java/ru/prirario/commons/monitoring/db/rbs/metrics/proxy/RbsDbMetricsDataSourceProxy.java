/*
 * Wraps a data source so each connection it hands out is a JDK dynamic proxy that forwards every
 * call to the real connection and, once a call returns normally, reports commits and SQL strings
 * to RbsDbMetricsProxyUtils. Statements from createStatement are wrapped the same way; those from
 * prepare calls come back unwrapped, their SQL already reported at prepare time.
 */
package ru.prirario.commons.monitoring.db.rbs.metrics.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.ConnectionProxy;
import org.springframework.jdbc.datasource.DelegatingDataSource;

import ru.prirario.commons.monitoring.db.rbs.metrics.config.RbsDbMetrics;

/**
 * Источник данных, соединения которого сообщают в {@link RbsDbMetricsProxyUtils} о коммитах и текстах запросов.
 * Соединения реализуют {@link ConnectionProxy}: исходное соединение пула отдаёт getTargetConnection()
 */
public class RbsDbMetricsDataSourceProxy extends DelegatingDataSource {

    private final RbsDbMetrics metrics;

    public RbsDbMetricsDataSourceProxy(RbsDbMetrics metrics, DataSource targetDataSource) {
        super(targetDataSource);
        this.metrics = Objects.requireNonNull(metrics, "metrics");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The proxy implements only ConnectionProxy, so casting it to a driver or pool class
        // fails; getTargetConnection gives the real connection.
        return proxy(ConnectionProxy.class, obtainTargetDataSource().getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return proxy(ConnectionProxy.class, obtainTargetDataSource().getConnection(username, password));
    }

    private <T> T proxy(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type}, new MetricsHandler(target)));
    }

    private class MetricsHandler implements InvocationHandler {
        private final Object target;

        MetricsHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Answered here because the method comes from ConnectionProxy, not from Connection.
            if (method.getName().equals("getTargetConnection")) {
                return target;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            String name = method.getName();
            // Counted only after the call succeeded, so a commit that throws is not counted.
            if (target instanceof Connection && name.equals("commit")) {
                RbsDbMetricsProxyUtils.updateMetricsForCommit(metrics);
            } else if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
                // A statement's executeBatch takes no arguments and is not reported; its SQL was
                // reported at each addBatch.
                RbsDbMetricsProxyUtils.updateMetricsForStatement(metrics, (String) args[0]);
            }
            // Every createStatement overload shares this name, so all of them return a wrapped
            // statement.
            if (result instanceof Statement && name.equals("createStatement")) {
                return proxy(Statement.class, result);
            }
            return result;
        }
    }
}

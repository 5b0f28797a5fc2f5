package org.jdbcdslog;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Stand-in for the jdbcdslog fork's data source proxy (the fork is not published):
 * a data source over a target data source whose connections log their SQL through {@link ConnectionLoggingHandler}.
 */
public class ConnectionPoolDataSourceProxy implements DataSource {

    private DataSource targetDS;

    public void setTargetDSDirect(DataSource targetDS) {
        this.targetDS = targetDS;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return wrap(targetDS.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return wrap(targetDS.getConnection(username, password));
    }

    private static Connection wrap(Connection connection) {
        return (Connection) Proxy.newProxyInstance(ConnectionPoolDataSourceProxy.class.getClassLoader(),
                new Class[]{Connection.class}, new ConnectionLoggingHandler(connection));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return targetDS.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        targetDS.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        targetDS.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return targetDS.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return targetDS.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : targetDS.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || targetDS.isWrapperFor(iface);
    }
}

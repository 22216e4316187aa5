/*
 * Gives the agent JDBC connections to an Oracle database, opening a fresh connection through
 * DriverManager for each request. It serves as both the agent's database model and its own
 * DataSource, so getDataSource hands back the same object and both getConnection paths share the
 * fixed URL, user and password. setDatabase changes only connections opened afterwards: each of
 * them is switched to that pluggable database before it is returned. The pool-style settings
 * delegate to DriverManager's global values.
 */
package dao;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * An Oracle database reached over JDBC with a jdbc:oracle:thin: URL, through DriverManager so that
 * any driver for that URL serves.
 */
public class OracleDBModel implements DBModelInterface, DataSource {
	protected String url;
	protected String user;
	protected String password;
	/**
	 * Null until setDatabase is called, and then no container switch is made.
	 */
	protected String database;

	public OracleDBModel(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Opens a connection, switched to the pluggable database when one is set.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(url, user, password);
		if (database != null) {
			// ALTER SESSION takes no bind variables, so the name is bound into a PL/SQL block,
			// checked by DBMS_ASSERT.SIMPLE_SQL_NAME and joined into dynamic SQL.
			try (PreparedStatement ps = connection.prepareStatement("BEGIN EXECUTE IMMEDIATE 'ALTER SESSION SET CONTAINER = ' || DBMS_ASSERT.SIMPLE_SQL_NAME(?); END;")) {
				ps.setString(1, database);
				ps.execute();
			}
			catch (SQLException ex) {
				// The caller never receives this connection, so it is closed here before the
				// failure is passed on.
				connection.close();
				throw ex;
			}
		}
		return connection;
	}

	@Override
	public DataSource getDataSource() {
		return this;
	}

	@Override
	public void setDatabase(String database) {
		this.database = database;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Connections always use the model's own user, so per-call credentials are refused.
		throw new SQLFeatureNotSupportedException("Connections use the model's own user");
	}

	@Override
	public PrintWriter getLogWriter() {
		// This and the next three methods act on DriverManager's JVM-wide settings, so they affect
		// every DriverManager connection and not only this model's.
		return DriverManager.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() {
		return DriverManager.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// This holds for OracleDBModel, DataSource and DBModelInterface, so unwrap can only give
		// back this object.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}

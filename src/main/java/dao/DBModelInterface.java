package dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A database that the agent connects to.
 */
public interface DBModelInterface {

	/**
	 * Opens a new connection, which the caller closes.
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Gives a data source whose connections are those of getConnection.
	 */
	DataSource getDataSource();

	/**
	 * Makes every later connection switch to the named pluggable database.
	 */
	void setDatabase(String database);
}

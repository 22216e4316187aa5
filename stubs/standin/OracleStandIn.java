/*
 * Stand-in for an Oracle database: it is not Oracle. A JDBC driver for jdbc:oracle:thin:@ URLs,
 * backed by H2, one H2 database per service, SID or alias named in the URL, in the folder that the
 * system property oracle.standin.dir sets. Any user and password are accepted; the user is the
 * session user. Plain SQL passes to H2; what the agent calls of Oracle's own (directories,
 * tablespaces, database links, ALTER SESSION SET CONTAINER, the Data Pump, file transfer and RDS
 * file blocks) is carried out here, recognised by the package calls that it makes.
 * Run as a program it loads a SQL file into a database: OracleStandIn <service> <file>.
 */
package standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandIn implements Driver {
	static final String PREFIX = "jdbc:oracle:thin:@";
	static final Set<String> prepared = ConcurrentHashMap.newKeySet();

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		}
		catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static void main(String[] args) throws Exception {
		String script = new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(PREFIX + args[0], "SYSTEM", "standin")) {
			for (String sql : script.split(";\\s*(\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					try (Statement statement = connection.createStatement()) {
						statement.execute(sql);
					}
				}
			}
		}
		System.out.println("Loaded " + args[1] + " into " + args[0]);
	}

	static File folder() {
		return new File(System.getProperty("oracle.standin.dir", System.getProperty("java.io.tmpdir") + "/oracle-standin")).getAbsoluteFile();
	}

	/**
	 * Opens the H2 database of a service, making its dictionary the first time.
	 */
	static Connection open(String db) throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("user", "SA");
		properties.setProperty("password", "");
		File file = new File(folder(), db);
		Connection connection = org.h2.Driver.load().connect("jdbc:h2:file:" + file.getPath() + ";MODE=Oracle", properties);
		if (prepared.add(file.getPath())) {
			File dataPumpDir = new File(folder(), db + "_DATA_PUMP_DIR");
			dataPumpDir.mkdirs();
			try (Statement st = connection.createStatement()) {
				st.execute("CREATE TABLE IF NOT EXISTS DBA_TABLESPACES(TABLESPACE_NAME VARCHAR(128) PRIMARY KEY)");
				// A new database has only the tablespaces SYSTEM and USERS, where Oracle also has
				// others such as SYSAUX.
				st.execute("MERGE INTO DBA_TABLESPACES KEY(TABLESPACE_NAME) VALUES ('SYSTEM'), ('USERS')");
				st.execute("CREATE TABLE IF NOT EXISTS TABLE_TABLESPACES(OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), TABLESPACE_NAME VARCHAR(128), PRIMARY KEY(OWNER, TABLE_NAME))");
				st.execute("CREATE OR REPLACE VIEW DBA_TABLES AS SELECT T.TABLE_SCHEMA OWNER, T.TABLE_NAME, COALESCE(S.TABLESPACE_NAME, 'USERS') TABLESPACE_NAME"
						+ " FROM INFORMATION_SCHEMA.TABLES T LEFT JOIN TABLE_TABLESPACES S ON S.OWNER = T.TABLE_SCHEMA AND S.TABLE_NAME = T.TABLE_NAME"
						+ " WHERE T.TABLE_TYPE = 'BASE TABLE' AND T.TABLE_SCHEMA NOT IN ('PUBLIC', 'INFORMATION_SCHEMA')");
				// Unlike Oracle's view, this keeps the job's definition in DEFINITION, read back
				// on restart, and has no columns such as DEGREE or ATTACHED_SESSIONS.
				st.execute("CREATE TABLE IF NOT EXISTS DBA_DATAPUMP_JOBS(OWNER_NAME VARCHAR(128), JOB_NAME VARCHAR(128) PRIMARY KEY, OPERATION VARCHAR(30), JOB_MODE VARCHAR(30), STATE VARCHAR(30), DEFINITION VARCHAR(100000))");
				// One row per job, keyed by OPNAME, with only tables done and total; Oracle's view
				// has many more columns and rows.
				st.execute("CREATE TABLE IF NOT EXISTS V$SESSION_LONGOPS(OPNAME VARCHAR(128) PRIMARY KEY, SOFAR INT, TOTALWORK INT)");
				st.execute("CREATE TABLE IF NOT EXISTS DBA_DIRECTORIES(DIRECTORY_NAME VARCHAR(128) PRIMARY KEY, DIRECTORY_PATH VARCHAR(4000))");
				st.execute("CREATE TABLE IF NOT EXISTS DBA_DB_LINKS(DB_LINK VARCHAR(128) PRIMARY KEY, USERNAME VARCHAR(128), HOST VARCHAR(4000))");
			}
			update(connection, "MERGE INTO DBA_DIRECTORIES KEY(DIRECTORY_NAME) VALUES ('DATA_PUMP_DIR', ?)", dataPumpDir.getPath());
		}
		return connection;
	}

	static int update(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}

	static String queryString(Connection connection, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * The folder of a directory object.
	 */
	static File directory(Connection connection, String name) throws SQLException {
		String path = queryString(connection, "SELECT DIRECTORY_PATH FROM DBA_DIRECTORIES WHERE DIRECTORY_NAME = ?", name.toUpperCase());
		if (path == null) {
			throw new SQLException("ORA-29280: invalid directory object " + name);
		}
		return new File(path);
	}

	/**
	 * The database that a database link names.
	 */
	static String linkedDatabase(Connection connection, String link) throws SQLException {
		String host = queryString(connection, "SELECT HOST FROM DBA_DB_LINKS WHERE DB_LINK = ?", link.toUpperCase());
		if (host == null) {
			throw new SQLException("ORA-02019: connection description for remote database not found");
		}
		Matcher m = Pattern.compile("(?i)\\((SID|SERVICE_NAME)=([^)]+)\\)").matcher(host);
		// A link names a local database, taken from SID or SERVICE_NAME in its connect string or
		// else the whole string; Oracle would connect over the network.
		return m.find() ? m.group(2).trim().toUpperCase() : host.toUpperCase();
	}

	/**
	 * Records a new table's tablespace, which must exist.
	 */
	static void tablespace(Connection connection, String owner, String table, String tablespace) throws SQLException {
		if (queryString(connection, "SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?", tablespace) == null) {
			throw new SQLException("ORA-00959: tablespace '" + tablespace + "' does not exist");
		}
		update(connection, "MERGE INTO TABLE_TABLESPACES KEY(OWNER, TABLE_NAME) VALUES (?, ?, ?)", owner, table, tablespace);
	}

	static String name(String identifier) {
		return identifier.startsWith("\"") ? identifier.substring(1, identifier.length() - 1) : identifier.toUpperCase();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String target = url.substring(PREFIX.length());
		// Host and port are ignored: the database is the part after the last ':' or '/',
		// upper-cased, so @host:1521/srcpdb opens SRCPDB.
		String db = target.substring(Math.max(target.lastIndexOf(':'), target.lastIndexOf('/')) + 1).toUpperCase();
		Session session = new Session(db, info.getProperty("user", "SYSTEM").toUpperCase());
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, session);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	static Object delegate(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	/**
	 * One connection: its database (the container), its user and its H2 connection.
	 */
	static class Session implements InvocationHandler {
		String db;
		String user;
		Connection h2;

		Session(String db, String user) throws SQLException {
			this.db = db;
			this.user = user;
			this.h2 = open(db);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
			case "prepareStatement":
			case "prepareCall":
			case "createStatement":
				Class<?> type = method.getName().equals("createStatement") ? Statement.class : method.getReturnType();
				String sql = (args != null && args.length > 0) ? (String) args[0] : null;
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, new Call(this, sql));
			default:
				return delegate(h2, method, args);
			}
		}

		/**
		 * Runs one statement with its bound values, giving a result set or null.
		 */
		ResultSet run(String sql, Map<Integer, Object> values) throws Exception {
			// Oracle calls are recognised by words anywhere in the text, and the matching action
			// replaces the whole block, so any other code in that block never runs, unlike Oracle.
			String u = sql.toUpperCase();
			Matcher m;
			if (u.contains("ALTER SESSION SET CONTAINER")) {
				Connection old = h2;
				db = text(values, 1).toUpperCase();
				h2 = open(db);
				old.close();
			}
			else if (u.contains("CREATE OR REPLACE DIRECTORY")) {
				update(h2, "MERGE INTO DBA_DIRECTORIES KEY(DIRECTORY_NAME) VALUES (?, ?)", text(values, 2).toUpperCase(), text(values, 1));
			}
			else if (u.contains("DROP DIRECTORY")) {
				if (update(h2, "DELETE FROM DBA_DIRECTORIES WHERE DIRECTORY_NAME = ?", text(values, 1).toUpperCase()) == 0) {
					throw new SQLException("ORA-04043: object " + text(values, 1) + " does not exist");
				}
			}
			else if (u.contains("DBMS_DATAPUMP.STOP_JOB")) {
				DataPumpStandIn.stop(this, text(values, 1), text(values, 2), "restart".equals(text(values, 3)));
			}
			else if (u.contains("DBMS_DATAPUMP.OPEN")) {
				Map<String, String> remaps = new LinkedHashMap<String, String>();
				// Only tablespace remaps written as literals in the block take effect; other
				// METADATA_REMAP, filter or parameter calls in it do nothing here.
				m = Pattern.compile("METADATA_REMAP\\(handle,'REMAP_TABLESPACE','((?:[^']|'')*)','((?:[^']|'')*)'\\)").matcher(sql);
				while (m.find()) {
					remaps.put(m.group(1).replace("''", "'"), m.group(2).replace("''", "'"));
				}
				String[] params = new String[10];
				for (int i = 0; i < params.length; i++) {
					params[i] = text(values, i + 1);
				}
				DataPumpStandIn.start(this, u.contains("'EXPORT'") ? "EXPORT" : "IMPORT", params, remaps);
			}
			else if (u.contains("DBMS_DATAPUMP.ATTACH")) {
				DataPumpStandIn.restart(this, text(values, 1), text(values, 2), "wait".equals(text(values, 3)));
			}
			else if (u.contains("DBMS_FILE_TRANSFER.PUT_FILE")) {
				File to = new File(remoteDirectory(text(values, 5), text(values, 3)), text(values, 4));
				if (to.exists()) {
					throw new SQLException("ORA-19505: failed to identify file \"" + to + "\"\nORA-27038: created file already exists");
				}
				Files.copy(new File(directory(h2, text(values, 1)), text(values, 2)).toPath(), to.toPath());
			}
			else if (u.contains("DBMS_FILE_TRANSFER.GET_FILE")) {
				File from = new File(remoteDirectory(text(values, 5), text(values, 1)), text(values, 2));
				Files.copy(from.toPath(), new File(directory(h2, text(values, 3)), text(values, 4)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else if (u.contains("UTL_FILE.FREMOVE")) {
				if (!new File(directory(h2, text(values, 1)), text(values, 2)).delete()) {
					throw new SQLException("ORA-29283: invalid file operation");
				}
			}
			else if (u.contains("RDS_FILE_UTIL.LISTDIR")) {
				// Only file names are given, sorted, in one column, where RDS's listdir also gives
				// each file's type, size and modification time.
				String[] names = directory(h2, text(values, 1)).list();
				java.util.Arrays.sort(names);
				return rows(names);
			}
			else if (u.contains("RDS_FILE_UTIL.READ_TEXT_FILE")) {
				File file = new File(directory(h2, text(values, 1)), text(values, 2));
				return rows(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray());
			}
			else if ((m = Pattern.compile("(?is)\\s*CREATE\\s+DATABASE\\s+LINK\\s+(\\S+)\\s+CONNECT\\s+TO\\s+(\\S+)\\s+IDENTIFIED\\s+BY\\s+\"[^\"]*\"\\s+USING\\s+'(.*)'\\s*").matcher(sql)).matches()) {
				if (queryString(h2, "SELECT HOST FROM DBA_DB_LINKS WHERE DB_LINK = ?", name(m.group(1))) != null) {
					throw new SQLException("ORA-02011: duplicate database link name");
				}
				update(h2, "INSERT INTO DBA_DB_LINKS VALUES (?, ?, ?)", name(m.group(1)), name(m.group(2)), m.group(3).replace("''", "'"));
			}
			else if ((m = Pattern.compile("(?is)\\s*DROP\\s+DATABASE\\s+LINK\\s+(\\S+)\\s*").matcher(sql)).matches()) {
				if (update(h2, "DELETE FROM DBA_DB_LINKS WHERE DB_LINK = ?", name(m.group(1))) == 0) {
					throw new SQLException("ORA-02024: database link not found");
				}
			}
			else if ((m = Pattern.compile("(?is)\\s*CREATE\\s+TABLESPACE\\s+(\\S+).*").matcher(sql)).matches()) {
				if (queryString(h2, "SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?", name(m.group(1))) != null) {
					throw new SQLException("ORA-01543: tablespace '" + name(m.group(1)) + "' already exists");
				}
				update(h2, "INSERT INTO DBA_TABLESPACES VALUES (?)", name(m.group(1)));
			}
			else if ((m = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+(\"?[\\w$#]+\"?)\\.(\"?[\\w$#]+\"?)(.*?)(?:\\s+TABLESPACE\\s+(\\S+))?\\s*").matcher(sql)).matches()) {
				String owner = name(m.group(1));
				String table = name(m.group(2));
				// A table with no TABLESPACE clause goes to USERS, not to its owner's default
				// tablespace as in Oracle.
				String tablespace = m.group(4) == null ? "USERS" : name(m.group(4));
				tablespace(h2, owner, table, tablespace);
				update(h2, "CREATE SCHEMA IF NOT EXISTS \"" + owner + "\"");
				return passOn("CREATE TABLE \"" + owner + "\".\"" + table + "\"" + m.group(3), values);
			}
			else {
				return passOn(sql, values);
			}
			return null;
		}

		ResultSet passOn(String sql, Map<Integer, Object> values) throws SQLException {
			PreparedStatement ps = h2.prepareStatement(sql);
			for (Map.Entry<Integer, Object> value : values.entrySet()) {
				ps.setObject(value.getKey(), value.getValue());
			}
			return ps.execute() ? ps.getResultSet() : null;
		}

		File remoteDirectory(String link, String name) throws SQLException {
			try (Connection remote = open(linkedDatabase(h2, link))) {
				return directory(remote, name);
			}
		}

		ResultSet rows(Object[] rows) throws SQLException {
			PreparedStatement ps = h2.prepareStatement("SELECT * FROM UNNEST(?)");
			ps.setObject(1, rows);
			return ps.executeQuery();
		}

		/**
		 * A bound value as Oracle sees it: '' is NULL.
		 */
		static String text(Map<Integer, Object> values, int index) {
			Object value = values.get(index);
			return (value == null || value.toString().isEmpty()) ? null : value.toString();
		}
	}

	/**
	 * One statement: it keeps the bound values and runs in its session on execute.
	 */
	static class Call implements InvocationHandler {
		Session session;
		String sql;
		Map<Integer, Object> values = new HashMap<Integer, Object>();
		ResultSet result;
		boolean closed;

		Call(Session session, String sql) {
			this.session = session;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
				values.put((Integer) args[0], args[1]);
				return null;
			}
			switch (name) {
			case "execute":
			case "executeQuery":
			case "executeUpdate":
				if (closed) {
					throw new SQLException("Closed statement");
				}
				result = session.run(args != null && args.length > 0 ? (String) args[0] : sql, values);
				// executeUpdate always gives 0 and getUpdateCount -1, where Oracle's driver gives
				// the count of rows changed.
				return name.equals("execute") ? (Object) (result != null) : name.equals("executeQuery") ? result : (Object) 0;
			case "getResultSet":
				return result;
			case "getMoreResults":
				return false;
			case "getUpdateCount":
				return -1;
			case "close":
				closed = true;
				if (result != null) {
					result.getStatement().close();
				}
				return null;
			default:
				// Any other statement method, such as addBatch or setQueryTimeout, throws here.
				throw new SQLFeatureNotSupportedException(name + " is not in the Oracle stand-in");
			}
		}
	}

	static List<String> list(String quoted) {
		List<String> ret = new ArrayList<String>();
		if (quoted != null) {
			for (String item : quoted.split(",")) {
				ret.add(item.trim().replace("'", ""));
			}
		}
		return ret;
	}
}

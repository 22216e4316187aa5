/*
 * Stand-in for Oracle Data Pump (DBMS_DATAPUMP), part of the Oracle stand-in: it is not Oracle.
 * A job is a DBA_DATAPUMP_JOBS row, holding its definition, while it exists, and updates its
 * V$SESSION_LONGOPS row (tables done of all) as it goes. An export writes each chosen table's
 * H2 definition and rows into the dump files; an import creates the tables from them. The system
 * property oracle.standin.tableDelayMillis slows each table down.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class DataPumpStandIn implements Runnable {
	static final Map<String, DataPumpStandIn> running = new ConcurrentHashMap<String, DataPumpStandIn>();

	String db;
	String owner;
	String operation;
	String[] params;
	Map<String, String> remaps;
	Thread thread;
	volatile boolean stop;
	boolean keep;
	String state = "EXECUTING";
	Exception failure;
	PrintWriter log;

	static void start(OracleStandIn.Session session, String operation, String[] params, Map<String, String> remaps) throws Exception {
		if (OracleStandIn.queryString(session.h2, "SELECT STATE FROM DBA_DATAPUMP_JOBS WHERE JOB_NAME = ?", params[5]) != null) {
			throw new SQLException("ORA-31634: job already exists");
		}
		OracleStandIn.directory(session.h2, params[4]);
		if (operation.equals("EXPORT") && params[8] != null) {
			OracleStandIn.linkedDatabase(session.h2, params[8]);
		}
		List<String> definition = new ArrayList<String>(Arrays.asList(params));
		for (Map.Entry<String, String> remap : remaps.entrySet()) {
			definition.add(remap.getKey());
			definition.add(remap.getValue());
		}
		String mode = params[0] == null ? "FULL" : (operation.equals("IMPORT") && params[1] != null) ? "TABLE" : "SCHEMA";
		OracleStandIn.update(session.h2, "INSERT INTO DBA_DATAPUMP_JOBS VALUES (?, ?, ?, ?, 'EXECUTING', ?)", session.user, params[5], operation, mode,
				String.join("\t", definition.stream().map(s -> s == null ? "" : s).toArray(String[]::new)));
		launch(session.db, session.user, params[5], "wait".equals(params[7]));
	}

	/**
	 * Runs a job from its saved definition, in the background, waiting for it when asked.
	 */
	static void launch(String db, String owner, String jobName, boolean wait) throws Exception {
		DataPumpStandIn job = new DataPumpStandIn();
		try (Connection connection = OracleStandIn.open(db); PreparedStatement ps = connection.prepareStatement("SELECT OPERATION, DEFINITION FROM DBA_DATAPUMP_JOBS WHERE JOB_NAME = ?")) {
			ps.setString(1, jobName);
			ResultSet rs = ps.executeQuery();
			rs.next();
			job.operation = rs.getString(1);
			String[] definition = rs.getString(2).split("\t", -1);
			job.params = new String[10];
			job.remaps = new LinkedHashMap<String, String>();
			for (int i = 0; i < definition.length; i++) {
				if (i < 10) {
					job.params[i] = definition[i].isEmpty() ? null : definition[i];
				}
				else if (i % 2 == 0) {
					job.remaps.put(definition[i], definition[i + 1]);
				}
			}
		}
		job.db = db;
		job.owner = owner;
		job.thread = new Thread(job, "Data Pump job " + jobName);
		running.put(db + "/" + jobName, job);
		job.thread.start();
		if (wait) {
			job.thread.join();
			if (job.failure != null) {
				throw job.failure;
			}
			if (!job.state.equals("COMPLETED")) {
				throw new SQLException("ORA-20000: Data Pump job " + jobName + " ended in state " + job.state);
			}
		}
	}

	/**
	 * Checks that a job exists for the owner (the session user when none is given), as ATTACH does.
	 */
	static void attach(OracleStandIn.Session session, String jobName, String owner) throws SQLException {
		String found = OracleStandIn.queryString(session.h2, "SELECT OWNER_NAME FROM DBA_DATAPUMP_JOBS WHERE JOB_NAME = ?", jobName);
		if (found == null || !found.equals(owner == null ? session.user : owner)) {
			throw new SQLException("ORA-31626: job does not exist");
		}
	}

	static void stop(OracleStandIn.Session session, String jobName, String owner, boolean keepMaster) throws Exception {
		attach(session, jobName, owner);
		DataPumpStandIn job = running.get(session.db + "/" + jobName);
		if (job != null) {
			synchronized (job) {
				job.stop = true;
				job.keep = keepMaster;
				job.notifyAll();
			}
			job.thread.join();
		}
		else if (!keepMaster) {
			OracleStandIn.update(session.h2, "DELETE FROM DBA_DATAPUMP_JOBS WHERE JOB_NAME = ?", jobName);
		}
	}

	static void restart(OracleStandIn.Session session, String jobName, String owner, boolean wait) throws Exception {
		attach(session, jobName, owner);
		if (running.containsKey(session.db + "/" + jobName)) {
			throw new SQLException("ORA-39004: invalid state");
		}
		OracleStandIn.update(session.h2, "UPDATE DBA_DATAPUMP_JOBS SET STATE = 'EXECUTING' WHERE JOB_NAME = ?", jobName);
		launch(session.db, session.user, jobName, wait);
	}

	@Override
	public void run() {
		String jobName = params[5];
		String longName = "\"" + owner + "\".\"" + jobName + "\"";
		try (Connection connection = OracleStandIn.open(db)) {
			try {
				File directory = OracleStandIn.directory(connection, params[4]);
				log = new PrintWriter(new FileWriter(new File(directory, params[3])), true);
				log.println("Starting " + longName + ":");
				int errors = operation.equals("EXPORT") ? export(connection, directory) : load(connection, directory);
				// The elapsed time logged is always 0 00:00:01, where Oracle logs the real time
				// taken.
				String at = " at " + new Date() + " elapsed 0 00:00:01";
				if (stop) {
					state = "STOPPED";
					log.println("Job " + longName + " stopped by user request" + at);
				}
				else {
					state = "COMPLETED";
					log.println("Job " + longName + (errors == 0 ? " successfully completed" : " completed with " + errors + " error(s)") + at);
				}
			}
			catch (Exception ex) {
				failure = ex;
				state = "FAILED";
				if (log != null) {
					log.println(ex.getMessage());
				}
			}
			finally {
				if (log != null) {
					log.close();
				}
				OracleStandIn.update(connection, "DELETE FROM V$SESSION_LONGOPS WHERE OPNAME = ?", jobName);
				if (stop && keep) {
					OracleStandIn.update(connection, "UPDATE DBA_DATAPUMP_JOBS SET STATE = 'NOT RUNNING' WHERE JOB_NAME = ?", jobName);
				}
				else {
					OracleStandIn.update(connection, "DELETE FROM DBA_DATAPUMP_JOBS WHERE JOB_NAME = ?", jobName);
				}
				running.remove(db + "/" + jobName);
			}
		}
		catch (SQLException ex) {
			failure = ex;
		}
	}

	/**
	 * Waits the table delay, then reports the progress; false once the job is to stop.
	 */
	boolean next(Connection connection, int done, int total) throws Exception {
		synchronized (this) {
			long delay = Long.getLong("oracle.standin.tableDelayMillis", 0);
			// This delay has no Oracle counterpart; it is skipped before the first table, and a
			// stop wakes it early through notifyAll.
			if (!stop && delay > 0 && done > 0) {
				wait(delay);
			}
		}
		OracleStandIn.update(connection, "MERGE INTO V$SESSION_LONGOPS KEY(OPNAME) VALUES (?, ?, ?)", params[5], done, total);
		return !stop;
	}

	String line(String verb, Object[] table) {
		// The size shown is the length of the table's H2 script in KB, not the size of its data as
		// Oracle reports it.
		return String.format(Locale.ROOT, ". . %s %-40s %8.1f KB %8d rows", verb, "\"" + table[0] + "\".\"" + table[1] + "\"", String.join("\n", (String[]) table[4]).length() / 1024.0, table[3]);
	}

	int export(Connection connection, File directory) throws Exception {
		List<String> schemas = OracleStandIn.list(params[0]);
		Connection source = params[8] == null ? connection : OracleStandIn.open(OracleStandIn.linkedDatabase(connection, params[8]));
		List<Object[]> tables = new ArrayList<Object[]>();
		try (Statement st = source.createStatement()) {
			// Only tables are exported, as H2 scripts; an Oracle schema export also carries other
			// objects such as views and procedures.
			ResultSet rs = st.executeQuery("SELECT OWNER, TABLE_NAME, TABLESPACE_NAME FROM DBA_TABLES ORDER BY OWNER, TABLE_NAME");
			while (rs.next()) {
				if (schemas.isEmpty() || schemas.contains(rs.getString(1))) {
					tables.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), null, null });
				}
			}
			int files = Math.max(1, Math.min(Integer.parseInt(params[6]), tables.size()));
			List<List<Object[]>> parts = new ArrayList<List<Object[]>>();
			for (int i = 0; i < files; i++) {
				parts.add(new ArrayList<Object[]>());
			}
			for (int i = 0; i < tables.size(); i++) {
				if (!next(connection, i, tables.size())) {
					return 0;
				}
				Object[] table = tables.get(i);
				String quoted = "\"" + table[0] + "\".\"" + table[1] + "\"";
				List<String> statements = new ArrayList<String>();
				rs = st.executeQuery("SCRIPT NOPASSWORDS NOSETTINGS TABLE " + quoted);
				while (rs.next()) {
					String sql = rs.getString(1);
					if (!sql.startsWith("--") && !sql.startsWith("CREATE USER") && !sql.startsWith("CREATE SCHEMA")) {
						statements.add(sql);
					}
				}
				rs = st.executeQuery("SELECT COUNT(*) FROM " + quoted);
				rs.next();
				table[3] = rs.getLong(1);
				table[4] = statements.toArray(new String[0]);
				parts.get(i % files).add(table);
				log.println(line("exported", table));
			}
			next(connection, tables.size(), tables.size());
			for (int i = 0; i < files; i++) {
				// Each dump file holds a Java-serialized list of table scripts, not Oracle's dump
				// format, so only load here can read it; table i goes into file i mod files.
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, params[1].replace("%U", String.format("%02d", i + 1)))))) {
					out.writeObject(parts.get(i));
				}
			}
		}
		finally {
			if (source != connection) {
				source.close();
			}
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	int load(Connection connection, File directory) throws Exception {
		List<String> schemas = OracleStandIn.list(params[0]);
		List<String> names = OracleStandIn.list(params[1]);
		Pattern dumpFile = Pattern.compile(Pattern.quote(params[2]).replace("%U", "\\E\\d{2}\\Q"));
		List<Object[]> tables = new ArrayList<Object[]>();
		String[] files = directory.list((folder, file) -> dumpFile.matcher(file).matches());
		if (files.length == 0) {
			throw new SQLException("ORA-31640: unable to open dump file \"" + params[2] + "\" for read");
		}
		Arrays.sort(files);
		for (String file : files) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(directory, file)))) {
				for (Object[] table : (List<Object[]>) in.readObject()) {
					if ((schemas.isEmpty() || schemas.contains(table[0])) && (names.isEmpty() || names.contains(table[1]))) {
						tables.add(table);
					}
				}
			}
		}
		int errors = 0;
		for (int i = 0; i < tables.size(); i++) {
			if (!next(connection, i, tables.size())) {
				return errors;
			}
			Object[] table = tables.get(i);
			String quoted = "\"" + table[0] + "\".\"" + table[1] + "\"";
			String tablespace = remaps.getOrDefault((String) table[2], (String) table[2]);
			boolean exists = OracleStandIn.queryString(connection, "SELECT TABLE_NAME FROM DBA_TABLES WHERE OWNER = ? AND TABLE_NAME = ?", table[0], table[1]) != null;
			if (exists && !"overwrite".equals(params[8])) {
				log.println("ORA-39151: Table " + quoted + " exists. All dependent metadata and data will be skipped due to table_exists_action of skip");
				errors++;
				continue;
			}
			try {
				OracleStandIn.tablespace(connection, (String) table[0], (String) table[1], tablespace);
			}
			catch (SQLException ex) {
				log.println("ORA-39083: Object type TABLE:" + quoted + " failed to create with error:");
				log.println(ex.getMessage());
				errors++;
				continue;
			}
			try (Statement st = connection.createStatement()) {
				if (exists) {
					st.execute("DROP TABLE " + quoted + " CASCADE CONSTRAINTS");
				}
				st.execute("CREATE SCHEMA IF NOT EXISTS \"" + table[0] + "\"");
				for (String sql : (String[]) table[4]) {
					st.execute(sql);
				}
			}
			log.println(line("imported", table));
		}
		next(connection, tables.size(), tables.size());
		return errors;
	}
}

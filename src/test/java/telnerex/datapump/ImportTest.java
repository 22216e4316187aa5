/*
 * Exercises the agent's import: before each test an export runs as job 42, then the import is set
 * up as job 43 reading job 42's dump folder. Each test changes the source database, runs the
 * import and checks tables, row counts, exit codes and the lines the agent sent. The cases cover
 * overwriting, skipping tables that exist, a missing tablespace and its remap, resuming from a
 * sequencing file, and restarting a stopped Data Pump job.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import archive.Config;
import archive.Controller;

/**
 * Restores from the example's export, through the agent's start.
 */
public class ImportTest extends AgentTestBase {

	@Before
	public void exportFirst() throws Exception {
		run("export");
		// The import's own id, which its names follow, such as directory CVIM43DIR and job
		// CVIM43_1; dumpJobId points it at export 42's files, CVEX42_%U.DMP.
		settings.setProperty("currentJobId", "43");
		settings.setProperty("dumpJobId", "42");
		settings.setProperty("dumpFolder", dumps.getPath());
	}

	private static void sql(String db, String sql) throws Exception {
		try (Connection connection = connect(db)) {
			connection.createStatement().execute(sql);
		}
	}

	@Test
	public void restoresSchemasAndATable() throws Exception {
		sql("SRCPDB", "DROP TABLE HR.EMP");
		sql("SRCPDB", "DELETE FROM SALES.ORDERS");
		sql("SRCPDB", "DELETE FROM HR.DEPT");
		// One table and one schema: HR/EMP brings back the dropped EMP with 3 rows and SALES
		// refills ORDERS with 2, while HR.DEPT, outside the list, stays empty.
		settings.setProperty("restores", "/HR/EMP,SALES");
		settings.setProperty("overwriteTables", "true");
		assertEquals(0, run("import"));
		assertEquals("3", query("SRCPDB", "select count(*) from HR.EMP"));
		assertEquals("2", query("SRCPDB", "select count(*) from SALES.ORDERS"));
		assertEquals("0", query("SRCPDB", "select count(*) from HR.DEPT"));
		assertTrue(received("LOGLINE\t. . imported \"HR\".\"EMP\""));
		assertEquals("", query("SRCPDB", "select directory_name from dba_directories where directory_name = 'CVIM43DIR'"));
	}

	@Test
	public void skipsExistingTablesUnlessOverwritten() throws Exception {
		sql("SRCPDB", "DELETE FROM HR.DEPT");
		settings.setProperty("restores", "HR");
		// EMP and DEPT both exist and no overwrite is set, so both are skipped: the run returns 2
		// with a warning and DEPT keeps no rows.
		assertEquals(2, run("import"));
		assertTrue(received("WARNING\tErrors Detected:"));
		assertEquals("0", query("SRCPDB", "select count(*) from HR.DEPT"));
	}

	@Test
	public void reportsAMissingTablespaceAndRemaps() throws Exception {
		// OTHERPDB lacks EXAMPLE_TS, the tablespace ORDERS was exported from, so the first import
		// creates no table yet returns 0, reporting the tablespace.
		subclient("OTHERPDB", "0", "<schema val=\"HR\"/>");
		settings.setProperty("restores", "SALES");
		assertEquals(0, run("import"));
		assertTrue(received("ERROR\t\tAt least one object could not be imported because tablespace 'EXAMPLE_TS' does not exist"));
		assertEquals("", query("OTHERPDB", "select table_name from dba_tables"));
		settings.setProperty("currentJobId", "44");
		settings.setProperty("remapTablespaces", "EXAMPLE_TS:USERS");
		assertEquals(0, run("import"));
		assertEquals("ORDERS USERS", query("OTHERPDB", "select table_name || ' ' || tablespace_name from dba_tables"));
	}

	@Test
	public void resumesAfterTheLastFinishedJob() throws Exception {
		sql("SRCPDB", "DROP TABLE HR.EMP");
		sql("SRCPDB", "DROP TABLE SALES.ORDERS");
		new DataPump(new Controller(new Config(writeSettings()))).createDirectory(connect("SRCPDB"), dumps.getPath(), "CVIM43DIR");
		new File(tmp.getRoot(), "jobs/43").mkdirs();
		// Sequence 1 is recorded as finished; the expected tables, DEPT and EMP without ORDERS,
		// show SALES, first in the restores, passed over.
		Files.write(new File(tmp.getRoot(), "jobs/43/JobSequencing.txt").toPath(), "1 \n".getBytes());
		settings.setProperty("restores", "SALES,HR/EMP");
		assertEquals(0, run("import"));
		assertEquals("DEPT,EMP", query("SRCPDB", "select table_name from dba_tables order by 1"));
	}

	@Test(timeout = 60000)
	public void restartsTheStoppedJobThenStartsTheNextAfresh() throws Exception {
		sql("SRCPDB", "DROP TABLE HR.EMP");
		sql("SRCPDB", "DROP TABLE SALES.ORDERS");
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		try (Connection connection = connect("SRCPDB")) {
			dp.createDirectory(connection, dumps.getPath(), "CVIM43DIR");
			System.setProperty("oracle.standin.tableDelayMillis", "40000");
			dp.impdp(connection, Arrays.asList("SALES"), Collections.<String>emptyList(), "CVEX42_%U.DMP", "CVIM43_1.log", "CVIM43DIR", "CVIM43_1", 1, false,
					true, null, null, new HashMap<String, String>());
			dp.stopJob(connection, "CVIM43_1", null, true, false);
		}
		System.clearProperty("oracle.standin.tableDelayMillis");
		new File(tmp.getRoot(), "jobs/43").mkdirs();
		// This marks job 43 for restart: ORDERS comes back from the stopped job, EMP from a fresh
		// one, and no Data Pump job is left.
		new File(tmp.getRoot(), "jobs/43/RestartInfo.txt").createNewFile();
		settings.setProperty("restores", "SALES,HR/EMP");
		settings.setProperty("overwriteTables", "true");
		assertEquals(0, run("import"));
		assertEquals("DEPT,EMP,ORDERS", query("SRCPDB", "select table_name from dba_tables order by 1"));
		assertEquals("", query("SRCPDB", "select job_name from dba_datapump_jobs"));
	}
}

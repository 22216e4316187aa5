/*
 * Runs exports against SRCPDB, mostly through DataPumpAgent.run as the parent would, and checks
 * the dump files, the messages sent to the parent and the database objects left afterwards. The
 * tests cover schema and full mode, forced errors and fatal failures, log parsing, and an orphaned
 * job that a later export reports and the orphans operation removes. They also run DataPump's own
 * test driver against a fixed folder.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

import archive.Config;
import archive.Controller;
import dao.OracleDBModel;

/**
 * Exports on the local stand-in database, through the agent's start.
 */
public class ExportTest extends AgentTestBase {

	@Test
	public void exportsTheSchemas() throws Exception {
		assertEquals(0, run("export"));
		// Parallelism 2 in the subclient; two dump files are expected, next to one log.
		assertEquals(Arrays.asList("CVEX42.log", "CVEX42_01.DMP", "CVEX42_02.DMP"), dumpFiles());
		assertTrue(received("BROWSE\tHR/EMP'.'.'USERS\t3"));
		assertTrue(received("BROWSE\tSALES/ORDERS'.'.'EXAMPLE_TS\t2"));
		// COLLECT carries the file's canonical path.
		assertTrue(received("COLLECT\t" + new File(dumps, "CVEX42_01.DMP").getCanonicalPath()));
		assertTrue(received("LOGLINE\tJob \"SYSTEM\".\"CVEX42\" successfully completed"));
		// The restart marker is removed and the job's directory object dropped once the export has
		// succeeded.
		assertFalse(new File(tmp.getRoot(), "jobs/42/RestartInfo.txt").exists());
		assertEquals("", query("SRCPDB", "select directory_name from dba_directories where directory_name = 'CVEX42DIR'"));
	}

	@Test
	public void exportsTheFullDatabaseAndCountsForcedErrors() throws Exception {
		subclient("1", "");
		settings.setProperty("forceDataPumpCWE", "true");
		// Full mode with forced errors returns the error count, and a WARNING is sent as well.
		assertEquals(6, run("export"));
		assertTrue(received("BROWSE\tHR/DEPT'.'.'USERS\t2"));
		assertTrue(received("WARNING\tErrors Detected:"));
	}

	@Test
	public void failsAndCleansUpOnAFatalError() throws Exception {
		settings.setProperty("forceDataPumpError", "true");
		exportFailsWithTheSimulatedError();
		// After a fatal error the dump files are removed, the log still reaches the parent, and
		// neither the directory object nor the job remains.
		assertTrue(dumpFiles().isEmpty());
		assertTrue(received("LOGLINE\tJob \"SYSTEM\".\"CVEX42\" successfully completed"));
		assertEquals("", query("SRCPDB", "select directory_name from dba_directories where directory_name = 'CVEX42DIR'"));
		assertEquals("", query("SRCPDB", "select job_name from dba_datapump_jobs"));
	}

	@Test
	public void parsesTablesRowsCountsAndTablespacesFromTheLog() throws Exception {
		Files.write(new File(dumps, "CVEX7.log").toPath(), Arrays.asList(
				"Starting \"SYSTEM\".\"CVEX7\":",
				". . exported \"SALES\".\"ORDERS\"          6.5 KB       2 rows",
				". . exported \"HR\".\"GONE\"               0 KB       0 rows",
				"Job \"SYSTEM\".\"CVEX7\" completed with 2 error(s) at Thu Dec 17 01:34:44 UTC 2026 elapsed 0 00:00:01"));
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		try (Connection connection = connect("SRCPDB")) {
			// The count comes from the "completed with 2 error(s)" line. The connection supplies
			// each table's tablespace, and a table that does not exist gets *NONE*.
			assertEquals(2, dp.parseExpdpLog(dumps.getPath(), "CVEX7.log", connection));
		}
		assertEquals(Arrays.asList("\"SALES\".\"ORDERS\"'.'.'EXAMPLE_TS", "\"HR\".\"GONE\"'.'.'*NONE*"), dp.getTableLongNames());
		assertEquals(Arrays.asList(2L, 0L), dp.getRowsCounts());
		// A write-error line makes parsing throw with that line as the message.
		Files.write(new File(dumps, "CVEX8.log").toPath(), Arrays.asList("ORA-19502: write error on file \"x\""));
		try {
			dp.parseExpdpLog(dumps.getPath(), "CVEX8.log", null);
			fail("a write error passed");
		}
		catch (Exception ex) {
			assertTrue(ex.getMessage().startsWith("ORA-19502"));
		}
	}

	@Test
	public void reportsAnOrphanedJobAndStopsItOnOrphanCleanup() throws Exception {
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		OracleDBModel db = new OracleDBModel("jdbc:oracle:thin:@SRCPDB", "SYSTEM", "manager");
		// A 500 ms delay per table keeps the job running long enough to be stopped while it is
		// still unfinished.
		System.setProperty("oracle.standin.tableDelayMillis", "500");
		try (Connection connection = db.getConnection()) {
			dp.createDirectory(connection, dumps.getPath(), "ORPHANDIR");
			dp.expdp(connection, Arrays.asList("HR"), "CVEX7_%U.DMP", "", "CVEX7.log", "ORPHANDIR", "CVEX7", 1, false, null, false, null);
			dp.stopJob(db.getConnection(), "CVEX7", null, true, false);
		}
		System.clearProperty("oracle.standin.tableDelayMillis");
		// The stopped job is left behind as NOT RUNNING.
		assertEquals("NOT RUNNING", query("SRCPDB", "select state from dba_datapump_jobs where job_name = 'CVEX7'"));
		run("export");
		// The export reports the leftover job by the id in its name, CVEX7. The orphans run with
		// that id then removes it.
		assertTrue(received("ORPHAN\t7"));
		settings.setProperty("orphanJobIds", "7");
		run("orphans");
		assertEquals("", query("SRCPDB", "select job_name from dba_datapump_jobs"));
	}

	@Test
	public void runsDataPumpsOwnTestDriver() throws Exception {
		// The driver writes to this fixed folder under the MYDUMP names, so the log is written
		// there beforehand.
		File dumpDir = new File("c:/dumpdir");
		dumpDir.mkdirs();
		Files.write(new File(dumpDir, "MYDUMP.log").toPath(), Arrays.asList(". . exported \"HR\".\"EMP\"  6.5 KB  3 rows"));
		System.setProperty("oracle.standin.tableDelayMillis", "4000");
		OracleDBModel db = new OracleDBModel("jdbc:oracle:thin:@SRCPDB", "SYSTEM", "manager");
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		DataPump.test(dp, Arrays.asList("HR", "SALES"), db.getDataSource());
		// Sorted because File.list has no set order.
		assertEquals(Arrays.asList("MYDUMP.log", "MYDUMP01.dmp", "MYDUMP02.dmp"), Arrays.asList(sorted(dumpDir.list())));
		assertTrue(new String(Files.readAllBytes(new File(dumpDir, "MYDUMP.log").toPath())).contains("\"My export job\" successfully completed"));
		assertEquals("", query("SRCPDB", "select directory_name from dba_directories where directory_name = 'MYDUMPDIR'"));
	}

	/**
	 * Sorts the given array in place and returns the same array.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}

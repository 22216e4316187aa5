/*
 * Covers a Data Pump job stopped at the parent's request and restarted on the next run, a restart
 * of a job that does not exist, and a job that finished before it was stopped, which the next run
 * only post-processes. Tests build DataPump directly where they need a job in a given state.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

import archive.Config;
import archive.Controller;
import dao.OracleDBModel;

/**
 * A stop from the parent, the restart, progress, and a job that finished as it was stopped.
 */
public class RestartTest extends AgentTestBase {

	@Test
	public void stopsForRestartWhenTheParentAsksAndRestartsOnTheNextRun() throws Exception {
		// Twelve seconds per table lets the stop land after two of the three exported tables, as
		// the PROGRESS line checks.
		System.setProperty("oracle.standin.tableDelayMillis", "12000");
		stopTheNextAgent();
		try {
			run("export");
			fail("the export was not stopped");
		}
		catch (InterruptedException ex) {
			// stopped for restart
		}
		assertTrue(received("PROGRESS\t2\t3"));
		// The job is kept, not running, beside a RestartInfo.txt, so the next run restarts it
		// rather than starting anew.
		assertEquals("NOT RUNNING", query("SRCPDB", "select state from dba_datapump_jobs where job_name = 'CVEX42'"));
		assertTrue(new File(tmp.getRoot(), "jobs/42/RestartInfo.txt").exists());
		System.clearProperty("oracle.standin.tableDelayMillis");
		assertEquals(0, run("export"));
		assertTrue(received("BROWSE\tSALES/ORDERS'.'.'EXAMPLE_TS\t2"));
		assertEquals("", query("SRCPDB", "select job_name from dba_datapump_jobs"));
		assertTrue(!new File(tmp.getRoot(), "jobs/42/RestartInfo.txt").exists());
	}

	@Test
	public void retriesARestartOfAJobNotFound() throws Exception {
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		try (Connection connection = connect("SRCPDB")) {
			dp.restartJob(connection, "CVEX42", null, 1, true, null);
			fail("a job that does not exist was restarted");
		}
		catch (SQLException ex) {
			// The unknown job is refused with ORA-31626, and that error reaches the caller.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("ORA-31626"));
		}
	}

	@Test
	public void onlyPostProcessesAJobThatHadFinished() throws Exception {
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		try (Connection connection = new OracleDBModel("jdbc:oracle:thin:@SRCPDB", "SYSTEM", "manager").getConnection()) {
			dp.createDirectory(connection, dumps.getPath(), "CVEX42DIR");
			dp.expdp(connection, Arrays.asList("HR"), "CVEX42_%U.DMP", "", "CVEX42.log", "CVEX42DIR", "CVEX42", 1, true, null, false, null);
		}
		Files.write(new File(dumps, "CVEX42.log").toPath(), Arrays.asList("finished before the stop"), StandardOpenOption.APPEND);
		new File(tmp.getRoot(), "jobs/42").mkdirs();
		// With the export already done, the run only sends its log, with the appended line, and
		// browses its tables, leaving just the one log and one dump file.
		new File(tmp.getRoot(), "jobs/42/JobFinished.txt").createNewFile();
		assertEquals(0, run("export"));
		assertTrue(received("LOGLINE\tfinished before the stop"));
		assertTrue(received("BROWSE\tHR/EMP'.'.'USERS\t3"));
		assertEquals(Arrays.asList("CVEX42.log", "CVEX42_01.DMP"), dumpFiles());
	}
}

/*
 * Tests the DataPumpConfig and DataPump rules that can be checked from settings and files:
 * subclient parsing, turning restore paths into import jobs, mapping file names to job ids,
 * counting errors in log lines, cleanup and prune of dump files, and restart markers. Each
 * DataPumpConfig is built from the current settings through a Controller that connects to the
 * test's parent socket.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import archive.Config;
import archive.Controller;

/**
 * The rules that need no database: settings, restore paths, names, log lines, files.
 */
public class DataPumpConfigTest extends AgentTestBase {

	private DataPumpConfig dataPumpConfig() throws Exception {
		// Writes the settings again, so each call sees the properties changed since the last one.
		return new DataPumpConfig(new Controller(new Config(writeSettings())));
	}

	@Test
	public void parsesTheSubclientAndRefusesInconsistentSettings() throws Exception {
		DataPumpConfig config = dataPumpConfig();
		// test() loads a built-in subclient whose values are asserted below.
		config.test();
		assertEquals("YLPDB", config.getDatabase());
		assertEquals(5, config.getParallelism());
		assertEquals(11, config.getSchemas().size());
		assertEquals("abc", config.getSqlConnect().getUserName());
		// Two settings are refused: schema mode with no schema, and a parallelism that is not a
		// number.
		for (String xml : new String[] {
				"<App_DbDumpConfig database=\"D\" dumpDir=\"/d\" fullMode=\"0\" overrideInstanceUser=\"0\" parallelism=\"1\"></App_DbDumpConfig>",
				"<App_DbDumpConfig database=\"D\" dumpDir=\"/d\" fullMode=\"0\" overrideInstanceUser=\"0\" parallelism=\"two\"><schema val=\"HR\"/></App_DbDumpConfig>" }) {
			try {
				config.parse(xml);
				fail("accepted " + xml);
			}
			catch (Exception ex) {
				// refused
			}
		}
		// In full mode the listed schemas are dropped.
		config.parse("<App_DbDumpConfig database=\"D\" dumpDir=\"/d\" fullMode=\"1\" overrideInstanceUser=\"0\" parallelism=\"1\"><schema val=\"HR\"/></App_DbDumpConfig>");
		assertTrue(config.isFullMode() && config.getSchemas().isEmpty());
	}

	@Test
	public void turnsRestorePathsIntoImportJobs() throws Exception {
		// Backslash and slash both separate path parts, and the leading separator is optional. The
		// expected result is one job holding the schema-only paths SALES and SCOTT, and one job
		// for HR holding its tables DEPT and EMP, with names sorted.
		settings.setProperty("restores", "\\HR\\EMP,SALES,/HR/DEPT,/SCOTT/");
		List<DataPumpConfig.OneJob> jobs = dataPumpConfig().computeSchemasAndTables();
		assertEquals(2, jobs.size());
		assertEquals(Arrays.asList("SALES", "SCOTT"), jobs.get(0).schemas);
		assertEquals(Arrays.asList("HR"), jobs.get(1).schemas);
		assertEquals(Arrays.asList("DEPT", "EMP"), jobs.get(1).tables);
		settings.setProperty("restores", "HR,/**");
		jobs = dataPumpConfig().computeSchemasAndTables();
		assertTrue(jobs.get(0).schemas.isEmpty() && jobs.get(0).tables.isEmpty());
		// An empty part between separators makes the path invalid.
		settings.setProperty("restores", "HR//EMP");
		try {
			dataPumpConfig().computeSchemasAndTables();
			fail("an invalid path was taken");
		}
		catch (Exception ex) {
			assertTrue(ex.getMessage().contains("invalid"));
		}
	}

	@Test
	public void mapsFileNamesBackToTheExportJob() throws Exception {
		// Both the _NN.DMP form and the .log form of the CVEX name yield the job id. Another
		// extension, a non-numeric id or a missing prefix are refused.
		assertEquals(42, DataPumpConfig.extractJobId("CVEX42_01.DMP"));
		assertEquals(42, DataPumpConfig.extractJobId("CVEX42.log"));
		for (String name : new String[] { "CVEX42.txt", "CVEXab_01.DMP", "42.log" }) {
			try {
				DataPumpConfig.extractJobId(name);
				fail("took " + name);
			}
			catch (Exception ex) {
				// refused
			}
		}
	}

	@Test
	public void sendsCompletedWithErrorsAsWarning() throws Exception {
		DataPump dp = new DataPump(new Controller(new Config(writeSettings())));
		// The error count is taken from a "completed with N error(s)" line, and a line like that
		// also sends a WARNING to the parent.
		assertEquals(3, dp.lineContainsErrors("Job \"SYSTEM\".\"CVEX42\" completed with 3 error(s) at Thu Dec 17 2026"));
		assertEquals(0, dp.lineContainsErrors("Job \"SYSTEM\".\"CVEX42\" successfully completed at Thu Dec 17 2026"));
		assertTrue(received("WARNING\tErrors Detected:\tJob \"SYSTEM\".\"CVEX42\" completed with 3"));
	}

	@Test
	public void cleanupKeepsRecentFilesAndPruneOnlyItsJob() throws Exception {
		String[] names = { "CVEX1_01.DMP", "CVEX1.log", "CVEX2_01.DMP", "CVEX2.log", "CVEX21_01.DMP", "CVEX21.log", "other.DMP" };
		for (String name : names) {
			new File(dumps, name).createNewFile();
		}
		// Three days old against a retention of 2, so only CVEX1's files go. other.DMP is old too
		// but does not follow the job naming, so it stays.
		long old = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		new File(dumps, "CVEX1_01.DMP").setLastModified(old);
		new File(dumps, "CVEX1.log").setLastModified(old);
		new File(dumps, "other.DMP").setLastModified(old);
		settings.setProperty("retentionDays", "2");
		run("cleanup");
		assertEquals(Arrays.asList("CVEX2.log", "CVEX21.log", "CVEX21_01.DMP", "CVEX2_01.DMP", "other.DMP"), dumpFiles());
		settings.setProperty("dumpJobId", "2");
		// Prune of job 2 removes only CVEX2's files. CVEX21's files stay, so the id must match
		// exactly and not as a prefix.
		run("prune");
		assertEquals(Arrays.asList("CVEX21.log", "CVEX21_01.DMP", "other.DMP"), dumpFiles());
	}

	@Test
	public void keepsRestartMarkersInTheJobsFolder() throws Exception {
		DataPumpConfig first = dataPumpConfig();
		// The first config built for job 42 is not a restart, and a second one for the same job
		// is. After removeRestartInfo the next one is again not a restart.
		assertFalse(first.isRestart());
		assertTrue(dataPumpConfig().isRestart());
		assertTrue(first.removeRestartInfo());
		assertFalse(dataPumpConfig().isRestart());
		first.createJobSequencingFile(3);
		assertEquals(3, first.getJobSequenceNumber());
		settings.setProperty("currentJobId", "43");
		DataPumpConfig other = dataPumpConfig();
		assertFalse(other.isRestart());
		// Job 43 has its own folder with no sequencing file, so it reads 0. A file that does not
		// hold a number must be refused.
		assertEquals(0, other.getJobSequenceNumber());
		Files.write(new File(tmp.getRoot(), "jobs/43/JobSequencing.txt").toPath(), "x".getBytes());
		try {
			other.getJobSequenceNumber();
			fail("read an invalid sequence file");
		}
		catch (Exception ex) {
			// refused
		}
	}
}

/*
 * Runs exports and imports whose data lives in a second database, DESTDB, reached from CDB1
 * through the dest settings. Each test loads the example into DESTDB as well and adds a tablespace
 * and table found only there. The tests check where the dump files and logs end up and that no
 * database link is left in CDB1. They also check that an import stopped by the parent can be
 * resumed by a later run.
 */
package telnerex.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Exports and imports against a destination database reached over a database link.
 */
public class DestinationTest extends AgentTestBase {
	private File dataPumpDir;

	@Before
	public void loadTheDestination() throws Exception {
		load("DESTDB");
		try (Connection connection = connect("DESTDB")) {
			// HR.EXTRA in DEST_TS exists only in DESTDB, so BROWSE lines naming it prove the data
			// came from the destination.
			connection.createStatement().execute("CREATE TABLESPACE DEST_TS");
			connection.createStatement().execute("CREATE TABLE HR.EXTRA (ID NUMBER) TABLESPACE DEST_TS");
		}
		// DESTDB's Data Pump directory, kept inside the folder given by oracle.standin.dir.
		dataPumpDir = new File(System.getProperty("oracle.standin.dir"), "DESTDB_DATA_PUMP_DIR");
	}

	private void destination() {
		settings.setProperty("destHost", "localhost");
		settings.setProperty("destPort", "1521");
		settings.setProperty("destDbName", "DESTDB");
		settings.setProperty("destUser", "SYSTEM");
		settings.setProperty("destPassword", "manager");
	}

	@Test
	public void exportsTheDestinationOverTheLink() throws Exception {
		destination();
		assertEquals(0, run("export"));
		// A BROWSE line holds the schema/table path, then '.'.' and the tablespace, then a tab and
		// the row count.
		assertTrue(received("BROWSE\tHR/EXTRA'.'.'DEST_TS\t0"));
		assertTrue(received("BROWSE\tSALES/ORDERS'.'.'EXAMPLE_TS\t2"));
		assertEquals(Arrays.asList("CVEX42.log", "CVEX42_01.DMP", "CVEX42_02.DMP"), dumpFiles());
		// The link used for the export must be dropped afterwards.
		assertEquals("", query("CDB1", "select db_link from dba_db_links"));
	}

	@Test
	public void exportsInRdsLocalMode() throws Exception {
		destination();
		settings.setProperty("rdsLocalMode", "true");
		assertEquals(0, run("export"));
		assertEquals(Arrays.asList("CVEX42.log", "CVEX42_01.DMP", "CVEX42_02.DMP"), dumpFiles());
		assertTrue(received("BROWSE\tHR/EXTRA'.'.'DEST_TS\t0"));
		// In RDS local mode the dumps end up in the local dump folder and the destination's
		// directory is left empty.
		assertEquals(0, dataPumpDir.list().length);
		assertEquals("", query("CDB1", "select db_link from dba_db_links"));
	}

	@Test
	public void cleansUpAFailedRdsLocalModeExport() throws Exception {
		destination();
		settings.setProperty("rdsLocalMode", "true");
		settings.setProperty("forceDataPumpError", "true");
		exportFailsWithTheSimulatedError();
		assertTrue(dumpFiles().isEmpty());
		// The Data Pump log is still sent line by line when the agent fails the job.
		assertTrue(received("LOGLINE\tJob \"SYSTEM\".\"CVEX42\" successfully completed"));
		assertEquals(0, dataPumpDir.list().length);
		assertEquals("", query("CDB1", "select db_link from dba_db_links"));
	}

	private void importFromTheExport() throws Exception {
		run("export");
		try (Connection connection = connect("DESTDB")) {
			// Dropping HR.EMP means the import must recreate it. 3 rows are expected afterwards.
			connection.createStatement().execute("DROP TABLE HR.EMP");
		}
		// Only the first dump file is placed in the destination's directory, although both names
		// are listed in dumpFileBasenames.
		Files.copy(new File(dumps, "CVEX42_01.DMP").toPath(), new File(dataPumpDir, "CVEX42_01.DMP").toPath());
		destination();
		// Import job 43 restores the dumps of export job 42.
		settings.setProperty("currentJobId", "43");
		settings.setProperty("dumpJobId", "42");
		settings.setProperty("dumpFolder", dumps.getPath());
		settings.setProperty("dumpFileBasenames", "CVEX42_01.DMP,CVEX42_02.DMP");
		settings.setProperty("restores", "HR/EMP,SALES");
		settings.setProperty("overwriteTables", "true");
	}

	@Test
	public void importsIntoTheDestination() throws Exception {
		importFromTheExport();
		assertEquals(0, run("import"));
		assertEquals("3", query("DESTDB", "select count(*) from HR.EMP"));
		// The table path and the schema path give two import jobs, logged as CVIM43_1 and
		// CVIM43_2.
		assertTrue(dumpFiles().containsAll(Arrays.asList("CVIM43_1.log", "CVIM43_2.log")));
		assertTrue(received("LOGLINE\t. . imported \"HR\".\"EMP\""));
		// Only the first import log is left in the destination's directory.
		assertEquals(Arrays.asList("CVIM43_1.log"), Arrays.asList(dataPumpDir.list()));
		assertEquals("", query("CDB1", "select db_link from dba_db_links"));
	}

	@Test
	public void stopsAnImportIntoTheDestinationThereForRestart() throws Exception {
		importFromTheExport();
		// A 40-second delay per table keeps the import running until the STOP arrives.
		System.setProperty("oracle.standin.tableDelayMillis", "40000");
		stopTheNextAgent();
		try {
			run("import");
			fail("the import was not stopped");
		}
		catch (InterruptedException ex) {
			// stopped for restart
		}
		// The stopped job must stay defined as NOT RUNNING so that the next run can resume it.
		assertEquals("NOT RUNNING", query("DESTDB", "select state from dba_datapump_jobs where job_name = 'CVIM43_1'"));
		System.clearProperty("oracle.standin.tableDelayMillis");
		assertEquals(0, run("import"));
		assertEquals("3", query("DESTDB", "select count(*) from HR.EMP"));
		// After the resumed run completes, no Data Pump job is left in DESTDB.
		assertEquals("", query("DESTDB", "select job_name from dba_datapump_jobs"));
	}
}

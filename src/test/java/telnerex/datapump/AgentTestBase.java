/*
 * Base for the agent tests: each test starts with a fresh temporary folder holding the
 * OracleStandIn data, the SRCPDB example loaded and a schema-mode subclient. Settings are kept in
 * memory and written to a properties file on each run, so a test can change them between runs. A
 * loopback server socket acts as the parent: it accepts every agent connection, records each line
 * the agent sends in messages, and can send STOP through the latest connection.
 */
package telnerex.datapump;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.OracleStandIn;

/**
 * Runs the agent as its start does, against the Oracle stand-in loaded with the example, with a
 * parent socket of the test's own that records the messages.
 */
public abstract class AgentTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File dumps;
	protected Properties settings = new Properties();
	/**
	 * Filled by reader threads while the test runs, so reads must lock the list.
	 */
	protected List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	protected ServerSocket parent;
	/**
	 * Volatile because the accepting thread sets it while another thread polls it.
	 */
	protected volatile PrintWriter toAgent;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own folder for the database files, so data from one test cannot leak
		// into the next.
		System.setProperty("oracle.standin.dir", tmp.newFolder("oracle").getPath());
		// Clears any delay left by an earlier test so that jobs run at normal speed.
		System.clearProperty("oracle.standin.tableDelayMillis");
		dumps = tmp.newFolder("dumps");
		load("SRCPDB");
		// Default job: schema mode over hr and SALES in SRCPDB.
		subclient("0", "<schema val=\"hr\"/><schema val=\"SALES\"/>");
		settings.setProperty("tnsName", "CDB1");
		settings.setProperty("user", "SYSTEM");
		settings.setProperty("password", "manager");
		settings.setProperty("workingFolder", tmp.newFolder("jobs").getPath());
		// With job id 42 the export files are named CVEX42, which the tests check.
		settings.setProperty("currentJobId", "42");
		// Port 0 picks a free port, and binding to loopback keeps the parent local.
		parent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		settings.setProperty("parentPort", Integer.toString(parent.getLocalPort()));
		// Every run builds a new Controller and so opens a new connection. Each connection gets
		// its own reader thread, and toAgent always points at the most recent one.
		Thread listener = new Thread(() -> {
			try {
				while (true) {
					Socket agent = parent.accept();
					toAgent = new PrintWriter(agent.getOutputStream(), true);
					new Thread(() -> {
						try (BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream(), "UTF-8"))) {
							String line;
							while ((line = in.readLine()) != null) {
								messages.add(line);
							}
						}
						catch (Exception ex) {
							// the agent is gone
						}
					}).start();
				}
			}
			catch (Exception ex) {
				// the test is over
			}
		});
		// As a daemon it cannot keep the JVM alive. Its loop ends when tearDown closes the socket
		// and accept throws.
		listener.setDaemon(true);
		listener.start();
	}

	@After
	public void tearDown() throws Exception {
		parent.close();
	}

	protected void load(String db) throws Exception {
		// The basedir system property locates the example SQL, falling back to the parent folder.
		OracleStandIn.main(new String[] { db, System.getProperty("basedir", "..") + "/stubs/example/example.sql" });
	}

	protected void subclient(String fullMode, String schemas) throws Exception {
		subclient("SRCPDB", fullMode, schemas);
	}

	protected void subclient(String database, String fullMode, String schemas) throws Exception {
		File xml = new File(tmp.getRoot(), "subclient.xml");
		// Rewrites the same file each time, so the last call wins.
		Files.write(xml.toPath(), ("<App_DbDumpConfig database=\"" + database + "\" dumpDir=\"" + dumps + "\" fullMode=\"" + fullMode
				+ "\" overrideInstanceUser=\"0\" parallelism=\"2\">" + schemas + "</App_DbDumpConfig>").getBytes("UTF-8"));
		settings.setProperty("dumpSubclientXml", xml.getPath());
	}

	protected String writeSettings() throws Exception {
		File file = new File(tmp.getRoot(), "agent.properties");
		try (FileWriter out = new FileWriter(file)) {
			settings.store(out, null);
		}
		return file.getPath();
	}

	/**
	 * Runs one operation of the agent with the current settings.
	 */
	protected int run(String operation) throws Exception {
		// The settings are written again before each run, so changes made since the previous run
		// take effect.
		return DataPumpAgent.run(writeSettings(), operation);
	}

	/**
	 * Passes only when the export throws an exception whose message contains "simulated". A normal
	 * return reaches the fail call below.
	 */
	protected void exportFailsWithTheSimulatedError() throws Exception {
		try {
			run("export");
		}
		catch (Exception ex) {
			org.junit.Assert.assertTrue(ex.getMessage().contains("simulated"));
			return;
		}
		org.junit.Assert.fail("the export succeeded");
	}

	/**
	 * Tells the next agent that connects to stop.
	 */
	protected void stopTheNextAgent() {
		// Clearing the writer makes the waiting thread hold off until the next agent connects,
		// instead of sending STOP to the previous one.
		toAgent = null;
		new Thread(() -> {
			try {
				while (toAgent == null) {
					Thread.sleep(100);
				}
				toAgent.println("STOP");
			}
			catch (InterruptedException ex) {
				// no stop
			}
		}).start();
	}

	/**
	 * Waits a little for a message from the agent that starts with the given text.
	 */
	protected boolean received(String start) throws Exception {
		// Tries 50 times at 100 ms, about 5 seconds, because messages arrive on reader threads
		// after run has returned.
		for (int i = 0; i < 50; i++) {
			// A synchronized list must be locked by hand while it is iterated.
			synchronized (messages) {
				for (String message : messages) {
					if (message.startsWith(start)) {
						return true;
					}
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	protected static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:oracle:thin:@" + db, "SYSTEM", "manager");
	}

	/**
	 * The first column of a query's rows, joined by commas.
	 */
	protected static String query(String db, String sql) throws Exception {
		List<String> ret = new ArrayList<String>();
		try (Connection connection = connect(db); ResultSet rs = connection.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				ret.add(rs.getString(1));
			}
		}
		// Gives "" when there are no rows, which the tests use to assert that something is gone.
		return String.join(",", ret);
	}

	protected List<String> dumpFiles() {
		List<String> names = new ArrayList<String>();
		for (String name : dumps.list()) {
			names.add(name);
		}
		// Sorted because File.list has no set order. In String order '.' comes before '_', so
		// CVEX42.log sorts ahead of CVEX42_01.DMP.
		Collections.sort(names);
		return names;
	}
}

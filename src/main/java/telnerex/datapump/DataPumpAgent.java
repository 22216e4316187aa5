/*
 * Command-line entry point of the agent. It loads the settings file, connects to the parent
 * through Controller, reads and prints the dump subclient XML, then sends one operation to
 * DataPumpConfig against the source database. It turns the outcome into the process exit code.
 */
package telnerex.datapump;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import archive.Config;
import archive.Controller;
import dao.OracleDBModel;
import utilities.SystemOut;

/**
 * The agent's start, as the parent runs it: DataPumpAgent settings-file export|import|cleanup|prune|orphans.
 * Exits 0 when the job succeeded, 2 when it was stopped for a restart, 1 when it failed.
 */
public class DataPumpAgent {

	public static void main(String[] args) {
		if (args.length != 2) {
			SystemOut.println("Usage: DataPumpAgent <settings file> <export|import|cleanup|prune|orphans>");
			System.exit(1);
		}
		// Stays 1 unless run returns normally or is stopped, so any other exception or error exits
		// as a failure.
		int exitCode = 1;
		try {
			int numErrors = run(args[0], args[1]);
			SystemOut.println("Job succeeded with " + numErrors + " error(s)");
			exitCode = 0;
		}
		catch (InterruptedException ex) {
			SystemOut.println("Job stopped for a restart: " + ex.getMessage());
			exitCode = 2;
		}
		catch (Throwable t) {
			SystemOut.println("Job failed: " + t);
			SystemOut.printStackTrace(t, false);
		}
		System.exit(exitCode);
	}

	/**
	 * Runs one operation with the given settings.
	 * @return the errors count of an export or import, else 0
	 */
	public static int run(String settingsFile, String operation) throws Exception {
		Config config = new Config(settingsFile);
		Controller controller = new Controller(config);
		DataPumpConfig dataPumpConfig = new DataPumpConfig(controller);
		// The subclient XML path comes from the settings and the file is read as UTF-8. Parsing
		// happens before any operation, so an invalid subclient fails every operation, including
		// cleanup.
		dataPumpConfig.parse(new String(Files.readAllBytes(Paths.get(config.getSetting("dumpSubclientXml"))), StandardCharsets.UTF_8));
		dataPumpConfig.print();
		// The source database uses tnsName with the user and password settings, which are separate
		// from the dest settings read by Config.
		OracleDBModel oraDB = new OracleDBModel("jdbc:oracle:thin:@" + config.getTnsName(), config.getSetting("user"), config.getSetting("password"));
		switch (operation) {
		case "export":
			return dataPumpConfig.expdpWithRestarts(oraDB, config.getCurrentJobId());
		case "import":
			// dumpJobId names the export job whose dumps are restored. The current job id from the
			// settings is not used here.
			return dataPumpConfig.impdpWithRestarts(oraDB, Long.parseLong(config.getSetting("dumpJobId")), config.getSetting("dumpFolder"));
		case "cleanup":
			// retentionDays must be an integer, and an unset value fails here with a
			// NumberFormatException.
			dataPumpConfig.cleanup(oraDB, dataPumpConfig.getDumpDir(), Integer.parseInt(config.getSetting("retentionDays")));
			return 0;
		case "prune":
			dataPumpConfig.prune(oraDB, dataPumpConfig.getDumpDir(), Long.parseLong(config.getSetting("dumpJobId")));
			return 0;
		case "orphans":
			dataPumpConfig.runOrphanCleanup(oraDB);
			return 0;
		default:
			throw new Exception("Unknown operation " + operation);
		}
	}
}

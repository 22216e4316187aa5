/*
 * Runs Oracle Data Pump export and import jobs for a controller and uses marker files in the
 * working folder so that an interrupted job can be restarted by a later run. The constructor
 * builds the restart, finished and sequencing marker paths and records at once whether this run is
 * a restart, while parse loads the dump settings from XML. expdpWithRestarts runs or restarts one
 * export, either on the local database or on RDS in local mode, and postExpdp then parses its log,
 * reports table row counts and hands the matching files to the parent. impdpWithRestarts splits
 * the restore paths into numbered import jobs and runs each of them locally or on RDS over a
 * database link, with the sequencing file holding the last job that finished. On failure,
 * cleanupAfterError drops the directory object and link and kills the job; on interruption, the
 * job is stopped so it can be restarted.
 */
package telnerex.datapump;

import archive.ArchiverBase;
import archive.Config;
import archive.Controller;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import dao.DBModelInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import utilities.SystemOut;

public class DataPumpConfig {

	/**
	 * Taken from controller.getConfig() in the constructor, so the controller must already hold
	 * its config when this class is built.
	 */
	protected Config config;
	protected Controller controller;

	/**
	 * The marker paths are plain string concatenations, so they fall inside the working folder
	 * only when its value ends with a separator. Calling restoreRestartInfo here creates the
	 * restart marker if it is absent, so a second instance built over the same working folder sees
	 * itself as a restart.
	 */
	public DataPumpConfig(Controller controller) throws Exception {
		super();
		this.controller = controller;
		this.config = controller.getConfig();
		restartFile = config.getWorkingFolder() + RESTART_FILE_NAME;
		jobFinishedFile = config.getWorkingFolder() + JOB_FINISHED_FILE_NAME;
		jobSequencingFile = config.getWorkingFolder() + JOB_SEQUENCING_FILE_NAME;
		restoreRestartInfo();
	}

	/**
	 * Reads the import log back from the RDS Data Pump directory and returns its lines. When
	 * nested (the error path), a failed read yields an empty list instead of an exception, so the
	 * caller's original failure is the one that surfaces. Only the last dump job removes the
	 * copied dump files, the log and the database link, because earlier numbered jobs still use
	 * the dumps already copied to RDS.
	 */
	private List<String> cloudPostImpdp(Connection oraConnection, Connection rdsConnection, 
			String logFileName, String directoryObjectName, String remoteLinkName, DataPump dp, boolean nested,
			boolean lastDumpJob) throws Exception {
		SystemOut.println("Reading the log file " + logFileName + " back from the cloud");
		List<String> ret = null;
		try {
			ret = dp.readRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName);
		}
		catch (Throwable t) {
			SystemOut.printStackTrace(t, false);
			if (nested) {
				ret = new ArrayList<String>();
			}
			else {
				throw t;
			}
		}
		if (lastDumpJob) {
			SystemOut.println("Cleaning up for cloud import");
			for (String dumpBasename : config.getDumpFileBasenames()) {
				dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, dumpBasename, true);
			}
			dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName, true);
			dp.dropDatabaseLink(oraConnection, remoteLinkName, true);
		}
		return ret;
	}
	
	/**
	 * Follows an export that ran on RDS. It sorts the RDS Data Pump directory listing by the job
	 * prefixes into dump files and other files, then reads the export log back. In normal mode it
	 * writes the log into getDumpDir() and pulls each dump file across the database link into that
	 * folder. In nested (error) mode, failures in the sorting loop and in the log read are only
	 * logged, and nothing is copied back. In both modes the matched dumps and the log are then
	 * removed from RDS.
	 */
	private void cloudPostExpdpLocalMode(Connection oraConnection, Connection rdsConnection, 
			String logFileName, String remoteLinkName, DataPump dp,
			Set<String> prefixes, String directoryObjectName, boolean nested) throws Exception {
		List<String> nondumps = new ArrayList<String>();
		List<String> dumps = new ArrayList<String>();
		String opType = nested ? " for cleanup" : "";
		SystemOut.println("Listing files in RDS Dump Directory" + opType);
		// The listing call sits outside the try below, so a listing failure propagates even in
		// nested mode.
		List<String> basenames = dp.listRDSFiles(rdsConnection, RDS_DATA_PUMP_DIR);
		try {
            for (String basename : basenames) {
                boolean prefixFlag = false;
                // Example with job name CVEX42 and prefixes "CVEX42_" and "CVEX42.":
                // "CVEX42_01.DMP" becomes a dump, "CVEX42.log" becomes a non-dump, and
                // "CVEX420_01.DMP" is ignored because of the trailing separator in each prefix.
                for (String prefix : prefixes) {
                    if (basename.startsWith(prefix)) {
                        prefixFlag = true;
                        break;
                    }
                }
                if (!prefixFlag) {
                    SystemOut.println("Ignoring dump dir file: " + basename);
                }
                else {
                    // The suffix test is case-sensitive, so a file ending in ".dmp" is placed with
                    // the non-dump files.
                    if (basename.endsWith(".DMP")) {
                        SystemOut.println("Adding dump dir file " + basename + " to the list of dump files");
                        dumps.add(basename);
                    }
                    else {
                        SystemOut.println("Adding dump dir file " + basename + " to the list of other (non-dump) files");
                        nondumps.add(basename);
                    }
                }
            }
        }
		catch (Throwable t) {
		    if (!nested) {
                SystemOut.println("Exception encountered while listing files on RDS: " + t);
		        SystemOut.printStackTrace(t, false, false);
		        throw t;
		    }
		    // This is nested so just ignore the exception
            SystemOut.println("Ignoring " + t);
            SystemOut.printStackTrace(t, false, false);
		}
		// In the nested case the log lines are only echoed, not written locally, and any error is
		// swallowed so cleanup can continue.
		if (nested) {
		    try {
                SystemOut.println("Reading the log file " + logFileName + " back from the cloud during cleanup");
                List<String> lines = dp.readRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName);
                SystemOut.println("Read " + lines.size() + " log file lines");
                for (String line : lines) {
                    SystemOut.println(line);
                }
            }
            catch (Throwable t) {
                SystemOut.println("Ignoring " + t);
                SystemOut.printStackTrace(t, false, false);
            }
		}
		else {
            SystemOut.println("Reading the log file " + logFileName + " back from the cloud");
            List<String> lines = dp.readRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName);
            SystemOut.println("Read " + lines.size() + " log file lines");
            // An empty log is treated as a failed export before any dump file is copied.
            if (lines.isEmpty()) {
                throw new Exception("The cloud log file " + logFileName + " is empty");
            }
            // The log is written into the local dump folder without echoing it, and before the
            // dump check, so it is present even when no dump files were found.
            processCloudLogFile(getDumpDir(), logFileName, lines, false);
            if (dumps.isEmpty()) {
                throw new Exception("There are no dump files");
            }
            for (String dumpBasename : dumps) {
                SystemOut.println("Getting dump file " + dumpBasename);
                dp.getFile(oraConnection, RDS_DATA_PUMP_DIR, dumpBasename, getDumpDir(), directoryObjectName, dumpBasename, remoteLinkName);
                controller.pollParent();
            }
		}
		// This removal runs in both modes; any dumps matched above are deleted from RDS even after
		// they have been copied locally.
		SystemOut.println("Cleaning up dump files and log file from RDS");
		for (String s : dumps) {
		    dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, s, true);
		}
		dp.removeRDSFile(rdsConnection, RDS_DATA_PUMP_DIR, logFileName, true);
	}

	/**
	 * Created lazily by getRDSConnection and reused after that; the rds fields below are refilled
	 * from the config on every remoteLink() call.
	 */
	protected DBModelInterface rdsDB = null;
	/**
	 * Read when a database link to RDS is created, so remoteLink() must have run before
	 * createDatabaseLink uses them.
	 */
	protected String rdsHost;
	protected String rdsPort;
	protected String rdsSid;
	protected String rdsUser;
	protected String rdsPassword;
	
	/**
	 * Prefixes for job, directory object and file names. For example, getName(42, false, true)
	 * gives "CVEX42DIR". cleanup and prune find files by the export prefix.
	 */
	protected final static String expdpPrefix = "CVEX";
	protected final static String impdpPrefix = "CVIM";

	/**
	 * Builds the destination database implementor once and registers it with the controller; each
	 * call then asks rdsDB for a connection, and every caller here closes it.
	 */
	protected Connection getRDSConnection() throws Exception {
		if (rdsDB == null) {
			rdsDB = config.getArchiveDestinationDatabaseImplementor(controller);
			controller.setArchiveDestinationDataSource(rdsDB);
		}
		return rdsDB.getConnection();
	}
	
	/**
	 * One import unit. It is either a list of whole schemas with no tables, or one schema with the
	 * tables to import from it; both lists empty means everything is imported.
	 */
	protected class OneJob {
		public List<String> schemas = new ArrayList<String>();
		public List<String> tables = new ArrayList<String>(); 
	}
	
	protected List<OneJob> computeSchemasAndTables() throws Exception {
		List<OneJob> ret = new ArrayList<OneJob>();
		Set<String> paths = config.getRestores();
		Set<String> schemas = new TreeSet<String>();
		Map<String,Set<String>> tables = new TreeMap<String,Set<String>>();
		for (String path : paths) {
			SystemOut.println("Processing source path '" + path + "'");
			// Backslashes are normalised so that Windows-style paths split the same way as
			// forward-slash paths.
			path = path.replace("\\", "/");
			if (path.equals("/**") || path.equals("/")) {
				SystemOut.println("Everything will be imported");
				OneJob job = new OneJob();
				ret.clear();
				ret.add(job);
				return ret;
			}
			else {
				// This check comes after the "/" test, so "" is rejected while "/" means
				// everything.
				if (path.isEmpty()) {
					throw new Exception("An empty source path was encountered");
				}
				String suffix = (path.charAt(0) == '/') ? path.substring(1) : path;
				// String.split drops trailing empty strings, so "/HR/" yields ["HR"] and is
				// treated like "/HR".
				String[] basenames = suffix.split("/");
				switch (basenames.length) {
				case 1:
					SystemOut.println("Adding schema '" + basenames[0] + "'");
					schemas.add(basenames[0]);
					break;
				case 2:
					Set<String> tablesForSchema = tables.get(basenames[0]);
					if (tablesForSchema == null) {
						SystemOut.println("Adding table '" + basenames[1] + "' in schema '" + basenames[0] + "'");
						tablesForSchema = new TreeSet<String>();
						tablesForSchema.add(basenames[1]);
						tables.put(basenames[0],tablesForSchema);
					}
					else {
						SystemOut.println("Adding table '" + basenames[1] + "' to schema '" + basenames[0] + "'");
						tablesForSchema.add(basenames[1]);
					}
					break;
				default:
					throw new Exception("Path '" + path + "' is invalid");
				}
			}
		}
		if (schemas.isEmpty() && tables.isEmpty()) {
			throw new Exception("There is nothing to import");
		}
		// Schema-only paths are merged into one job that comes first; each schema with tables gets
		// its own job after it, in schema-name order.
		OneJob schemasJob = new OneJob();
		for (String schema : schemas) {
			schemasJob.schemas.add(schema);
		}
		if (!schemasJob.schemas.isEmpty()) {
			SystemOut.println("There are " + schemasJob.schemas.size() + " schemas to import");
			ret.add(schemasJob);
		}
		for (Map.Entry<String,Set<String>> en : tables.entrySet()) {
			SystemOut.println("There are " + en.getValue().size() + " tables to import in schema " + en.getKey());
			OneJob job = new OneJob();
			job.schemas.add(en.getKey());
			for (String t : en.getValue()) {
				job.tables.add(t);
			}
			ret.add(job);
		}
		SystemOut.println("There are a total of " + ret.size() + " import jobs to run");
		return ret;
	}
	
	/**
	 * Runs the numbered import jobs that come after the last one recorded as finished. Example:
	 * with 3 jobs and a sequencing file holding 1, jobs 2 and 3 run. Job 2 uses the restart flag
	 * set in the constructor, and job 3 re-reads it. A positive job result is added to the total,
	 * while a negative one replaces the total so far.
	 */
	public int impdpWithRestarts(
			DBModelInterface oraDB,
            long dumpJobId,
            String dumpFolder) throws Exception {
		List<OneJob> oneJobs = computeSchemasAndTables();
		int sequenceFinishedThrough = getJobSequenceNumber();
		int numErrors = 0;
		if (sequenceFinishedThrough == 0) {
			SystemOut.println("Starting with the first of " + oneJobs.size() + " dump jobs");
		}
		else {
			SystemOut.println("Dump job " + sequenceFinishedThrough + " of " + oneJobs.size() + " dump jobs has already completed");
		}
		// Sequence numbers are 1-based: sequence N runs oneJobs.get(N - 1).
		for (int sequence = (sequenceFinishedThrough + 1); sequence <= oneJobs.size(); sequence += 1) {
			if (sequence > sequenceFinishedThrough + 1) {
				// postImpdp has already removed the restart marker for the job before, so this
				// normally creates a fresh marker and the next job starts rather than restarts.
				restoreRestartInfo();
			}
			int errorCheck = impdpWithRestarts(oraDB,dumpJobId,dumpFolder,oneJobs.get(sequence-1),sequence,oneJobs.size());
			if (errorCheck > 0) {
				numErrors += errorCheck;
			}
			else if (errorCheck < 0) {
				numErrors = errorCheck;
			}
			// Saved only after a job returns normally. Each job after this run's first one gets a
			// restart marker of its own above, so the next run restarts the job that was
			// interrupted. The finished marker is then cleared so the next job does not inherit it.
			createJobSequencingFile(sequence);
			removeJobFinishedFile();
		}
		return numErrors;
	}
	
	/**
	 * Runs one import job. With current job 7 and sequence 2, the job is "CVIM7_2" and the log is
	 * "CVIM7_2.log"; the directory object "CVIM7DIR" has no sequence suffix and is shared by all
	 * sequences. The dump names come from the export job, so dumpJobId 42 reads "CVEX42_%U.DMP".
	 * There are three paths: a job already marked finished only gets post-processing, a restart
	 * resumes the stopped job, and otherwise the job is started.
	 */
	protected int impdpWithRestarts(
	        DBModelInterface oraDB, 
			long dumpJobId, String dumpFolder,
			OneJob oneJob, int sequence, int numSequences) throws Exception {
        String remoteLinkName = remoteLink();
        setupDatabase(oraDB);
	    DataPump dp = new DataPump(controller);
	    long curJobId = config.getCurrentJobId();
	    String jobName = getName(curJobId,true,false) + "_" + sequence;
	    String directoryObjectName = getName(curJobId,true,true);
	    String logFileName = getLogFileName(jobName);
	    String dumpJobName = getName(dumpJobId,false,false);
	    String dumpFileName = getDumpFileName(dumpJobName);
        Connection oraConnection = oraDB.getConnection();
        List<String> cloudLogLines = null;
        // The finished marker comes from stopJobForRestart, when the job had already completed
        // before it could be stopped, so only post-processing is left to do.
        if (isJobFinished()) {
            SystemOut.println("IMPDP job is already finished");
            if (remoteLinkName != null) {
                SystemOut.println("Re-connecting to RDS");
                Connection rdsConnection = getRDSConnection();
                cloudLogLines = cloudPostImpdp(oraConnection,rdsConnection,logFileName,directoryObjectName,remoteLinkName,dp,false,sequence == numSequences);
                rdsConnection.close();
            }
            try {
                return postImpdp(dp,oraConnection,directoryObjectName,logFileName,dumpFolder,cloudLogLines,sequence == numSequences);
            }
            finally {
                oraConnection.close();
            }
        }
        try {
            if (isRestart()) {
                if (remoteLinkName == null) {
                    SystemOut.println("Restarting job " + jobName);
                    // The extra connection comes from the data source and is closed by the
                    // try-with-resources block once the restart returns.
                    try (Connection extraConnection = oraDB.getDataSource().getConnection()) {
	                    dp.restartJob(oraConnection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
					}
                }
                else {
                    SystemOut.println("Establishing RDS connection for restart");
                    Connection rdsConnection = getRDSConnection();
                    SystemOut.println("Restarting job " + jobName);
                    try (Connection extraConnection = rdsDB.getDataSource().getConnection()) {
	                    dp.restartJob(rdsConnection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
					}
                    cloudLogLines = cloudPostImpdp(oraConnection,rdsConnection,logFileName,directoryObjectName,remoteLinkName,dp,false,sequence == numSequences);
                    rdsConnection.close();
                }
            }
            else {
                // The directory object is created only for the first sequence; later sequences
                // reuse it, and postImpdp drops it after the last one.
                if (sequence == 1) {
                    SystemOut.println("Creating Oracle directory " + directoryObjectName);
                    dp.createDirectory(oraConnection, dumpFolder, directoryObjectName);
                }
                boolean overwriteTables = config.isOverwriteTables();
                int parallelism = config.getParallelism();
                if (overwriteTables) {
                    SystemOut.println("Impdp job will overwrite tables");
                }
                if (parallelism != 1) {
                    System.out.println("Impdp job will have parallelism " + parallelism);
                }
                // For a cloud import, dumps are pushed from the local directory to RDS over the
                // database link, and the import runs on RDS against RDS_DATA_PUMP_DIR.
                if (remoteLinkName != null) {
                    // Note: This db is different from rdsDB.
                    // The db connection is closed after the cloud post-processing.
                    DBModelInterface db = config.getArchiveDestinationDatabaseImplementor(controller);
                    controller.setArchiveDestinationDataSource(db);
                    Connection rdsConnection = db.getConnection();
                    // The link is recreated and the dumps are copied only for the first sequence;
                    // later sequences reuse those copies, which cloudPostImpdp removes after the
                    // last sequence.
                    if (sequence == 1) {
                        dp.dropDatabaseLink(oraConnection, remoteLinkName, true);
                        // A port that is not numeric makes parseInt throw, and the Throwable
                        // handler below then takes the cleanup path.
                        dp.createDatabaseLink(oraConnection, remoteLinkName, rdsUser, rdsPassword, rdsHost, Integer.parseInt(rdsPort), rdsSid);
                        for (String dumpBasename : config.getDumpFileBasenames()) {
                            SystemOut.println("Copying " + dumpBasename + " to the cloud");
                            try {
                                dp.putFile(oraConnection, directoryObjectName, dumpBasename, RDS_DATA_PUMP_DIR, dumpBasename, remoteLinkName);
                            }
                            catch (SQLException ex) {
                                // An SQLException whose text contains this code is accepted as the
                                // file already being on RDS, as the log line says, so a rerun can
                                // reuse an earlier copy; any other SQLException is rethrown.
                                if (!ex.toString().contains("ORA-27038")) {
                                    SystemOut.printStackTrace(ex, false);
                                    throw ex;
                                }
                                SystemOut.println("File already exists. Using it.");
                            }
                            SystemOut.println("Done copying");
                        }
                    }
                    SystemOut.println("Starting job " + jobName + " in the cloud");
                    try (Connection extraConnection = db.getDataSource().getConnection()) {
	                    dp.impdp(rdsConnection, oneJob.schemas, oneJob.tables, dumpFileName, logFileName, RDS_DATA_PUMP_DIR, jobName, parallelism, true, 
	                            overwriteTables, null, extraConnection,config.prepareRemapTablespaces());
					}
                    // The cloud log lines are kept for postImpdp, which then writes them locally
                    // instead of reading a local log file.
                    cloudLogLines = cloudPostImpdp(oraConnection,rdsConnection,logFileName,directoryObjectName,remoteLinkName,dp,false,sequence == numSequences);
                    rdsConnection.close();
                }
                else {
                    SystemOut.println("Starting job " + jobName);
                    try (Connection extraConnection = oraDB.getDataSource().getConnection()) {
	                    dp.impdp(oraConnection, oneJob.schemas, oneJob.tables, dumpFileName, logFileName, directoryObjectName, jobName, parallelism, true, 
	                            overwriteTables, null, extraConnection,config.prepareRemapTablespaces());
					}
                }
            }
        }
        catch (InterruptedException iex) {
            SystemOut.println("IMPDP has been interrupted.  Stopping job for restart.");
            // A cloud import job runs on RDS, so it is stopped there.
            stopJobForRestart(dp, remoteLinkName == null ? oraDB : config.getArchiveDestinationDatabaseImplementor(controller), jobName);
            throw iex;
        }
        catch (Throwable t) {
            SystemOut.println("IMPDP or associated operation failed with: " + t);
            SystemOut.printStackTrace(t, false);
            if (remoteLinkName != null) {
                Connection rdsConnection = null;
                try {
                    rdsConnection = getRDSConnection();
                }
                catch (Throwable t1) {
                    SystemOut.println("Ignoring exception getting RDS connection");
                    SystemOut.printStackTrace(t1, false);
                }
                if (rdsConnection != null) {
                    cloudLogLines = cloudPostImpdp(oraConnection,rdsConnection,logFileName,directoryObjectName,remoteLinkName,dp,true,true);
                    // In nested mode a failed read returns an empty list, so this check skips
                    // writing an empty log.
                    if (!cloudLogLines.isEmpty()) {
                        try {
                            processCloudLogFile(dumpFolder, logFileName, cloudLogLines, true);
                        }
                        catch (Throwable t2) {
                            SystemOut.println("Ignoring exception while processing cloud log file");
                            SystemOut.printStackTrace(t2, false);
                        }
                    }
                    rdsConnection.close();
                }
            }
            sendLogToParent(dumpFolder, logFileName, false);
            // cleanupAfterError removes the restart marker while the sequencing file stays, so the
            // next run starts this same sequence fresh.
            cleanupAfterError(oraDB,dp,oraConnection,directoryObjectName,jobName,remoteLinkName);
            throw t;
        }
        try {
            // The Oracle connection is closed in the finally block even when postImpdp throws.
            return postImpdp(dp,oraConnection,directoryObjectName,logFileName,dumpFolder,cloudLogLines,sequence == numSequences);
        }
        finally {
            oraConnection.close();
        }
	}
	
	/**
	 * Replaces dumpFolder/logFileName with the given lines, one per line, in Config.UTF8_CHARSET.
	 * When print is set, the lines are echoed to the output first.
	 */
	protected void processCloudLogFile(String dumpFolder, String logFileName, List<String> logLines, boolean print) throws Exception {
	    if (print) {
	        SystemOut.println("Printing cloud log file " + logFileName);
	        for (String line : logLines) {
	            SystemOut.println(line);
	        }
	        SystemOut.println("Done printing cloud log file " + logFileName);
	    }
		File f = new File(dumpFolder,logFileName);
		String path = f.getCanonicalPath();
		SystemOut.println("Writing log lines to " + path);
        if (f.exists()) {
            SystemOut.println("File will be overwritten");
            f.delete();
        }
        f.createNewFile();
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter
                (new FileOutputStream(path), Config.UTF8_CHARSET))) {
            for (String line : logLines) {
                bw.write(line);
                bw.newLine();
            }
		}
	}

	/**
	 * Post-processing for one import job. It removes the restart marker first so that the next
	 * numbered job does not look like a restart, and drops the directory object only after the
	 * last job. It then gathers the log lines from the local file or the cloud copy and scans them
	 * for errors. The count returned is the last non-zero value from dp.lineContainsErrors, not a
	 * sum, and it is forced to 0 when missing-tablespace errors have already been reported.
	 */
	protected int postImpdp(DataPump dp, Connection oraConnection, 
	        String directoryObjectName, String logFileName, String dumpFolder, List<String> cloudLogLines, boolean lastDumpJob) throws Exception {
	    int numCWEErrors = 0;
		removeRestartInfo();
		if (lastDumpJob) {
		    SystemOut.println("Dropping Oracle directory " + directoryObjectName);
		    dp.dropDirectory(oraConnection, directoryObjectName);
		}
		List<String> oracleImpdpLogLines = null;
		// A null list means the import ran locally, so the log is read from dumpFolder and echoed;
		// otherwise the cloud lines are written there and echoed.
		if (cloudLogLines == null) {
            File f = new File(dumpFolder,logFileName);
            String path = f.getCanonicalPath();
            oracleImpdpLogLines = printFileToLog(path);
		}
		else {
		    oracleImpdpLogLines = cloudLogLines;
		    processCloudLogFile(dumpFolder, logFileName, oracleImpdpLogLines, true);
		}
		// A synthetic job-completion line is added so the completed-with-errors handling can be
		// run without a real failure.
		if (config.isForceDataPumpCWE()) {
            SystemOut.println("Simulating CWE");
            String line = "Job \"CVORACLE\".\"CVIM1191865_1\" completed with 12 error(s) at Tue Nov 30 15:27:37 2021 elapsed 0 00:00:04";
            oracleImpdpLogLines.add(line);
        }
		Set<String> tablespaceErrors = new TreeSet<String>();
		int severeErrorsLogged = 0;
		int severeErrorsFound = 0;
		for (String line : oracleImpdpLogLines) {
			// The tablespace name is the text between the first pair of single quotes, so a line
			// containing 'TS1' yields TS1. Each distinct name is reported to the parent once,
			// while every matching line counts as found.
			if (line.contains("ORA-00959:")) {
				severeErrorsFound += 1;
				String tablespaceName = null;
				int idx1 = line.indexOf("'");
				if (idx1 >= 0) {
					String s1 = line.substring(idx1 + 1);
					int idx2 = s1.indexOf("'");
					// idx2 > 0 skips empty quotes (''), so that line counts as found but names
					// nothing.
					if (idx2 > 0) {
						tablespaceName = s1.substring(0,idx2);
					}
				}
				if (tablespaceName != null && !tablespaceErrors.contains(tablespaceName)) {
					severeErrorsLogged += 1;
					tablespaceErrors.add(tablespaceName);
					sendLogToParent(dumpFolder, logFileName, false);
					controller.errorToParent("", "At least one object could not be imported because tablespace '" + tablespaceName + "' does not exist");
				}
			}
			int errorCheck = dp.lineContainsErrors(line);
			if (errorCheck != 0) {
			    numCWEErrors = errorCheck;
			}
		}
		// If no severe line gave a usable name, one generic error is sent so the failure is still
		// reported.
		if (severeErrorsFound > 0 && severeErrorsLogged == 0) {
			sendLogToParent(dumpFolder, logFileName, false);
			controller.errorToParent("", "At least one object could not be imported because a tablespace does not exist");
		}
		// Return 0 errors if severe errors have already been reported
		if (severeErrorsFound != 0) {
		    numCWEErrors = 0;
		}
		else {
		    // When severe errors were found, the log was already sent with each report, so it is
		    // sent here only in the other case.
		    sendLogToParent(dumpFolder, logFileName, false);
		}
		return numCWEErrors;
	}

	/**
	 * Reads a UTF-8 text file line by line, echoing each line and returning them all.
	 * FileInputStream throws if the path does not exist, and the reader is closed in finally even
	 * when a read fails.
	 */
	public static List<String> printFileToLog(String path) throws Exception {
	    List<String> ret = new ArrayList<String>();
        SystemOut.println("Printing log file " + path);
		InputStream is = new FileInputStream(path);
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		try {
	        while ((line = br.readLine()) != null)   {
	            SystemOut.println(line);
	            ret.add(line);
	        }
		}
		finally {
			br.close();
		}
		SystemOut.println("Done printing log file " + path);
		return ret;
	}

    /**
     * Stops the job on a new connection from db's data source so that a later run can restart it,
     * clearing the finished marker first. If the stop fails with text containing ORA-31626 (logged
     * as job not found), it waits 3 seconds and asks dp whether the last execute finished. If it
     * did, the job is marked finished, so the next run only post-processes; any other outcome
     * rethrows.
     */
    protected void stopJobForRestart(DataPump dp, DBModelInterface db, String jobName) throws Exception {
        try {
            try (Connection newConn = db.getDataSource().getConnection()) {
                removeJobFinishedFile();
                dp.stopJob(newConn, jobName, null, true, false);
			}
        }
        catch (SQLException ex) {
            SystemOut.printStackTrace(ex, false);
            if (!ex.toString().contains("ORA-31626:")) {
                SystemOut.println("Rethrowing: " + ex);
                throw ex;
            }
            SystemOut.println("Job was not found when stop attempted. Checking whether SQL finished.");
            Thread.sleep(1000 * 3);
            if (!dp.didLastExecuteFinish()) {
                SystemOut.println("Last execute did not finish. Rethrowing: " + ex);
                throw ex;
            }
            SystemOut.println("Marking job as finished");
            createJobFinishedFile();
        }
    }
    
    /**
     * Values below 1 are raised to 1 (for example 0 becomes 1) before archiveCleanup is called
     * with the CVEX prefix, once for .DMP files and once for .log files in dumpFolder.
     */
    public void cleanup(DBModelInterface oraDB, String dumpFolder, int nDays) throws Exception {
        nDays = (nDays < 1) ? 1 : nDays;
        SystemOut.println("Retaining dmp and log files from logical dump subclient for " + nDays + " day(s)");
        SystemOut.println("Folder to search: " + dumpFolder);
        ArchiverBase.archiveCleanup(controller, nDays, ".DMP", dumpFolder, -1, expdpPrefix);
        ArchiverBase.archiveCleanup(controller, nDays, ".log", dumpFolder, -1, expdpPrefix);
    }
    
    public void prune(DBModelInterface oraDB, String dumpFolder, long dumpJobId) throws Exception {
        prune(oraDB,dumpFolder,dumpJobId,true,true);
    }
    
    /**
     * Works on a single export job with nDays 0. For job 42 the dumps are matched by "CVEX42_" and
     * the log by "CVEX42.", so files of job 420 are not touched. It does nothing when both flags
     * are false.
     */
    public void prune(
            DBModelInterface oraDB,
            String dumpFolder,
            long dumpJobId,
            boolean dmpFlag,
            boolean logFlag) throws Exception {
        if (!dmpFlag && !logFlag) {
            return;
        }
        SystemOut.println("Folder to search: " + dumpFolder);
        SystemOut.println("Job to search: " + dumpJobId);
        if (!dmpFlag || !logFlag) {
            SystemOut.println("Cleanup will be limited to " + (dmpFlag ? "dump files" : "log") + " only");
        }
        int nDays = 0;
        if (dmpFlag) {
            ArchiverBase.archiveCleanup(controller, nDays, ".DMP", dumpFolder, -1, expdpPrefix + dumpJobId + "_");
        }
        if (logFlag) {
            ArchiverBase.archiveCleanup(controller, nDays, ".log", dumpFolder, -1, expdpPrefix + dumpJobId + ".");
        }
    }
	
	/**
	 * Switches oraDB to the configured PDB only when no remote link is set, the name is non-empty
	 * and it differs from the TNS name, compared ignoring case. It must run before
	 * oraDB.getConnection for the switch to affect that connection.
	 */
	protected void setupDatabase(DBModelInterface oraDB) throws Exception {
        String database = getDatabase();
        String remoteLink = remoteLink();
        if (remoteLink != null) {
            SystemOut.println("Data Pump job will use remote_link " + remoteLink);
        }
        else if (database != null && !database.isEmpty()) {
            String tnsName = config.getTnsName();
            if (tnsName == null || !tnsName.equalsIgnoreCase(database)) {
                SystemOut.println("Connections will switch PDB to " + database);
                oraDB.setDatabase(database);
            }
            else {
                SystemOut.println("TNS name and PDB (database) name are the same: " + database);
            }
        }
	}
	
	/**
	 * Refills the rds fields from the config on every call. A null host means no remote link and
	 * returns null. A host with any other value missing throws. Otherwise the link is named from
	 * the current job id, so job 7 gives "CV_DL_7".
	 */
	protected String remoteLink() throws Exception {
        rdsHost = config.getDestHost();
        rdsPort = config.getDestPort();
        rdsSid = config.getDestDbName();
        rdsUser = config.getDestUser();
        rdsPassword = config.getDestPassword();
        if (rdsHost == null) {
            return null;
        }
        if (rdsPort == null || rdsSid == null || rdsUser == null || rdsPassword == null) {
            throw new Exception("RDS host, port, sid, user, and password must all be set");
        }
        long jobId = config.getCurrentJobId();
        return "CV_DL_" + jobId;
	}
	
    /**
     * Builds the export job names (id 42 gives "CVEX42") for the orphan job ids and passes them to
     * DataPump on RDS in local mode, or on Oracle otherwise. The connection is closed in finally.
     */
    public void runOrphanCleanup(DBModelInterface oraDB) throws Exception {
        String remoteLinkName = remoteLink();
        boolean rdsLocalMode = config.isRdsLocalMode() && remoteLinkName != null;
        setupDatabase(oraDB);
        Connection connection = null;
        if (rdsLocalMode) {
            connection = getRDSConnection();
        }
        else {
            connection = oraDB.getConnection();
        }
        DataPump dp = new DataPump(controller);
        List<Long> dumpJobIds = config.getOrphanJobIds();
        ArrayList<String> jobNames = new ArrayList<String>();
        for (long dumpJobId : dumpJobIds) {
            String dumpJobName = getName(dumpJobId, false, false);
            jobNames.add(dumpJobName);
        }
        try {
            dp.runOrphanCleanup(connection, jobNames);
        }
        finally {
            connection.close();
        }
    }
    
	/**
	 * Runs or restarts one export job and then post-processes it. In local mode the job runs on
	 * RDS, and db then points at rdsDB so that error cleanup and stopping act where the job runs.
	 * A failure during setup removes the restart marker, so the next run does not treat the job as
	 * a restart. Both connections are closed in the outer finally, which also covers postExpdp.
	 */
	public int expdpWithRestarts(DBModelInterface oraDB, long jobId)
			throws Exception {
	    boolean rdsLocalMode = false;
        Connection connection = null;
        Connection rdsConnection = null;
        DBModelInterface db = oraDB;
        try {
            String remoteLink = null;
            DataPump dp = null;
            String jobName = null;
            String dumpFileName = null;
            String logFileName = null;
            Set<String> prefixes = null;
            String directoryObjectName = null;
            try {
                remoteLink = remoteLink();
                // Local mode needs both the config flag and a remote link, that is, a destination
                // host.
                rdsLocalMode = config.isRdsLocalMode() && remoteLink != null;
                if (rdsLocalMode) {
                    rdsConnection = getRDSConnection();
                    db = rdsDB;
                }
                setupDatabase(oraDB);
                dp = new DataPump(controller);
                connection = oraDB.getConnection();
                jobName = getName(jobId, false, false);
                dumpFileName = getDumpFileName(jobName);
                logFileName = getLogFileName(jobName);
                prefixes = getPrefixes(jobName);
                directoryObjectName = getName(jobId, false, true);
            }
            catch (Exception ex) {
                SystemOut.println("Exception thrown in expdp initializations: " + ex);
                SystemOut.printStackTrace(ex, false);
                try {
                    removeRestartInfo();
                    if (connection != null) {
                        connection.close();
                    }
                }
                catch (Throwable t) {
                    SystemOut.println("Ignore exception during restart removal or connection close: " + t);
                    SystemOut.printStackTrace(t, false);
                }
                throw ex;
            }
            // The marker is set when the job completed before it could be stopped; only
            // post-processing remains.
            if (isJobFinished()) {
                SystemOut.println("EXPDP job is already finished");
                return postExpdp(dp,connection,directoryObjectName,logFileName,prefixes,db,jobName,remoteLink,jobId);
            }
            try {
                if (isRestart()) {
                    // A local-mode restart resumes the job on RDS and then copies its dumps and
                    // log back, as a fresh local-mode export does.
                    if (rdsLocalMode) {
                        SystemOut.println("Restarting RDS local mode job " + jobName);
                        try (Connection extraConnection = rdsDB.getDataSource().getConnection()) {
                            dp.restartJob(rdsConnection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
						}
                        cloudPostExpdpLocalMode(connection,rdsConnection,logFileName,remoteLink,dp,prefixes,directoryObjectName,false);
                    }
                    else {
                        SystemOut.println("Restarting job " + jobName);
                        try (Connection extraConnection = oraDB.getDataSource().getConnection()) {
	                        dp.restartJob(connection, jobName, null, DataPump.NUM_SECONDS_WAIT_FOR_RESTART, true, extraConnection);
						}
                    }
                }
                else {
                    SystemOut.println("Creating Oracle directory " + directoryObjectName);
                    dp.createDirectory(connection, getDumpDir(), directoryObjectName);
                    // The link is dropped first so it can be recreated with the current rds fields
                    // filled by remoteLink().
                    if (remoteLink != null) {
                        dp.dropDatabaseLink(connection, remoteLink, true);
                        dp.createDatabaseLink(connection, remoteLink, rdsUser, rdsPassword, rdsHost, Integer.parseInt(rdsPort), rdsSid);
                    }
                    if (rdsLocalMode) {
                        SystemOut.println("Starting RDS local mode job " + jobName);
                        try (Connection extraConnection = rdsDB.getDataSource().getConnection()) {
	                        // In local mode the export writes to RDS_DATA_PUMP_DIR on RDS and gets
	                        // no link name; otherwise the link name, if any, is passed to the
	                        // export on the local database.
	                        dp.expdp(
	                                rdsConnection, getSchemas(), dumpFileName, "", logFileName,
	                                RDS_DATA_PUMP_DIR, jobName, getParallelism(), true, 
	                                null, config.isFlashbackTime(), extraConnection);
						}
                        cloudPostExpdpLocalMode(connection,rdsConnection,logFileName,remoteLink,dp,prefixes,directoryObjectName,false);
                    }
                    else {
                        SystemOut.println("Starting job " + jobName);
                        try (Connection extraConnection = oraDB.getDataSource().getConnection()) {
	                        dp.expdp(
	                                connection, getSchemas(), dumpFileName, "", logFileName,
	                                directoryObjectName, jobName, getParallelism(), true, 
	                                remoteLink, config.isFlashbackTime(), extraConnection);
						}
                    }
                    if (remoteLink != null) {
                        dp.dropDatabaseLink(connection, remoteLink, true);
                    }
                }
            }
            catch (InterruptedException iex) {
                if (rdsLocalMode) {
                    SystemOut.println("EXPDP has been interrupted. Stopping RDS local mode job for restart.");
                    stopJobForRestart(dp, rdsDB, jobName);
                }
                else {
                    SystemOut.println("EXPDP has been interrupted. Stopping job for restart.");
                    stopJobForRestart(dp, oraDB, jobName);
                }
                throw iex;
            }
            catch (Throwable t) {
                SystemOut.println("EXPDP or associated operation failed with: " + t);
                SystemOut.printStackTrace(t, false);
                if (rdsLocalMode) {
                    try {
                        cloudPostExpdpLocalMode(connection,rdsConnection,logFileName,remoteLink,dp,prefixes,directoryObjectName,true);
                    }
                    catch (Throwable t2) {
                        SystemOut.println("Ignoring " + t2);
                        SystemOut.printStackTrace(t2, false, false);
                    }
                }
                sendLogToParent(dumpDir, logFileName, true);
                cleanupAfterError(db,dp,connection,directoryObjectName,jobName,remoteLink);
                cleanupAfterBackupError(db, jobId);
                throw t;
            }
            return postExpdp(dp,connection,directoryObjectName,logFileName,prefixes,db,jobName,remoteLink,jobId);
		} 
        finally {
            if (connection != null) {
                connection.close();
            }
            if (rdsConnection != null) {
                rdsConnection.close();
            }
        }
	}
    
    /**
     * Removes the restart marker, drops the directory object and parses the export log. With a
     * remote link, it parses over a separate destination connection, as the log line says, to get
     * tablespace information. It requires at least one exported table, sends the parent a map from
     * each table path to its row count, then sends each file in the dump folder that matches the
     * job prefixes. Any failure runs the same cleanup as a failed export. It returns the positive
     * parse error count, or 0.
     */
    protected int postExpdp(DataPump dp, Connection connection, String directoryObjectName, String logFileName, 
            Set<String> prefixes, DBModelInterface db, String jobName, String remoteLink, long jobId)
            throws Exception {
        int numErrors = 0;
        try {
            removeRestartInfo();
            SystemOut.println("Dropping Oracle directory " + directoryObjectName);
            dp.dropDirectory(connection, directoryObjectName);
            SystemOut.println("Parsing expdp log file");
            Connection parseConnection = connection;
            if (remoteLink != null) {
                SystemOut.println("Establishing RDS connection to obtain tablespace information");
                DBModelInterface parseDB = config.getArchiveDestinationDatabaseImplementor(controller);
                controller.setArchiveDestinationDataSource(parseDB);
                parseConnection = parseDB.getConnection();
            }
            int errorCheck;
            try {
                errorCheck = dp.parseExpdpLog(getDumpDir(), logFileName, parseConnection);
            }
            finally {
                // Only a connection opened in this method is closed here; the caller's connection
                // is closed by expdpWithRestarts.
                if (parseConnection != connection) {
                    parseConnection.close();
                }
            }
            if (errorCheck > 0) {
                numErrors = errorCheck;
            }
            if (dp.getTableLongNames().size() == 0) {
                throw new Exception("No tables were exported");
            }
            SystemOut.println("Sending table information for " + dp.getTableLongNames().size() + " tables");
            ArrayList<Long> rowsCounts = dp.getRowsCounts();
            int idx = 0;
            Map<String,Long> tableMap = new TreeMap<String,Long>();
            for (String tableLongName : dp.getTableLongNames()) {
                // Row counts are read by position, so they must line up one-to-one with
                // getTableLongNames().
                long rowsCount = rowsCounts.get(idx++);
                SystemOut.println("Table " + tableLongName + " with " + rowsCount + " rows dumped");
                String pseudoPath = tableLongName;
                // Example: "HR"."EMP" splits on the quote-dot-quote sequence into "HR and EMP",
                // and with the quotes removed becomes HR/EMP. A name without that sequence is kept
                // as it is.
                String[] fields = tableLongName.split("\"\\.\"");
                if (fields.length >= 2) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < fields.length; i += 1) {
                        String field = fields[i].replaceAll("\"","");
                        if (i > 0) {
                            sb.append("/");
                        }
                        sb.append(field);
                    }
                    pseudoPath = sb.toString();
                }
                tableMap.put(pseudoPath,rowsCount);
            }
            controller.sendBrowseInfoToParent(tableMap);
            File dir = new File(getDumpDir());
            // If getDumpDir() is not a listable directory, listFiles returns null and the loop
            // throws, which the catch below handles like any other failure.
            for (File file : dir.listFiles()) {
                boolean prefixFlag = false;
                String basename = file.getName();
                for (String prefix : prefixes) {
                    if (basename.startsWith(prefix)) {
                        prefixFlag = true;
                        break;
                    }
                }
                if (!prefixFlag) {
                    SystemOut.println("Ignoring dump dir file: " + file.getCanonicalPath());
                }
                else {
                    String path = file.getCanonicalPath();
                    SystemOut.println("Path to backup: " + path);
                    controller.collectToParent(path, false);
                }
            }
        }
        catch (Throwable t) {
            SystemOut.println("postExpdp failure (exception will be rethrown): " + t);
            SystemOut.printStackTrace(t, false);
            sendLogToParent(dumpDir, logFileName, true);
            cleanupAfterError(db,dp,connection,directoryObjectName,jobName,remoteLink);
            cleanupAfterBackupError(db,jobId);
            throw t;
        }
        // On success the log is sent but not deleted.
        sendLogToParent(dumpDir, logFileName, false);
        return numErrors;
    }
    
    /**
     * Each step is separate, and its failure is logged and ignored so the later steps still run.
     * The order is restart marker, directory object, database link, then killing the job. Removing
     * the restart marker makes the next run start the job fresh.
     */
    protected void cleanupAfterError(DBModelInterface db, DataPump dp, Connection connection, String directoryObjectName, String jobName, String remoteLinkName) {
        try {
            removeRestartInfo();
        }
        catch (Throwable t) {
            SystemOut.println("Ignore exception during restart removal: " + t);
            SystemOut.printStackTrace(t, false);
        }
        try {
            SystemOut.println("Dropping Oracle directory " + directoryObjectName);
            dp.dropDirectory(connection, directoryObjectName);
        }
        catch (Throwable t) {
            SystemOut.println("Ignore exception during Oracle directory removal: " + t);
            SystemOut.printStackTrace(t, false);
        }
        if (remoteLinkName != null && !remoteLinkName.isEmpty()) {
            SystemOut.println("Dropping DB link " + remoteLinkName);
            try {
                dp.dropDatabaseLink(connection, remoteLinkName, true);
            }
            catch (SQLException ex) {
                // Not worth logging
            }
        }
        try {
            SystemOut.println("Killing job " + jobName);
            // The kill uses a new connection from db, closed by try-with-resources; the restart
            // flag passed to stopJob is false here, unlike in stopJobForRestart.
            try (Connection stopConnection = db.getConnection()) {
                dp.stopJob(stopConnection, jobName, null, false, false);
			}
        }
        catch (Throwable t) {
            SystemOut.println("Ignore exception while killing job: " + t);
            SystemOut.printStackTrace(t, false);
        }
    }

    /**
     * A jobId of 0 means there is nothing to prune. Otherwise only this job's .DMP files in
     * dumpDir are removed and the log is kept; errors are logged and ignored.
     */
    protected void cleanupAfterBackupError(DBModelInterface db, long jobId) {
        if (jobId == 0) {
            SystemOut.println("There is no job id to prune");
        }
        else {
            try {
                prune(db, dumpDir, jobId, true, false);
            }
            catch (Exception ex) {
                SystemOut.println("Ignoring exception pruning dump files: " + ex);
            }
        }
    }
    
    /**
     * Failures are logged and swallowed, so a problem delivering the log does not replace the
     * exception the caller is about to rethrow.
     */
    protected void sendLogToParent(String dumpDirectory, String logFileName, boolean deleteAfterwards) {
        if (dumpDirectory == null) {
            SystemOut.println("Dump directory is not set");   
        }
        else {
            try {
                File f = new File(dumpDirectory,logFileName);
                controller.sendLogToParent(f,deleteAfterwards);
            }
            catch (Exception ex) {
                SystemOut.println("Ignoring exception sending log file path to parent: " + ex);
            }
        }
    }

	/**
	 * Examples: (42, false, false) gives "CVEX42" and (42, true, true) gives "CVIM42DIR".
	 */
	public String getName(long jobId, boolean impdp, boolean directory) {
		StringBuilder sb = new StringBuilder();
		sb.append(impdp ? impdpPrefix : expdpPrefix);
		sb.append(Long.toString(jobId));
		if (directory) {
			sb.append("DIR");
		}
		return sb.toString();
	}
	
	/**
	 * %U is left for Data Pump to expand into a file number, so one job can write several dump
	 * files such as CVEX42_01.DMP.
	 */
	public String getDumpFileName(String name) {
		return name + "_%U.DMP";
	}
	
	public String getLogFileName(String name) {
        return name + ".log";
    }
	
	/**
	 * Examples: "CVEX42_01.DMP" is cut at the last '_' to "CVEX42", and the digits after the last
	 * 'X' give 42. "CVEX42.log" keeps "42.log" after the last 'X' and drops the four-character
	 * suffix. Any other ending throws, and non-numeric digits make parseLong throw.
	 */
	public static long extractJobId(String basename) throws Exception {
	    long jobId = -1;
        if (basename.endsWith(".DMP")) {
            int idx = basename.lastIndexOf('_');
            if (idx <= 0) {
                throw new Exception("Bad dump basename " + basename);
            }
            String s1 = basename.substring(0,idx);
            idx = s1.lastIndexOf('X');
            if (idx <= 0) {
                throw new Exception("Invalid dump basename " + basename);
            }
            String s2 = s1.substring(idx+1);
            jobId = Long.parseLong(s2);
        }
        else if (basename.endsWith(".log")) {
            int idx = basename.lastIndexOf('X');
            if (idx <= 0) {
                throw new Exception("Bad log basename " + basename);
            }
            String s1 = basename.substring(idx+1);
            String s2 = s1.substring(0,s1.length()-4);
            jobId = Long.parseLong(s2);
        }
        else {
            throw new Exception("Invalid basename " + basename);
        }
        return jobId;
	}
	
	/**
	 * For "CVEX42" this gives "CVEX42." and "CVEX42_"; the separator keeps other jobs whose ids
	 * start with the same digits from matching.
	 */
	public Set<String> getPrefixes(String name) {
	    TreeSet<String> ts = new TreeSet<String>();
        ts.add(name + "_");
        ts.add(name + ".");
        return ts;
	}
	
	/**
	 * The flag is set only by restoreRestartInfo; removeRestartInfo deletes the file but leaves
	 * the flag as it is.
	 */
	public boolean isRestart() {
		return restartFlag;
	}

	/**
	 * Built on the first parse call and reused after that.
	 */
	private XStream xs = null;
	/**
	 * Deserialises a dump-subclient config. XStream first denies every type, then allows null,
	 * primitives, collections, String and the three config classes. Aliases and attribute mappings
	 * tie the XML element and attribute names to those classes' fields. Only a DbDumpConfig root
	 * is accepted. The fields of this class are then filled from it.
	 */
	public void parse(String xml) throws Exception {
		if (xs == null) {
			// With "_" as the underscore replacement, names that contain underscores, such as
			// App_DbDumpConfig, are matched as written.
			xs = new XStream(new Xpp3Driver(new XmlFriendlyNameCoder("_-", "_")));
			xs.addPermission(NoTypePermission.NONE);
			xs.addPermission(NullPermission.NULL);
			xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xs.allowTypeHierarchy(Collection.class);
			xs.allowTypes(new Class[] { DbDumpConfig.class, DbDumpSchema.class, DataPumpSqlConnect.class, String.class });
			xs.alias("App_DbDumpConfig", DbDumpConfig.class);
			xs.alias("schema", DbDumpSchema.class);
			xs.alias("sqlConnect", DataPumpSqlConnect.class);
			xs.addImplicitCollection(DbDumpConfig.class, "schema");
			xs.useAttributeFor(DbDumpConfig.class, "database");
			xs.useAttributeFor(DbDumpConfig.class, "dumpDir");
			xs.useAttributeFor(DbDumpConfig.class, "fullMode");
			xs.useAttributeFor(DbDumpConfig.class, "overrideInstanceUser");
			xs.useAttributeFor(DbDumpConfig.class, "parallelism");
			xs.useAttributeFor(DataPumpSqlConnect.class, "domainName");
			xs.useAttributeFor(DataPumpSqlConnect.class, "userName");
			xs.useAttributeFor(DbDumpConfig.class, "sqlConnect");
			xs.useAttributeFor(DbDumpSchema.class, "val");
		}
		Object obj = null;
		try {
			obj = xs.fromXML(xml);
		}
		catch (Exception e) {
			SystemOut.println("DP parse failed with: " + e);
			SystemOut.printStackTrace(e, false);
			throw e;
		}
		if (!(obj instanceof DbDumpConfig)) {
			SystemOut.println("Expected DbDumpConfig, but got " + obj.getClass().getName());
			throw new Exception("Unexpected DP config object " + obj.getClass().getName());
		}
		dbDumpConfig = (DbDumpConfig) obj;
		database = dbDumpConfig.getDatabase();
		dumpDir = dbDumpConfig.getDumpDir();
		// A parallelism value that is not numeric makes parseInt throw; for the two flags, any
		// value other than "0" (such as "1") counts as true.
		parallelism = Integer.parseInt(dbDumpConfig.getParallelism());
		overrideInstanceUser = !dbDumpConfig.getOverrideInstanceUser().equals("0");
		fullMode = !dbDumpConfig.getFullMode().equals("0");
		sqlConnect = dbDumpConfig.getDataPumpSqlConnect();
		// getSchemas returns an empty list in full mode, so full mode always passes; the check
		// rejects only schema mode with no schema elements.
		if (fullMode != getSchemas().isEmpty()) {
			String msg = "Dump-subclient config fullMode and schemas list are inconsistent";
			SystemOut.println(msg);
			print();
			throw new Exception(msg);
		}
	}
	
	/**
	 * createNewFile creates the marker only when it is absent: true means a first run (flag
	 * false), and false means the marker survived from an earlier run (flag true). The file stays
	 * in place until removeRestartInfo deletes it, and a missing working folder makes
	 * createNewFile throw.
	 */
	public void restoreRestartInfo() throws Exception {
		File rf = new File(restartFile);
		if (rf.createNewFile()) {
			SystemOut.println("Restart info file " + restartFile + " has been newly created");
			restartFlag = false;
		}
		else {
			SystemOut.println("This is a restart as " + restartFile + " exists");
			restartFlag = true;
		}
	}
	
	/**
	 * Exists only between stopJobForRestart finding a completed job and the next impdpWithRestarts
	 * loop step, which removes it.
	 */
	protected boolean isJobFinished() throws Exception {
	    File rf = new File(jobFinishedFile);
	    return rf.exists();
	}

	protected void createJobFinishedFile() throws Exception {
        File rf = new File(jobFinishedFile);
        rf.createNewFile();
    }

	protected void removeJobFinishedFile() throws Exception {
        File rf = new File(jobFinishedFile);
        rf.delete();
    }
	
	/**
	 * A missing file means no job has finished and gives 0; otherwise the first integer is read,
	 * so "2 \n" gives 2, and a file without one throws.
	 */
	protected int getJobSequenceNumber() throws Exception {
	    File rf = new File(jobSequencingFile);
	    if (!rf.exists()) {
	    	return 0;
	    }
	    try (Scanner scanner = new Scanner(rf)) {
			if (!scanner.hasNextInt()) {
				throw new Exception("Invalid job sequencing file");
			}
			return scanner.nextInt();
	    }
	}

    /**
     * The old file is deleted first, then the number is written followed by a space and a newline,
     * the form getJobSequenceNumber reads back.
     */
    protected void createJobSequencingFile(int sequenceNumber) throws Exception {
        removeJobSequencingFile();
        try (FileWriter fw = new FileWriter(jobSequencingFile)) {
			fw.write(sequenceNumber + " \n");
        }
    }

    protected void removeJobSequencingFile() throws Exception {
        File rf = new File(jobSequencingFile);
        rf.delete();
    }

    /**
     * Returns whether the marker existed; the result of delete is not checked.
     */
    public boolean removeRestartInfo() throws SecurityException, IOException {
		File rf = new File(restartFile);
		if (rf.exists()) {
			rf.delete();
			return true;
		}
		return false;
	}
	
	protected boolean restartFlag = false;
	protected String restartFile;
	protected String jobFinishedFile;
	protected String jobSequencingFile;
	protected static final String RESTART_FILE_NAME = "RestartInfo.txt";
	protected static final String JOB_FINISHED_FILE_NAME = "JobFinished.txt";
	protected static final String JOB_SEQUENCING_FILE_NAME = "JobSequencing.txt";

	protected String database;
	protected String dumpDir;
	protected boolean overrideInstanceUser = false;
	protected boolean fullMode = false;
	protected int parallelism = 1;
	protected DbDumpConfig dbDumpConfig;
	protected DataPumpSqlConnect sqlConnect;

	public DataPumpSqlConnect getSqlConnect() {
		return sqlConnect;
	}
	
	public String getDatabase() {
		return database;
	}

	public String getDumpDir() {
		return dumpDir;
	}

	public boolean isOverrideInstanceUser() {
		return overrideInstanceUser;
	}

	public boolean isFullMode() {
		return fullMode;
	}

	public int getParallelism() {
		return parallelism;
	}

	/**
	 * Returns the val of each schema element in document order, or an empty list in full mode.
	 * parse must have set dbDumpConfig before this is called.
	 */
	public List<String> getSchemas() {
		List<DbDumpSchema> schemas = dbDumpConfig.getSchemas();
		ArrayList<String> strings = new ArrayList<String>();
		if (fullMode) {
			return strings;
		}
		for (DbDumpSchema ds : schemas) {
			strings.add(ds.getVal());
		}
		return strings;
	}

	/**
	 * Parses a built-in sample configuration in schema mode and prints the result.
	 */
	public void test() throws Exception {
		String xml = "<App_DbDumpConfig database=\"YLPDB\" dumpDir=\"C:\\tmp1\" fullMode=\"0\" overrideInstanceUser=\"1\" parallelism=\"5\">\r\n" + "<schema val=\"APEX_040200\"/>\r\n"+ "<schema val=\"DVF\"/>\r\n" + "<schema val=\"DVSYS\"/>\r\n" + "<schema val=\"GSMADMIN_INTERNAL\"/>\r\n" 
				+ "<schema val=\"GSMCATUSER\"/>\r\n" + "<schema val=\"GSMUSER\"/>\r\n" + "<schema val=\"LBACSYS\"/>\r\n" + "<schema val=\"OJVMSYS\"/>\r\n" + "<schema val=\"SYSBACKUP\"/>\r\n" 
				+ "<schema val=\"SYSDG\"/>\r\n" + "<schema val=\"SYSKM\"/>\r\n" + "<sqlConnect domainName=\"defg\" userName=\"abc\"/>\r\n" + "</App_DbDumpConfig>";
		parse(xml);
		print();
	}

	/**
	 * Prints the parsed settings, each schema from getSchemas, and the SQL connect domain and user
	 * when one is present.
	 */
	public void print() {
		SystemOut.println("DB '" + database + "', dumpDir " + dumpDir + ", parallelism " + parallelism + ", overrideInstanceUser " + overrideInstanceUser + ", fullMode " + fullMode);
		for (String schema : getSchemas()) {
			SystemOut.println("Schema " + schema);
		}
		DataPumpSqlConnect sql = getSqlConnect();
		if (sql == null) {
			SystemOut.println("No SQL connect");
		}
		else {
			SystemOut.println("SQL connect domain '" + sql.getDomainName() + "', user '" + sql.getUserName() + "'");
		}
	}
	
	/**
	 * The directory object on RDS where cloud dumps and logs are read, written and removed.
	 */
	public final static String RDS_DATA_PUMP_DIR = "DATA_PUMP_DIR";
}

package telnerex.datapump;

import archive.Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrTokenizer;

import utilities.SystemOut;

/**
 * This is a class for doing data pump operations, primarily export and import but also a few others.
 * Most of the implementation of the methods involves reading a corresponding resource file for some sql statement.
 * The extra connection is used only to monitor progress while a job runs.
 */
public class DataPump implements Runnable {
	protected Controller controller;
	
	public static final int NUM_SECONDS_WAIT_FOR_RESTART=360;

	public DataPump(Controller controller) {
		this.controller = controller;
		initParsing();
	}

	public void createDirectory(Connection connection, String directoryPath, String directoryObjectName) throws Exception {
		String sql = getResourceFileContents("CreateDirectory.sql");
		int len = directoryPath.length();
		// One trailing slash or backslash is removed, e.g. "c:/dumpdir/" becomes "c:/dumpdir". A
		// one-character path such as "/" is kept.
		if ((len>1) && (directoryPath.endsWith("/") || directoryPath.endsWith("\\"))) {
			directoryPath = directoryPath.substring(0, len-1);
		}
		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, directoryPath);
		pStmt.setString(2, directoryObjectName);
		execute(pStmt, false, true /*close*/, false, null);
	}

	public void dropDirectory(Connection connection, String directoryObjectName) throws Exception {
		String sql = getResourceFileContents("DropDirectory.sql");
		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, directoryObjectName);
		execute(pStmt, false, true /*close*/, false, null);
	}

	/**
	 * This is a test driver for this DataPump class: parse a log, create a directory, export,
	 * stop the job for restart, restart it and drop the directory.
	 * @param dp
	 * @param schemas
	 * @param sourceDataSource
	 * @throws Exception
	 */
	static public void test(DataPump dp, List<String> schemas, DataSource sourceDataSource)  throws Exception {
		String logFileName = "MYDUMP.log";
		String dumpDir = "c:/dumpdir";
		String exportJobName = "My export job";
		String dirName = "MYDUMPDIR";		
		Connection conn = sourceDataSource.getConnection();
		
		dp.parseExpdpLog(dumpDir, logFileName, conn);
		
		dp.createDirectory(conn, dumpDir, dirName);
		dp.expdp(conn, schemas, "MYDUMP%U.dmp", "1T", logFileName, dirName, exportJobName, 2, false /*waitFlag*/, null, false /*flashback*/, null);
		Thread.sleep(10000);
		
		try (Connection conn2 = sourceDataSource.getConnection()) {
			dp.stopJob(conn2, exportJobName, null, true /*forRestart*/, false /*pollParent*/);
		}
		
		try (Connection conn3 = sourceDataSource.getConnection()) {
			dp.restartJob(conn3, exportJobName, null, NUM_SECONDS_WAIT_FOR_RESTART, true /*waitFlag*/, null /*no extra connection*/);
		}
		dp.dropDirectory(conn, dirName);
		conn.close();
	}

	public void stopJob(Connection connection, String jobName, String userName, boolean forRestart, boolean pollParent) throws Exception {
		String sql = getResourceFileContents("StopJob.sql");
		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, jobName);
		if ((userName == null) || userName.isEmpty()) {
			pStmt.setString(2, "");			
		} else {
			// Only the first space-separated word is used, uppercased: "scott admin" gives SCOTT.
			// No user is passed as an empty string.
			String userString = userName.toUpperCase();
			String[] sarr = userString.split(" ");
			pStmt.setString(2, sarr[0]);			
		}
		pStmt.setString(3, forRestart ? "restart" : "");
		execute(pStmt, pollParent, true /*close*/, false, null);
	}

	//saved for the progress report in run()
	protected String jobName;
	protected Connection extraConnection;
	
	/**
	 * Restarts a stopped Data Pump job.  When the restart fails with ORA-31626 it is retried once a second,
	 * polling the parent in between, up to numSecondsToRetry times.
	 * @param connection
	 * @param jobName
	 * @param userName
	 * @param numSecondsToRetry
	 * @param waitForJob 
	 * @param extraConnection
	 */
	public void restartJob(Connection connection, String jobName, String userName, int numSecondsToRetry, boolean waitForJob, Connection extraConnection) throws Exception {
		String sql = getResourceFileContents("RestartJob.sql");
		int retryCount = 0;
		SQLException saveException = null;
		while (true) {
			// Each attempt has a statement of its own, as execute closes the one it runs.
			PreparedStatement pStmt = connection.prepareStatement(sql);
			pStmt.setString(1, jobName);
			if ((userName == null) || userName.isEmpty()) {
				pStmt.setString(2, "");			
			} else {
				String userString = userName.toUpperCase();
				String[] sarr = userString.split(" ");
				pStmt.setString(2, sarr[0]);			
			}
			pStmt.setString(3, waitForJob ? "wait" : "");
			try {
				// Set before each attempt so that run(), called between polls, reports progress
				// for this job on the given extra connection.
				this.extraConnection = extraConnection;
				this.jobName = jobName;
				//pollParent=true, closeFlag=true
				execute(pStmt, true, true, true, this);
				saveException = null;
				break;
			} catch (SQLException ex) {
				saveException = ex;
				//Only ORA-31626 is retried; any other error, or running out of retries, fails the restart.
				if ((retryCount >= numSecondsToRetry) || !ex.toString().contains("ORA-31626:")) {
					SystemOut.println("Failing with exception after "+retryCount+" tries: "+ex);
					SystemOut.printStackTrace(ex, false);
					throw ex;
				}
				if (controller != null) {
					try {
						controller.pollParent();
					} catch (InterruptedException iex) {
						SystemOut.println("restart attempt has been interrupted at retry "+retryCount);
						throw iex;
					}
				}
				SystemOut.println("Sleep 1 sec and retry #"+(retryCount+1)+" after exception "+ex);
				Thread.sleep(1000);
			}
			retryCount++;
			if (retryCount>numSecondsToRetry) {
				 break;
			}
		}
	}

	/**
	 * 
	 * @param connection
	 * @param schemas
	 * @param dumpFileName
	 * @param fileSize
	 * @param logFileName
	 * @param dumpDirectoryVariable
	 * @param jobName
	 * @param parallelism
	 * @param waitForJob
	 * @param remoteLink
	 * @param flashback set the flashback time to the current timestamp
	 * @param extraConnection used to periodically report the progress of the job
	 * @throws Exception
	 */
	public void expdp(Connection connection, List<String> schemas, String dumpFileName, String fileSize, String logFileName, String dumpDirectoryVariable, String jobName, int parallelism, boolean waitForJob,
			String remoteLink, boolean flashback, Connection extraConnection) throws Exception {
		//report orphaned jobs from a previous run to the parent
		try {
			// The current job name is excluded. Any failure here, including one from the
			// controller, is only logged so the export still runs.
			List<Long> orphans = getOrphanedJobs(connection, jobName, true /*quietFlag*/);
			for (long jobId : orphans) {
				controller.orphanJobToParent(jobId);
			}
		} catch (Throwable t) {
			SystemOut.println("Ignoring "+t+" while looking for orphaned export jobs");
		}
		String sql = getResourceFileContents("Export.sql");
		PreparedStatement pStmt = connection.prepareStatement(sql);
		if (flashback) {
			SystemOut.println("Flashback time will be set to the current timestamp");
		}
		// The parameter order must match the placeholders in Export.sql. Null optional values are
		// passed as empty strings.
		pStmt.setString(1, prepareItems(schemas, "schema"));
		pStmt.setString(2, dumpFileName);
		pStmt.setString(3, fileSize==null ? "" : fileSize);
		pStmt.setString(4, logFileName);
		pStmt.setString(5, dumpDirectoryVariable);
		pStmt.setString(6, jobName);
		pStmt.setInt(7, parallelism);
		pStmt.setString(8, waitForJob ? "wait" : "");
		pStmt.setString(9, remoteLink == null ? "" : remoteLink);
		pStmt.setString(10, flashback ? "yes" : "");
		this.jobName = jobName;
		this.extraConnection = extraConnection;
		execute(pStmt, true, true, true /*trackFinished*/, this);
	}
	
	public static String quote(String input) {
		StringBuilder sb = new StringBuilder();
		sb.append("'");
		sb.append(input);
		sb.append("'");
		return sb.toString();
	}
	
	protected ArrayList<String> tableLongNames;
	public ArrayList<String> getTableLongNames() {return tableLongNames;}
	protected ArrayList<Long>rowsCounts;
	public ArrayList<Long> getRowsCounts() {return rowsCounts;}

	/**
	 * Resets the table long names and rows counts collected by parseExpdpLog.
	 */
	protected void initParsing() {
		tableLongNames = new ArrayList<String>();
		rowsCounts = new ArrayList<Long>();
	}
	
	/**
	 * Joins a long name and its tablespace, e.g. "S"."T"'.'.'USERS.
	 */
	public final String TABLESPACE_SEPARATOR = "'.'.'";

	/**
	 * Reads the export log, collecting table long names (with their tablespaces) and rows counts.
	 * Throws if fatal errors are found.
	 * @param directoryPath
	 * @param logFileName
	 * @param connection
	 * @return number of errors reported by the job completion line
	 * @throws Exception
	 */
	public int parseExpdpLog(String directoryPath, String logFileName, Connection connection) throws Exception {
		initParsing();
		File logFile = new File(directoryPath, logFileName);
		FileReader fileReader = new FileReader(logFile);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		int fatalErrorsFound = 0;
		String lastFatalError = null;
		int numErrors = 0;
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				SystemOut.println(line);
				int errorCheck = lineContainsErrors(line);
				if (errorCheck>0) {
					// Only a positive count is kept, so numErrors ends up as the last positive count
					// found in the log.
					numErrors = errorCheck;
				}
				//Table data lines contain "schema"."table" and end in "rows", the next-to-last field being the rows count;
				//other lines naming a job, such as the completion line, are no table.
				StrTokenizer st = new StrTokenizer(line, ' ', '"');
				String[] tokens = st.getTokenArray();
				// For a line like `. . exported "HR"."EMP" 10.5 KB 107 rows` the double quote is the
				// quote char, so the tokens are `.`, `.`, `exported`, `HR.EMP`, `10.5`, `KB`, `107`
				// and `rows`: eight tokens, and the next-to-last is 107.
				if ((tokens.length>=6) && line.contains("\".\"") && tokens[tokens.length-1].equals("rows")) {
					int firstDblQuote = line.indexOf('"');
					int lastDblQuote = line.lastIndexOf('"');
					if ((firstDblQuote == lastDblQuote) || (firstDblQuote<0) || (lastDblQuote<0)) {
						lastFatalError = "Last name not found in log line: "+line;
						SystemOut.println("INTERNAL ERROR: last name was not found in this log line");
						fatalErrorsFound++;
						continue;
					} else {
						//record the table long name together with its tablespace
						String longName = line.substring(firstDblQuote, lastDblQuote+1);
						String tablespace = getTablespace(connection, longName);
						StringBuilder sb = new StringBuilder();
						sb.append(longName);
						sb.append(TABLESPACE_SEPARATOR);
						sb.append(tablespace);
						tableLongNames.add(sb.toString());
				
						//For lines without a rows count, no count is recorded.
						String nextToLastField = tokens[tokens.length-2];
						try {
							Long numRows = Long.parseLong(nextToLastField);
							rowsCounts.add(numRows);
						} catch (NumberFormatException ne) {
							continue;
						}
					}
				}
				//ORA-19502 and ORA-27072 report write errors on a file and are treated as fatal.
				if (line.contains("ORA-19502:") || (line.contains("ORA-27072:"))) {
					SystemOut.println("FATAL ERROR found in: "+line);
					lastFatalError = line;
					fatalErrorsFound++;
				}
			}
		} finally {
			fileReader.close();
		}
		//a fatal error can be simulated by configuration
		if (controller.getConfig().isForceDataPumpError() && (lastFatalError == null)) {
			fatalErrorsFound = 1;
			lastFatalError = "Fatal error simulated by registry key";
		}
		// Every fatal line is counted, but only the last message is thrown.
		if (lastFatalError != null) {
			SystemOut.println(""+fatalErrorsFound+" fatal errors were found");
			throw new Exception(lastFatalError);
		} //end if last fatal error not null
		if (controller.getConfig().isForceDataPumpCWE()) {
			SystemOut.println("Simulating CWE");
			String simulatedLine = "Job \"CVORACLE\".\"CVEX1186055\" completed with 6 error(s) at Sat Nov 27 18:22:03 2021 elapsed 0 00:04:42";			
			// This line yields 6, so 6 is returned and a warning goes to the parent.
			int errorCheck = lineContainsErrors(simulatedLine);
			if (errorCheck>0) {
				numErrors = errorCheck;
			}
		}
		return numErrors;
	}
	
	public int lineContainsErrors(String line) {
		String s1 = " completed with ";
		String s2 = " error(s) at ";
		int idx1 = line.indexOf(s1);
		int idx2 = line.indexOf(s2);
		if ((idx1>=0) && (idx2>idx1)) {
			SystemOut.println("This log line indicates errors: "+line);
			// The count lies between the two markers, e.g. " completed with 6 error(s) at " gives
			// 6. If it does not parse, -1 is returned and no warning is sent.
			String numString = line.substring(idx1+s1.length(), idx2);
			int numErrors = -1;
			try {
				numErrors = Integer.parseInt(numString);
			} catch (NumberFormatException ex) {
				SystemOut.println("Failed to parse number string: "+numString);
			}
			SystemOut.println("Completed with "+numErrors+" errors");

			if (numErrors>0) {
				// A failure to send the warning is logged and ignored so the count is still
				// returned.
				try {
					controller.warningToParent("Errors Detected:", line);
				} catch (Exception e) {
					SystemOut.println("Ignoring exception sending warning: "+e);
					SystemOut.printStackTrace(e, false);
				}
			}
			return numErrors;
		} //end if line contains errors
		else return 0;
	}

	public final String NO_TABLESPACE = "*NONE*";

	/**
	 * Looks up the tablespace of a table given its long name "schema"."table".
	 * @param connection
	 * @param longName
	 * @return the tablespace name, or NO_TABLESPACE if it cannot be determined
	 * @throws Exception
	 */
	public String getTablespace(Connection connection, String longName) throws Exception {
		// Splitting "HR"."EMP" on `"."` gives `"HR` and `EMP"`, and stripping the outer quotes
		// leaves owner HR and table EMP. Any fields past the second are ignored.
		String[] names = longName.split("\".\"");
		if (names.length<2) {
			SystemOut.println("Invalid table long name "+longName);
			return NO_TABLESPACE;
		}
		if (names.length!=2) {
			SystemOut.println("Long name with extra fields "+longName);
		}
		String name1 = names[0];
		String name2 = names[1];
		if (!name1.startsWith("\"")) {
			SystemOut.println("Table long name missing leading double quote "+longName);
			return NO_TABLESPACE;
		}
		String schema = name1.substring(1);
		String name = name2.endsWith("\"") ? name2.substring(0, name2.length()-1) : name2;
		String sql = "select tablespace_name from dba_tables where owner=? and table_name=?";
		SystemOut.println("Running "+sql);
		String tablespace = null;
		try (PreparedStatement ps=connection.prepareStatement(sql); ) {
			ps.setString(1, schema);
			ps.setString(2, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				tablespace = rs.getString(1);
			}
		}
		// Both no matching row and a null tablespace_name give NO_TABLESPACE.
		if (tablespace == null) {
			return NO_TABLESPACE;
		}
		return tablespace;
	}

	/**
	 * Converts a list of names (schemas, tables) into an uppercase, quoted, comma-separated list.
	 * @param items
	 * @param itemName
	 * @return
	 */
	protected String prepareItems(List<String> items, String itemName) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String item : items) {
			if (count>0) {
				sb.append(",");				
			}
			sb.append("'");
			SystemOut.println("Data Pump job processes "+itemName+" "+item);
			sb.append(item);
			sb.append("'");
			count++;
		}
		//names are uppercased so that they match the names in the database
		return sb.toString().toUpperCase();
	}

	/**
	 * 
	 * @param connection
	 * @param schemas
	 * @param tables
	 * @param dumpFileName
	 * @param logFileName
	 * @param oracleDirectoryObjectName
	 * @param jobName
	 * @param parallelism
	 * @param waitForJob
	 * @param overwriteTables
	 * @param remoteLink
	 * @param extraConnection
	 * @param remapTablespaces
	 * @throws Exception
	 */
	public void impdp(Connection connection, List<String> schemas, List<String> tables, String dumpFileName, String logFileName, String oracleDirectoryObjectName,
			String jobName, int parallelism, boolean waitForJob, boolean overwriteTables, String remoteLink, Connection extraConnection, Map<String, String> remapTablespaces) throws Exception {
		String sql = getResourceFileContents("Import.sql");
		if (!remapTablespaces.isEmpty()) {
			// The template must hold the tag exactly once with text after it; a tag at the very
			// end also gives one piece, because split drops a trailing empty string.
			// remapTablespaces must not be null.
			String[] sqlSplit = sql.split("java_add_code_here");
			if (sqlSplit.length != 2) {
				throw new Exception("Import.sql contains no tag for splitting");
			}
			StringBuffer sb = new StringBuffer();
			String s1 = "DBMS_DATAPUMP.METADATA_REMAP(handle,'REMAP_TABLESPACE','";
			String s2 = "');\n"; 
			sb.append(sqlSplit[0]);
			sb.append("\n");
			for (Map.Entry<String,String> entry : remapTablespaces.entrySet()) {
				String tablespaceFrom = entry.getKey();
				String tablespaceTo = entry.getValue();
				SystemOut.println("Remap from tablespace '"+tablespaceFrom+"' to '"+tablespaceTo+"'");
				sb.append(s1);
				// Tablespace names are written inline into PL/SQL string literals, so single
				// quotes are doubled.
				sb.append(escapeLiteral(tablespaceFrom));
				sb.append("','");
				sb.append(escapeLiteral(tablespaceTo));
				sb.append(s2);
			}
			sb.append(sqlSplit[1]);//part after tag
			sql = sb.toString();
		}
		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, prepareItems(schemas, "schema"));
		pStmt.setString(2, prepareItems(tables, "table"));
		pStmt.setString(3, dumpFileName);
		pStmt.setString(4, logFileName);
		pStmt.setString(5, oracleDirectoryObjectName);
		pStmt.setString(6, jobName);
		pStmt.setInt(7, parallelism);
		pStmt.setString(8, waitForJob ? "wait" : "");
		pStmt.setString(9, overwriteTables ? "overwrite" : "");
		pStmt.setString(10, remoteLink == null ? "" : remoteLink);
		this.jobName = jobName;
		this.extraConnection = extraConnection;
		//pollParent=true, closeFlag=true
		execute(pStmt, true, true, true, this);
	}

	//Utilities for files in an RDS directory.
	public List<String> readRDSFile(Connection connection, String directory, String basename)  throws Exception {
		ArrayList<String> ret = new ArrayList<String>();
		String sql = "select * from table(RDSADMIN.RDS_FILE_UTIL.READ_TEXT_FILE(?,?))";
		SystemOut.println("Running "+sql);
		int numNullLines = 0;
		try (PreparedStatement stmt = connection.prepareStatement(sql);) {
			stmt.setString(1, directory);
			stmt.setString(2, basename);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String line = rs.getString(1);
				if (line == null) {
					numNullLines++;
					continue;
				}
				// A run of null rows collapses into one marker line at its position, e.g. three
				// nulls give "*** 3 null line(s) encountered ***".
				if (numNullLines>0) {
					ret.add(nullLinesString(numNullLines));
					numNullLines = 0;
				}
				ret.add(line);
			} // end while we have lines to read
			// Null rows at the end of the result are flushed after the loop.
			if (numNullLines>0) {
				ret.add(nullLinesString(numNullLines));
			}
		} // end try w/ resource
		return ret;
	}

	public List<String> listRDSFiles(Connection connection, String directory)  throws Exception {
		ArrayList<String> ret = new ArrayList<String>();
		String sql = "select * from TABLE(rdsadmin.rds_file_util.listdir(p_directory => ?))";
		SystemOut.println("Running "+sql);
		int numNullLines = 0;
		try (PreparedStatement stmt = connection.prepareStatement(sql);) {
			stmt.setString(1, directory);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String line = rs.getString(1);
				if (line == null) {
					numNullLines++;
					continue;
				}
				if (numNullLines>0) {
					ret.add(nullLinesString(numNullLines));
					numNullLines = 0;
				}
				ret.add(line);
			} // end while we have lines to read
			if (numNullLines>0) {
				ret.add(nullLinesString(numNullLines));
			}
		} // end try w/ resource
		return ret;
	}

	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

	private static void checkIdentifier(String kind, String value) throws SQLException {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Letters, digits and _ $ # . @ are allowed because these values are written straight
			// into DDL. An empty value passes.
			if (!Character.isLetterOrDigit(c) && ("_$#.@".indexOf(c) < 0)) {
				throw new SQLException("Invalid "+kind+": "+value);
			}
		}
	}

	private String nullLinesString(int numNullLines) {
		StringBuilder sb = new StringBuilder();
		sb.append("*** ");
		sb.append(numNullLines);
		sb.append(" null line(s) encountered ***");
		return sb.toString();
	}

	protected String getResourceFileContents(String fileName) throws IOException {
		try (InputStream in = this.getClass().getResourceAsStream(fileName)) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	protected Exception caughtException = null;
	protected boolean executeFinished=false;
	public boolean didLastExecuteFinish() {return executeFinished;}
	
	protected void executeAndClose(PreparedStatement pStmt, boolean trackFinished) throws SQLException {
		if (trackFinished) {
			executeFinished=false;
		}
		try {
			pStmt.execute();
			// All further results are consumed before the statement is closed.
			while (pStmt.getMoreResults()) {
				pStmt.getResultSet();
			}
		} finally {
			pStmt.close();
		}
		// executeFinished is reset first and set only after execute returns normally, so it stays
		// false when execute throws.
		if (trackFinished) {
			executeFinished=true;
		}
	}
	
	/**
	 * Pass in pollParent and closeFlag so this broken out function can be used by multiple other functions.
	 * When connected to the parent and polling, the statement runs in a separate thread while the parent is polled.
	 * @param pStmt
	 * @param pollParent
	 * @param closeFlag
	 * @param trackFinished
	 * @param periodicRun
	 * @throws Exception
	 */
	protected void execute(final PreparedStatement pStmt, boolean pollParent, final boolean closeFlag, final boolean trackFinished, Runnable periodicRun) throws Exception {
		// A worker thread is used only when a controller exists, it is connected to the parent and
		// pollParent is true; otherwise the statement runs on the calling thread and nothing is
		// polled.
		if ((controller != null) && controller.connectedToParent() && pollParent) {
			// caughtException is a field shared by every call, so it is cleared before each
			// threaded run to keep an old error from being rethrown.
			caughtException = null;
			final int NUM_MILLISECONDS_BETWEEN_POLLS = 30*1000;
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						if (closeFlag) {
							executeAndClose(pStmt, trackFinished);
						} else {
							pStmt.execute();
						}
					} catch (SQLException e) {
						SystemOut.println("Caught exception while executing Data Pump related statement: "+e);
						caughtException = e;
					}
				}
			};
			t.start();
			while (true) {
				// Each 30 second join that times out runs periodicRun, which reports progress, and
				// then polls the parent; the loop ends only when the worker thread has died.
				t.join(NUM_MILLISECONDS_BETWEEN_POLLS);
				if (!t.isAlive()) {
					break;
				} else {
					if (periodicRun != null) {
						periodicRun.run();
					}
					controller.pollParent();
				}
			}
			// Only a SQLException caught in the worker thread is handed back here and rethrown on
			// the caller's thread.
			if (caughtException != null) {
				throw caughtException;
			}
			return;
		} else {
			if (closeFlag) {
				executeAndClose(pStmt, trackFinished);
			} else {
				pStmt.execute();
			}
		}
	}

	public void putFile(Connection connection, String sourceDirectory, String sourceFileName, String destDirectory, String destFileName, String remoteLink) throws Exception {
		String sql = getResourceFileContents("PutFile.sql");
		PreparedStatement pStmt = connection.prepareStatement(sql);
		pStmt.setString(1, sourceDirectory);
		pStmt.setString(2, sourceFileName);
		pStmt.setString(3, destDirectory);
		pStmt.setString(4, destFileName);
		pStmt.setString(5, remoteLink);
		execute(pStmt, false, true /*close*/, false, null);
	}
	
	public void getFile(Connection connection, String sourceDirectoryObject, String sourceFileName, String destDirectoryPath, String destDirectoryObject, String destFileName, String remoteLink) throws Exception {
		String sql = getResourceFileContents("GetFile.sql");
		PreparedStatement pStmt = connection.prepareStatement(sql);
		File f = new File(destDirectoryPath, destFileName);
		// An existing local destination file is deleted before the copy. The result of delete is
		// not checked.
		if (f.exists()) {
			SystemOut.println("Removing "+f.getCanonicalPath()+" which already exists");
			f.delete();
		}
		pStmt.setString(1, sourceDirectoryObject);
		pStmt.setString(2, sourceFileName);
		pStmt.setString(3, destDirectoryObject);
		pStmt.setString(4, destFileName);
		pStmt.setString(5, remoteLink);
		execute(pStmt, false, true /*close*/, false, null);
	}

	public void dropDatabaseLink(Connection connection, String linkName, boolean ignoreErrors) throws SQLException {
		// Identifiers cannot be bind variables in DDL, so the name is checked and then
		// concatenated.
		checkIdentifier("link name", linkName);
		String sql = "DROP DATABASE LINK "+linkName;
		try (PreparedStatement stmt = connection.prepareStatement(sql); ) {
			SystemOut.println("Running "+sql);
			if (ignoreErrors) {
				try {
					stmt.execute();
				} catch (SQLException ex) {
					//errors are ignored on request
				}
			} else {
				stmt.execute();
			}
		}
	}

	public  void removeRDSFile(Connection connection, String directoryName, String fileBasename, boolean ignoreErrors)  throws Exception {
		String sql = getResourceFileContents("RemoveRDSFile.sql");
		try (PreparedStatement pStmt = connection.prepareStatement(sql);) {
			pStmt.setString(1, directoryName);
			pStmt.setString(2, fileBasename);
			SystemOut.println("Removing "+fileBasename+" from RDS directory "+directoryName);
			// With ignoreErrors set, the stack trace is printed and the method returns normally.
			if (ignoreErrors) {
				try {
					pStmt.execute();
				} catch (SQLException ex) {
					SystemOut.printStackTrace(ex, false);
				}
			} else {
				pStmt.execute();
			}
		}
	}

	/**
	 * This method creates a database link.  The password is hidden in the logged statement.
	 */
	public void createDatabaseLink(Connection connection, String linkName, String user, String password, String hostname, int port, String sid) throws Exception {
		if (user.isEmpty()) {
			throw new Exception("User is empty"); 
		}
		if (user.contains(" ")) {
			throw new Exception("Invalid user: "+user); 
		}
		if (password.isEmpty()) {
			throw new Exception("Password is empty"); 
		}
		// The password is written inside double quotes in the statement, so it may not contain a
		// double quote.
		if (password.indexOf('"') >= 0) {
			throw new Exception("Password contains a double quote"); 
		}
		checkIdentifier("link name", linkName);
		checkIdentifier("user", user);
		StringBuilder sb = new StringBuilder();
		StringBuilder sbHidden = new StringBuilder();
		sb.append("CREATE DATABASE LINK "); 
		sb.append(linkName);
		// sbHidden mirrors sb except for the password, so the logged statement matches the one
		// that runs.
		sbHidden.append(sb.toString());
		sb.append(" CONNECT TO "); 
		sb.append(user);
		sbHidden.append(" CONNECT TO "); 
		sbHidden.append(user);
		sb.append(" IDENTIFIED BY \""); 
		sb.append(password);
		sbHidden.append(" IDENTIFIED BY \""); 
		sbHidden.append("**PasswordHidden**");
		sb.append("\" USING '(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
		sbHidden.append("\" USING '(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=");
		// Host and SID appear inside the single-quoted USING string, so their single quotes are
		// doubled.
		sb.append(escapeLiteral(hostname));
		sbHidden.append(escapeLiteral(hostname));
		sb.append(")(PORT=");
		sbHidden.append(")(PORT=");
		sb.append(port);
		sbHidden.append(String.valueOf(port));
		sb.append("))(CONNECT_DATA=(SID=");
		sbHidden.append("))(CONNECT_DATA=(SID=");
		sb.append(escapeLiteral(sid));
		sbHidden.append(escapeLiteral(sid));
		sb.append(")))'");
		sbHidden.append(")))'");
		SystemOut.println("Running statement for DB link:");
		SystemOut.println(sbHidden.toString());
		String sql = sb.toString();
		PreparedStatement pStmt = connection.prepareStatement(sql);
		try {
			pStmt.execute();
		} finally {
			if (pStmt != null) {
				pStmt.close();
			}
		}
	}

	/**
	 * Reports the progress of the current job to the parent, using the extra connection.
	 */
	@Override
	public void run() {
		// Progress is reported only when both a job name and an extra connection are set. Only the
		// first matching row is used.
		if ((jobName == null) || (extraConnection == null)) {
			return;
		}
		String sql = "select sofar, totalwork from V$SESSION_LONGOPS where opname=?";
		try {
			PreparedStatement ps = extraConnection.prepareStatement(sql);
			try {
				ps.setString(1, jobName);
				ResultSet rs = ps.executeQuery();	
				if (rs.next()) {
					int sofar = rs.getInt(1);
					int totalwork = rs.getInt(2);
					// Rounded to the nearest percent: 1 of 3 gives 33 and 2 of 3 gives 67. A
					// totalwork of 0 gives 100, which avoids division by zero.
					int percent = totalwork==0 ? 100 : (int) (100.0*sofar/totalwork+0.5);
					SystemOut.println("Job progress: "+sofar+" MB out of "+totalwork+" MB, "+percent+" percent");
					controller.dataPumpProgressToParent(sofar, totalwork);
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (Exception e) {
			SystemOut.println("Ignoring exception from "+sql);
			SystemOut.printStackTrace(e, false);
		}
	}

	public List<Long> getOrphanedJobs(Connection connection, String exceptJobName, boolean quietFlag) throws Exception {
		ArrayList<Long> ret = new ArrayList<Long>();
		String sql = "select job_name from dba_datapump_jobs where (job_name like 'CVEX%' or job_name like 'CVIM%') and state = 'NOT RUNNING'"; 
		if (!quietFlag) {
			SystemOut.println("Running: "+sql);
		}
		try (PreparedStatement stmt = connection.prepareStatement(sql);) {
        	ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String jobName = rs.getString(1);
				if ((exceptJobName != null) && exceptJobName.equals(jobName)) {
					continue;
				}
				if (!quietFlag) {
					SystemOut.println("Job '"+jobName+"' is not running");
				}
				// Both prefixes are four characters, so this strips CVIM too: CVIM1234 gives 1234.
				// A non-numeric suffix is skipped.
				String jobString = jobName.substring("CVEX".length());
				try {
					//throws NumberFormatException
					ret.add(Long.parseLong(jobString));
				} catch (NumberFormatException ex) {
					SystemOut.println("Ignoring job '"+jobName+"'");					
				}
			}
		}
		return ret;			
	}

	/**
	 * This method will return the string OWNER_NAME which dba_datapump_jobs returns for a particular job name, null if none.
	 * @param connection
	 * @param jobName
	 * @return
	 * @throws Exception
	 */
	protected String getOrphanedOwner(Connection connection, String jobName) throws Exception{
		String ret = null; 
		String sql = "select owner_name from dba_datapump_jobs where job_name=?";
		try (PreparedStatement stmt = connection.prepareStatement(sql);) {			
			stmt.setString(1, jobName);
        	ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				ret = rs.getString(1);
			}
		}
		return ret;
	}

	/**
	 * Pass in a list of job names that we believe have no owner.  This function will get the owner, then stop.
	 * If any failure occurs it prints without throwing an exception.
	 * If the export job is not found, the corresponding import job is stopped instead.
	 * @param connection
	 * @param jobNames
	 * @throws Exception
	 */
	public void runOrphanCleanup(Connection connection, List<String> jobNames) throws Exception {
		for (String jobName : jobNames) {
			try {
				String ownerName = getOrphanedOwner(connection, jobName);
				if (ownerName == null) {
					SystemOut.println("Job "+jobName+" not found");
					// Names are expected to carry a four-character prefix. If CVEX1234 is not
					// found, CVIM1234 is tried.
					String jobIdStr = jobName.substring("CVEX".length());
					String importJobName = "CVIM"+jobIdStr;
					ownerName = getOrphanedOwner(connection, importJobName);
					if (ownerName == null) {
						SystemOut.println("Job "+importJobName+" not found");
						continue;
					}
					SystemOut.println("Stopping job "+importJobName+" owned by "+ownerName);
					stopJob(connection, importJobName, ownerName, false /*forRestart*/, false /*pollParent*/);
					continue;
				} //end if we could not find an expdp job having the input name
				SystemOut.println("Stopping job "+jobName+" owned by "+ownerName);
				stopJob(connection, jobName, ownerName, false /*forRestart*/, false /*pollParent*/);

			} catch (Exception ex) {
				SystemOut.println("An error was encountered while trying to stop "+jobName);
				SystemOut.println(ex.toString());
			}
		}
	}
}

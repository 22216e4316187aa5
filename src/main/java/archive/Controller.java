package archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import dao.DBModelInterface;
import utilities.SystemOut;

/**
 * The agent's link to its parent, the backup server's job manager. When the settings name a
 * parent port, each message goes to the parent as one line of tab-separated text, and the parent
 * may send STOP to have the job stopped. Without a parent the messages go to the log only.
 */
public class Controller {
	protected Config config;
	protected Socket socket;
	protected PrintWriter toParent;
	protected BufferedReader fromParent;
	protected boolean stopRequested = false;
	protected DBModelInterface archiveDestinationDataSource;

	public Controller(Config config) throws IOException {
		this.config = config;
		String port = config.getSetting("parentPort");
		if (port != null) {
			String host = config.getSetting("parentHost");
			socket = new Socket(host == null ? "localhost" : host, Integer.parseInt(port));
			toParent = new PrintWriter(socket.getOutputStream(), true);
			fromParent = new BufferedReader(new InputStreamReader(socket.getInputStream(), Config.UTF8_CHARSET));
			SystemOut.println("Connected to the parent on port " + port);
		}
	}

	public Config getConfig() {
		return config;
	}

	public boolean connectedToParent() {
		return socket != null;
	}

	protected synchronized void send(String... fields) {
		String line = String.join("\t", fields);
		SystemOut.println("To parent: " + line);
		if (toParent != null) {
			toParent.println(line);
		}
	}

	/**
	 * Reads what the parent sent, without blocking.
	 * @throws InterruptedException once the parent has asked the job to stop
	 */
	public void pollParent() throws InterruptedException {
		try {
			while (fromParent != null && fromParent.ready()) {
				String line = fromParent.readLine();
				SystemOut.println("From parent: " + line);
				if ("STOP".equals(line)) {
					stopRequested = true;
				}
			}
		}
		catch (IOException ex) {
			SystemOut.println("Ignoring " + ex + " while polling the parent");
		}
		if (stopRequested) {
			throw new InterruptedException("The parent has asked the job to stop");
		}
	}

	public void warningToParent(String title, String message) {
		send("WARNING", title, message);
	}

	public void errorToParent(String title, String message) {
		send("ERROR", title, message);
	}

	public void orphanJobToParent(long jobId) {
		send("ORPHAN", Long.toString(jobId));
	}

	public void dataPumpProgressToParent(int done, int total) {
		send("PROGRESS", Integer.toString(done), Integer.toString(total));
	}

	/**
	 * Sends each table path with its rows count.
	 */
	public void sendBrowseInfoToParent(Map<String, Long> tableRowsCounts) {
		for (Map.Entry<String, Long> entry : tableRowsCounts.entrySet()) {
			send("BROWSE", entry.getKey(), Long.toString(entry.getValue()));
		}
	}

	/**
	 * Hands a file to the parent for backup.
	 */
	public void collectToParent(String path, boolean deleteAfterwards) {
		send("COLLECT", path, Boolean.toString(deleteAfterwards));
	}

	/**
	 * Sends the lines of a log file, then deletes the file when asked.
	 */
	public void sendLogToParent(File log, boolean deleteAfterwards) throws IOException {
		send("LOG", log.getPath());
		for (String line : Files.readAllLines(log.toPath(), Config.UTF8_CHARSET)) {
			send("LOGLINE", line);
		}
		if (deleteAfterwards) {
			Files.delete(log.toPath());
		}
	}

	public void setArchiveDestinationDataSource(DBModelInterface dataSource) {
		this.archiveDestinationDataSource = dataSource;
	}
}

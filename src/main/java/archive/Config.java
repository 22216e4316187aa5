package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import dao.DBModelInterface;
import dao.OracleDBModel;

/**
 * The job's settings, read from the Java properties file that the parent hands to the agent.
 * Lists are comma-separated.
 */
public class Config {
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	protected Properties settings = new Properties();

	public Config(String settingsFile) throws IOException {
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
	}

	/**
	 * Gives a setting, null when it is unset or empty.
	 */
	public String getSetting(String name) {
		String value = settings.getProperty(name);
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	protected List<String> getList(String name) {
		List<String> ret = new ArrayList<String>();
		String value = getSetting(name);
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					ret.add(item.trim());
				}
			}
		}
		return ret;
	}

	protected boolean getFlag(String name) {
		return Boolean.parseBoolean(getSetting(name));
	}

	/**
	 * The job's own folder: the settings' workingFolder with the current job id beneath it,
	 * created when missing and ending in a separator.
	 */
	public String getWorkingFolder() {
		File folder = new File(getSetting("workingFolder"), Long.toString(getCurrentJobId()));
		folder.mkdirs();
		return folder.getPath() + File.separator;
	}

	public long getCurrentJobId() {
		return Long.parseLong(getSetting("currentJobId"));
	}

	public List<String> getDumpFileBasenames() {
		return getList("dumpFileBasenames");
	}

	public Set<String> getRestores() {
		return new LinkedHashSet<String>(getList("restores"));
	}

	public boolean isOverwriteTables() {
		return getFlag("overwriteTables");
	}

	public int getParallelism() {
		String value = getSetting("parallelism");
		return value == null ? 1 : Integer.parseInt(value);
	}

	/**
	 * The tablespace remaps, each written as FROM:TO.
	 */
	public Map<String, String> prepareRemapTablespaces() {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (String remap : getList("remapTablespaces")) {
			String[] names = remap.split(":");
			ret.put(names[0].trim(), names[1].trim());
		}
		return ret;
	}

	public String getTnsName() {
		return getSetting("tnsName");
	}

	public String getDestHost() {
		return getSetting("destHost");
	}

	public String getDestPort() {
		return getSetting("destPort");
	}

	public String getDestDbName() {
		return getSetting("destDbName");
	}

	public String getDestUser() {
		return getSetting("destUser");
	}

	public String getDestPassword() {
		return getSetting("destPassword");
	}

	public boolean isRdsLocalMode() {
		return getFlag("rdsLocalMode");
	}

	public List<Long> getOrphanJobIds() {
		List<Long> ret = new ArrayList<Long>();
		for (String id : getList("orphanJobIds")) {
			ret.add(Long.parseLong(id));
		}
		return ret;
	}

	public boolean isFlashbackTime() {
		return getFlag("flashbackTime");
	}

	public boolean isForceDataPumpError() {
		return getFlag("forceDataPumpError");
	}

	public boolean isForceDataPumpCWE() {
		return getFlag("forceDataPumpCWE");
	}

	/**
	 * Builds the DB model of the destination database from its host, port, db name (as SID),
	 * user and password.
	 */
	public DBModelInterface getArchiveDestinationDatabaseImplementor(Controller controller) {
		String url = "jdbc:oracle:thin:@" + getDestHost() + ":" + getDestPort() + ":" + getDestDbName();
		return new OracleDBModel(url, getDestUser(), getDestPassword());
	}
}

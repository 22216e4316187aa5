package telnerex.datapump;

import java.util.ArrayList;
import java.util.List;

/**
 * The dump subclient settings, mapped from the App_DbDumpConfig XML by DataPumpConfig.parse.
 */
public class DbDumpConfig {
	protected String database;
	protected String dumpDir;
	protected String fullMode;
	protected String overrideInstanceUser;
	protected String parallelism;
	protected List<DbDumpSchema> schema;
	protected DataPumpSqlConnect sqlConnect;

	public String getDatabase() {
		return database;
	}

	public String getDumpDir() {
		return dumpDir;
	}

	public String getFullMode() {
		return fullMode;
	}

	public String getOverrideInstanceUser() {
		return overrideInstanceUser;
	}

	public String getParallelism() {
		return parallelism;
	}

	/**
	 * The schema elements, an empty list when there are none.
	 */
	public List<DbDumpSchema> getSchemas() {
		return schema == null ? new ArrayList<DbDumpSchema>() : schema;
	}

	public DataPumpSqlConnect getDataPumpSqlConnect() {
		return sqlConnect;
	}
}

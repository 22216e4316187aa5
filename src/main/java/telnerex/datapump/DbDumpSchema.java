package telnerex.datapump;

/**
 * One schema element of the dump subclient settings.
 */
public class DbDumpSchema {
	protected String val;

	public String getVal() {
		return val;
	}
}

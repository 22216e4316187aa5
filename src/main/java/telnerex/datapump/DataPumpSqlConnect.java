package telnerex.datapump;

/**
 * The sqlConnect element of the dump subclient settings.
 */
public class DataPumpSqlConnect {
	protected String domainName;
	protected String userName;

	public String getDomainName() {
		return domainName;
	}

	public String getUserName() {
		return userName;
	}
}

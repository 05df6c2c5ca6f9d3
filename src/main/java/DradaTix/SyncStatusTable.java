/*
 * System table that lists sync status records. initialize defines ten columns before the base
 * initialization runs. getRows turns each record of the connection's sync store into one row,
 * keyed by those column names.
 */
package DradaTix;

import java.util.ArrayList;
import java.util.List;

class SyncStatusTable extends SystemTable
{
	public SyncStatusTable()
	{
		super("sys_syncstatus");
	}

	@Override
	public void initialize() throws Exception
	{
		columns = new ColumnMetadata[10];
		columns[0] = stringColumn(0, "ReplicateId", 255);
		columns[1] = stringColumn(1, "Source", 4000);
		columns[2] = stringColumn(2, "Destination", 4000);
		columns[3] = stringColumn(3, "Query", 4000);
		columns[4] = timestampColumn(4, "LastModTime");
		columns[5] = timestampColumn(5, "LastRunTime");
		columns[6] = stringColumn(6, "Status", 255);
		columns[7] = stringColumn(7, "Info", 255);
		columns[8] = intColumn(8, "AffectedRows");
		columns[9] = stringColumn(9, "Other", 4000);
		super.initialize();
	}
	
	@Override
	public List<HttpClient2> getRows(ConnectionContext context, SelectStatement query, Object[] parameters) throws Exception
	{
		RequestConfig connProps = context.getProperties();
		// The "Query" parameter is passed as the SQL text used to filter the records.
		return buildRows(getParameter(query, "Query", parameters), connProps);
	}
	
	private List<HttpClient2> buildRows(String sql, RequestConfig connProps) throws Exception
	{
		List<HttpClient2> list = new ArrayList<HttpClient2>();
		SelectStatement selectSet = null;
		// Non-empty SQL is parsed and its select statement becomes the cursor filter; null or
		// empty text leaves the filter null.
		if(!StringUtils.isNullOrEmpty(sql))
			selectSet = SessionContext.parse(sql).getQuery();
		SyncStatusCursor cursor = SyncStatusCursor.open(connProps, connProps.getSyncStore());
		cursor.setFilter(selectSet);
		while(cursor.next()) {
			HttpClient2 row = HttpClientFactory.create();
			row.set("ReplicateId", cursor.getReplicateId());
			row.set("Source", cursor.getSource());
			row.set("Destination", cursor.getDestination());
			row.set("Query", cursor.getQuery());
			// Times become text with date, a literal T, time and a zone offset; a missing time is
			// stored as null, not as empty text.
			if(null != cursor.getLastModTime())
				row.set("LastModTime", cursor.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			else
				row.set("LastModTime", null);
			if(null != cursor.getLastRunTime())
				row.set("LastRunTime", cursor.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			else
				row.set("LastRunTime", null);
			row.set("Status", cursor.getStatus());
			row.set("Info", cursor.getInfo());
			// The count is stored as text.
			row.set("AffectedRows", cursor.getAffectedRows() + "");
			row.set("Other", cursor.getOther());
			list.add(row);
		}
		return list;
	}
}

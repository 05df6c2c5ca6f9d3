/*
 * Query command that adds a LOADMEMORY option when loading into memory. On execute it runs an
 * inner query whose session context chains the information schema of the session's catalog with
 * the session itself.
 */
package DradaTix;

import java.util.Vector;

class MemoryLoadQuery extends QueryCommand {

	@Override
	public void initialize() throws Exception {
		super.initialize();
		if (loadIntoMemory) {
			addOption(128, "LOADMEMORY");
		}
	}

	@Override
	public ResultSet2 execute() throws Exception {
		// When the connection reports an empty result, this returns a result set with no columns
		// and no rows and runs no query.
		if (connection.isEmptyResult()) {
			return new ResultSetBuilder(connection, null).setData(new ColumnMetadata[0], new Vector()).build();
		}

		SessionInfo sessionInfo = statement.getSession();
		SessionInfoChain sessionChain = new SessionInfoChain(null);
			sessionChain.add(InformationSchemaQueryBuilder.forCatalog(sessionInfo.getCatalog()).build());
			sessionChain.add(sessionInfo);
		InnerQuery query = new InnerQuery(false);
		query.setContext(connection.createContext(false));
		query.setConnection(connection);
		query.setSessionContext(new SessionContext(sessionChain));
		query.setMode(1);
		query.prepare();
		return query.run(parameters);
	}
}

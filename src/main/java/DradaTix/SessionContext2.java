/*
 * Query context bound to one session. The constructor derives a case-sensitivity engine, store and
 * stage readers and a date-time flag from the session's paths and properties, and the getters hand
 * these to the query engine. Function lookups search the supplied column list. Cursors come from a
 * named remote function source or from the session's parser. Date-time constants are computed on
 * the first request and then cached.
 */
package DradaTix;

import java.util.Hashtable;

public class SessionContext2 extends QueryContext
{
	private DriverSession session;
	private ParserOptions parser;
	private ColumnMetadata[] functions;
	private CaseAwareEngine caseSensitivePolicy;
	private StoreReader fileHandler, stageHandler;
	private String sourceFunctionName;
	private RowCounter rowCounter;
	
	public SessionContext2(DriverSession session, ParserOptions parser, ColumnMetadata[] functions)
	{
		this.session = session;
		this.parser = parser;
		this.functions = functions;
		// The mode is case-sensitive only when QueryEngineMode equals "CaseSensitive", ignoring
		// case.
		this.caseSensitivePolicy = new CaseAwareEngine(this.session.getStorePath(), StringUtils.equalsIgnoreCase(this.session.getProperty("QueryEngineMode"), "CaseSensitive"));
		this.fileHandler = new StoreReader(session.getStorePath());
		this.stageHandler = new StoreReader(session.getStagePath());
		this.acceptDateTimeString = this.session.getBooleanProperty("AcceptDateTimeStringFromSource", false);
	}
	
	public void setOption(ConfigKey key, Object value)
	{
		// Only this key is handled; any other key is ignored. Its value decides which cursor path
		// createCursor takes.
		if(ConfigKey.SourceResolvesFunctions == key)
			this.sourceFunctionName = (String)value;
	}
	
	public int getRowCount()
	{
		// -1 means no counter has been set.
		if(null == this.rowCounter)
			return -1;
		else
			return this.rowCounter.getCount();
	}
	
	@Override
	public void close()
	{
		if(null != resources)
		{
	        // Only ClosableResource values are closed. Their failures are swallowed, so every one
	        // is tried before the superclass closes.
	        for (Object obj : resources.values()) {
	        	if(obj instanceof ClosableResource)
	        	{
	        		try { ((ClosableResource)obj).close();
	        		} catch(Exception ee) {}
	        	}
	        }
		}
		super.close();
	}
	
	@Override
	public SessionInfo getContext()
	{
		return session;
	}
	
	@Override
	public ResultValueReader getFileStore()
	{
		return fileHandler;
	}
	
	@Override
	public ResultValueReader getStageStore()
	{
		return stageHandler;
	}
	
	@Override
	public DatabaseMetadata getSchema()
	{
		return session.getSchema();
	}
	
	@Override
	public ColumnMetadata findFunction(BaseExpression node) throws Exception
	{
	    // The outer loop runs only once, because node is set to null after the scan. The first
	    // column whose FunctionName property equals the node's full name, ignoring case, is
	    // returned; the column's name is used when that property is absent. Null means no match or
	    // no list.
	    if(null != functions)
		    for(String name = node.getFullName(), fxName; node != null;)
		    {
			    for(int ii = 0; ii < functions.length; ii++) {
			    	ColumnMetadata c = functions[ii];
			    	if(c.getProperty("FunctionName") != null) {
			    		fxName = c.getProperty("FunctionName");
			    	} else
			    		fxName = c.getName();
				    if(StringUtils.equalsIgnoreCase(name, fxName)) {
				    	return c;
				    }
			    }
			    node = null;
			}
		return null;
	}

	@Override
	public ResultSet2 createCursor(FunctionNode node) throws Exception
	{
		// When a source function name is set, the cursor is opened through the session's remote
		// parser; otherwise the session parser built with these options creates it.
		if(sourceFunctionName != null)
			return RemoteSourceParser.openCursor((RemoteSourceParser)session.getSourceParser(null), session.getEnvironment(), parser, node, sourceFunctionName);
		else {
			SourceParser parser = session.getSourceParser(this.parser);
			return parser.createCursor(node, false);
		}
	}

	@Override
	public boolean isDateTimeAccepted()
	{
		return acceptDateTimeString;
	}
	
	@Override
	public Hashtable<String,Object> getConstants()
	{
		initConstants();
		return constants;
	}
	
	@Override
	public QueryEngine getEngine()
	{
		return caseSensitivePolicy;
	}
	
	private void initConstants()
	{
		// constants is assigned before the puts, so if a function call fails, the partly filled
		// table is kept and never rebuilt. Only a failure while creating the context leaves it
		// null for another try. All errors are swallowed.
		if(null == constants)
			try {
				EvaluationContext tempContext = new EvaluationContext(session);
		        constants = new Hashtable<String,Object>();
		        constants.put("CURRENT_TIMESTAMP", new CurrentTimestampFunction().evaluate(tempContext, null));
		        constants.put("CURRENT_DATE", new CurrentDateFunction().evaluate(tempContext, null));
		        // CURDATE gets its own evaluation instead of sharing the CURRENT_DATE value.
		        constants.put("CURDATE", new CurrentDateFunction().evaluate(tempContext, null));
		        constants.put("CURRENT_TIME", new CurrentTimeFunction().evaluate(tempContext, null));
		        constants.put("SYSDATETIME", new SysDateTimeFunction().evaluate(tempContext, null));
		        constants.put("SYSUTCDATETIME", new SysUtcDateTimeFunction().evaluate(tempContext, null));
		        constants.put("GETDATE", new GetDateFunction().evaluate(tempContext, null));
		        constants.put("GETUTCDATE", new GetUtcDateFunction().evaluate(tempContext, null));
			} catch(Exception ee) {}
	}

	public void setRowCounter(RowCounter rowCounter) {
		this.rowCounter = rowCounter;		
	}
}

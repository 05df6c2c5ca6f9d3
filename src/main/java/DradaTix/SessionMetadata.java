/*
 * Supplies query metadata for a session. It fixes case sensitivity and a default VARCHAR column
 * size once, at construction, and exposes readers over the session's left and right schemas. The
 * schema cache is built from the right schema only.
 */
package DradaTix;

import java.sql.Types;

public class SessionMetadata extends MetadataProvider
{
    private final SnowflakeSession session;
    private final SchemaCache cache;
    private final StoreReader leftColumns;
    private final StoreReader rightColumns;
    private final boolean caseSensitive;
    private final int defaultColumnSize;

    public SessionMetadata(SnowflakeSession session)
    {
        super(session);
        this.session  = session;

        // The check ignores case, so any spelling of CaseSensitive for QueryEngineMode turns
        // case-sensitive names on; any other value leaves them off.
        if (StringUtils.equalsIgnoreCase(this.session.getProperty("QueryEngineMode"), "CaseSensitive"))
            this.caseSensitive = true;
        else
            this.caseSensitive = false;

        // Only the first element of the computed sizes is kept as the default.
        final int[] sizes = ColumnSizes.compute( this.session, Types.VARCHAR, null, null, false );
        this.defaultColumnSize = sizes[0];

        this.leftColumns = new StoreReader(session.getLeftSchema());
        this.rightColumns = new StoreReader(session.getRightSchema());
        // Built after caseSensitive is set, because the cache receives that flag.
        this.cache= new SessionSchemaCache(session.getRightSchema(), this.caseSensitive);
    }

    /**
     * Whether names are compared case-sensitively.
     */
    @Override
    public boolean isCaseSensitive()
    {
        return this.caseSensitive;
    }

    /**
     * Get property value.
     * @param name
     * @throws Exception 
     */
    @Override
    public Object getProperty(String name) throws Exception
    {
        // The name match ignores case, so "DefaultColumnSize" also returns the stored size, as a
        // boxed Integer.
        if (StringUtils.equalsIgnoreCase("defaultcolumnsize", name))
            return this.defaultColumnSize;
        else
            return super.getProperty(name);
    }

    @Override
    public QuerySession getSession()
    {
        return this.session;
    }

    @Override
    public SchemaCache getCache()
    {
        return this.cache;
    }

    @Override
    public ResultValueReader getRightColumns()
    {
        return this.rightColumns;
    }

    @Override
    public ResultValueReader getLeftColumns()
    {
        return this.leftColumns;
    }
    
    @Override
    public SessionState getNativeSession()
    {
        return this.session.getNativeHandle();
    }
}

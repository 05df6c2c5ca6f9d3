package DradaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/** Represents the System Table of all Options */
class SysOptionsTable extends SystemTable
{
    /** Constructor */
    public SysOptionsTable ()
    {
        super ( "sys_options" ) ;
    }

    /** Initialise */
    @Override
    public void initialize () throws Exception
    {
        // createRow fills indexes 0 and 1, so this table needs at least these two columns.
        columns = new ColumnMetadata[ 2 ];
        columns[ 0 ] = stringColumn ( 0, "Name", 255 ) ;
        columns[ 1 ] = stringColumn ( 1, "Value", 2000 ) ;
        super.initialize () ;
    }

    @Override
    public List<HttpClient2> getRows (ConnectionContext connection, SelectStatement query, Object[] parameters) throws Exception
    {
        // Provide result
        List<HttpClient2> rows = buildRows ( connection.getSession () ) ;

        // Process WHERE clause for pushdown. Only one simple comparison can be used for the
        // optimisation
        Condition cond = query.getWhere() ;
        if (cond instanceof ComparisonNode)
        {
            // Pick up required values
            ComparisonNode cnode = ( ComparisonNode ) cond ;
            // Pushdown applies only when the whole WHERE is one comparison against a value, using
            // LIKE in any case or exactly "="; anything else returns every row.
            if (cnode.getRight() instanceof ValueNode && cnode.getOperatorText() != null && cnode.getRight() != null
                    && (cnode.getOperatorText().equalsIgnoreCase ( "LIKE" ) || cnode.getOperatorText().equals ( "=" )))
            {
                rows = filterRows ( cnode.getColumnName(), cnode.getOperatorText(), cnode.getRight().getValue().toText ( null ), rows ) ;
            }
        }

        // Done
        return rows ;
    }

    /**
     * Returns a subset of the input with only values that match a filter.
     */
    private static List<HttpClient2> filterRows (String key, String operator, String value, List<HttpClient2> list) throws FunctionException
    {
        List<HttpClient2> filteredResult = new ArrayList<>() ;
        for (HttpClient2 row : list)
        {
            String rowValue = row.get ( key ) ;
            // Rows whose value in the filtered column is null are always dropped.
            if (rowValue != null)
            {
                boolean isMatch = false ;
                // "=" matches case-insensitively, while LIKE must match the whole string after
                // conversion to a regular expression.
                if (operator.equalsIgnoreCase ( "LIKE" )) { isMatch = rowValue.matches ( StringUtils.toLikePattern ( value ) ) ; } else if (operator.equals ( "=" )) { isMatch = rowValue.equalsIgnoreCase ( value ) ; } //$NON-NLS-1$
                if (isMatch) filteredResult.add ( row ) ;
            }
        }
        return filteredResult ;
    }

    /**
     * Creates a row holding a name and a value.
     */
    private HttpClient2 createRow (HashMap columns, String name, String value) throws Exception
    {
        // Build row
        Vector fastvector = new Vector ( columns.size () ) ;
        // setSize fills the Vector with nulls; without it, set(0) and set(1) would throw because
        // the size is 0.
        fastvector.setSize ( columns.size () ) ;
        fastvector.set ( 0, name ) ;
        fastvector.set ( 1, value ) ;
        return newRow ( columns, fastvector ) ;
    }

    /**
     * Builds a list of rows with all required system values.
     */
    private List<HttpClient2> buildRows (SessionState session) throws Exception
    {
        // Iterate through values
        ArrayList<HttpClient2> result = new ArrayList<> () ;

        // Get the proper columns list to use
        HashMap col2idx = buildColumnIndex ( selectColumns ( columns, null ) ) ;

        // Build array of return values
        ConfigKey[] keys = ConfigKey.values () ;
        if (keys != null)
            for (int i = 0 ; i < keys.length ; i++)
            {
                ConfigKey key = keys[ i ] ;
                // Null settings, and values that are not String, Boolean, Integer or String[],
                // produce no row. Rows follow the declaration order of ConfigKey.
                Object value = session.getSetting ( key ) ;
                if (value != null)
                    if (value instanceof String || value instanceof Boolean || value instanceof Integer)
                        result.add ( createRow ( col2idx, key.name (), value.toString () ) ) ;
                    else if (value instanceof String[])
                    {
                        // Build from array
                        StringBuffer sb = new StringBuffer () ;
                        String[] values = ( String[] ) value ;
                        // Items are joined with commas and no escaping, so {"a","b"} gives "a,b"
                        // and an empty array gives an empty string.
                        for (int j = 0 ; j < values.length ; j++)
                        {
                            if (j != 0) sb.append ( "," ) ; //$NON-NLS-1$
                            sb.append ( values[ j ] ) ;
                        }
                        result.add ( createRow ( col2idx, key.name (), sb.toString () ) ) ;
                    }
            }

        // Done
        return result ;
    }
}

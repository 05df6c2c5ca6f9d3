package DradaTix;

import java.util.List;

class ListAggregator extends AggregateFunction {
    private StringBuilder m_Value;
    
    public ListAggregator(){
        super(null);
    }
    
    /**
     * SQL nulls give null and are skipped by accumulate. Non-VARCHAR values go through the context
     * formatter.
     */
    private String getValueAsString(SqlValue obj, EvalContext ctx){
        if (obj.isNull())
            return null;
        if (obj.getTypeId() != java.sql.Types.VARCHAR)
            return ctx.getFormatter(true).format(obj.getValue());
        else
            return (String)obj.getValue();        
    }

    // Appends the value; from the second call on it is preceded by the first argument as delimiter, "," by default.
    public void accumulate(SqlValue obj, List<SqlValue> args, EvalContext ctx) {
        String val = getValueAsString(obj, ctx);
        if (val == null)
            return;
        if (m_Value == null)
            m_Value = new StringBuilder();
        else{
            String delim = null;
            // The delimiter is evaluated again on every call. A null delimiter value falls back to
            // ",".
            if (args != null && args.size() > 0){
                delim = getValueAsString(args.get(0), ctx);
                if (delim == null)
                    delim = ",";
            }
            m_Value.append(delim == null ? "," : delim);
        }
        m_Value.append(val);
    }

    @Override
    protected AggregateFunction copy() {
        ListAggregator ans = new ListAggregator();
        if (m_Value != null)
            ans.m_Value = new StringBuilder(m_Value.toString());
        return ans;
    }

    @Override
    protected void reset() {
        m_Value = null;
    }
    
    @Override
    public boolean isEmpty() {
       return m_Value == null;
    }

    @Override
    public void setValue(Object value) {
        
    }

    @Override
    public Object getValue() {
        return isEmpty() ? null : m_Value.toString();
    }   
}

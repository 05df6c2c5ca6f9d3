package DradaTix;

/**
 * Abstract factory for expression nodes and per-type size, precision and scale lookups.
 * Implementations give meaning to the int arguments.
 */
public abstract class ExpressionFactory
{

	public abstract Expression createTernary(int i, Object param, Object param1, Object param2)
    throws Exception;

	public abstract Expression createTernaryChecked(int i, Object param, Object param1, Object param2, boolean flag)
    throws Exception;

	public abstract Expression createIntOp(int i, int val1, int val2, int defaultVal)
    throws Exception;

	public abstract Expression createCastOp(int i, Object param, Object param1, Object param2, boolean flag)
    throws Exception;

	public abstract int compareValues(int actualType, int i, int j, String strValueToCompare, boolean ignoreCase);

	public abstract int sizeOf(int type);

	public abstract int precisionOf(int type);

	public abstract int scaleOf(int type);
}

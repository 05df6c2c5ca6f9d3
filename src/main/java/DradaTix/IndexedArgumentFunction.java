/*
 * Frameless function that reads the argument at a position, using a constant 0 when there is none,
 * and turns the cursor's long value into an int.
 */
package DradaTix;

public class IndexedArgumentFunction extends IndexedFunctionBase
{
	private boolean fixedArg;

	public IndexedArgumentFunction(Operator operator, FunctionSpec funcSpec)
	{
		super(operator, null, funcSpec);
	}
	
	protected Object convertValue(ArgumentCursor argument)
	{
		return (int)argument.getLong();
	}

	@Override
	protected ArgumentCursor argumentAt(ArgumentList arguments,
			int position,
			boolean fixedArg)
	{
		// Stored for the next evaluate call, so argumentAt must run before it.
		this.fixedArg = fixedArg;
		if(arguments.size() <= position)
		{
			return new ConstantArgument(Integer.valueOf(0));
		} else
			return (ArgumentCursor) arguments.get(position);
	}

	@Override
	protected FunctionResult evaluate(ArgumentCursor cursor, FunctionResult fexec) throws Exception
	{
		if(fixedArg) return cursor;
		cursor.clear();
		// The cast from long to int keeps only the low 32 bits.
		cursor.setValue(convertValue(cursor));
		return cursor;
	}
	
	@Override
	public boolean isFrameless()
	{
		return true;
	}

	@Override
	public int getIndex() {
		return 4;
	}
}

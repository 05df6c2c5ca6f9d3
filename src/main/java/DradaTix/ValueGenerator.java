package DradaTix;

/**
 * A value with a count of the steps taken since it last changed.
 */
public abstract class ValueGenerator
{
	private Object value;
	private long count;

	protected ValueGenerator(long start)
	{
		this.value = start;
	}

	protected abstract void reset();

	protected abstract ValueGenerator copy();

	public Object getValue()
	{
		return value;
	}

	protected void setValue(Object value)
	{
		this.value = value;
	}

	public long getCount()
	{
		return count;
	}

	/** Back to the first value, no steps taken. */
	public void restart()
	{
		reset();
		count = 0;
	}

	protected void markChanged()
	{
		count = 0;
	}

	public void next()
	{
		count++;
	}
}

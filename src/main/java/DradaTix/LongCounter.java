/*
 * Advances a long value on calls to step, using the inherited count to decide when to increment. A
 * carry spreads the remainder when width does not divide maxWidth. reset restores the start value
 * and clears the carry, and copy duplicates the value, carry and start.
 */
package DradaTix;

/**
 * LongCounter is a class implementing a simple long value provider.
 */
public class LongCounter extends ValueGenerator
{
	private long carry = -1;
	private long start;

	/**
	 * Creates a new counter instance.
	 * @param start the starting value
	 */
	public LongCounter(
		final long start)
	{
		super(start);
		this.start = start;
	}

	@Override
	protected void reset()
	{
		this.carry = -1;
		setValue(start);
	}

	@Override
	protected ValueGenerator copy()
	{
		LongCounter clone = 
			new LongCounter(((Long)getValue()).longValue());
		clone.carry = this.carry;
		clone.start = this.start;
		return clone;
	}

	public void step(
		long width,
		int maxWidth,
		boolean first)
	{
		if (first)
		{
			restart();
		}
		long w = maxWidth / width;
		if (this.carry < 0)
		{
			// Computed once per run while carry is still -1. For example, maxWidth 10 and width 3
			// give w 3 and carry 1.
			this.carry = maxWidth - (w * width);
		}
		final long i = ((Long)getValue()).longValue();
		final long v = getCount();
		boolean use = v > w;
		if (v == w)
		{
			if (this.carry > 0)
			{
				use = false;
				this.carry--;
			}
			else
			{
				use = true;
			}
		}
		if (use)
		{
			setValue(i + 1);
			markChanged();
		}
		next();
	}
}

package DradaTix;

/**
 * Options of one kind, kept for a parent.
 */
public class OptionsBase
{
	protected final Object dbParams;
	protected final Object parent;
	protected final int kind;
	protected int bufferSize;

	public OptionsBase(Object dbParams, Object parent, int kind)
	{
		this.dbParams = dbParams;
		this.parent = parent;
		this.kind = kind;
	}

	public void setBufferSize(int size)
	{
		this.bufferSize = size;
	}
}

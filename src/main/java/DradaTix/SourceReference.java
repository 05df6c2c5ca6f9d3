/*
 * Stands in for another ScriptSource: loading is forwarded to the referee, preparation does
 * nothing, and resolve returns this wrapper itself instead of the referee. The file name and line
 * set by callers only feed toString and getLocation, giving forms such as id@file:12.
 */
package DradaTix;

/**
 * Wraps a referee and delegates loading to it, adding a file name and line for display.
 */
final class SourceReference extends ScriptSource
{
	private final ScriptSource referee;
	private String fileName;
	private int line;

	public SourceReference(String id, ScriptSource referee)
	{
		super(id, null);

		this.referee = referee;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	@Override
	public void setLine(int incLine)
	{
		line = incLine;
	}

	@Override
	public void prepare(ScriptParser jsParser)
	{
	}

	@Override
	public boolean load(ScriptParser jsParser) throws Exception
	{
		return referee.load(jsParser);
	}

	@Override
	public ScriptSource resolve()
	{
		return this;
	}

	@Override
	public String toString() {
		return getId() + "@" + fileName + ":" + line;
	}

	public String getLocation() {
		return fileName + ":" + line;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}

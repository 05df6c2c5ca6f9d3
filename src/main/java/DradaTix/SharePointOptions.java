/*
 * Connection options that handle two named options itself, a resource index and a subsite flag,
 * and pass every other name to the base class.
 */
package DradaTix;

class SharePointOptions extends ConnectionOptions
{
	public boolean enabled;
	private Owner owner;
	private int resourceIndex;
	private boolean includeSubsites;
	private int resourceCount;
	
	private TextBuffer nameBuffer = null;
	private TextBuffer valueBuffer = null;
	private TextBuffer pathBuffer = null;
	private TextBuffer queryBuffer = null;
	private TextBuffer textBuffer = null;
	
    public SharePointOptions(Object db_params, Object parent, Owner parser)
    {
        super(db_params, parent);
        this.owner = parser;
        enabled = false;
        // The index reads back as "-1" until it is written.
        resourceIndex = -1;
        resourceCount = -1;
        includeSubsites = false;
        nameBuffer = new TextBuffer();
        valueBuffer = new TextBuffer();
        pathBuffer = new TextBuffer();
        queryBuffer = new TextBuffer();
        textBuffer = new TextBuffer();
    }

    @Override
    protected String getOption(OptionRequest opt) throws DriverException {
		// The same method reads and writes. A read returns the current value as text ("True" or
		// "False" for the flag); a write stores the option's value and returns "".
		if(opt.isNamed("SharePointResourceIndex")) {
			if(opt.isRead())
				return resourceIndex + "";
			resourceIndex = opt.getInt();
		} else if(opt.isNamed("IncludeSharePointSubsites")) {
			if(opt.isRead())
				return includeSubsites ? "True" : "False";
			includeSubsites = opt.getBoolean();
		} else
			return super.getOption(opt);
		return "";
    }
}

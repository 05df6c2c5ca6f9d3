package DradaTix;

/**
 * An item element used inside the RssChannel element to represent a single
 * item in a collection. 
 *
 */

public class RssItem
    extends XmlElement
{
    private String content = "";
    private String footer = "";
    private boolean enabled = true;

    //
    //  CONSTRUCTORS AND INITIALIZATION
    //
    
    /**
     * Constructs the element.
     */
    public RssItem()
    {
        this("", "", "");
    }

    /**
     * Constructs the element.
     */
    public RssItem(
        final String title,
        final String description,
        final String link)
    {
        super("item", "");
        // Marked dirty so that the first render builds the text.
        dirty = true;
        setTitle(title);
        setDescription(description);
        setLink(link);
    }

    //
    //  PUBLIC METHODS
    //

    /**
     * Renders the element, refreshing the cached text when it has changed.
     */
    public String render() throws DriverException
    {
        // Rebuilds the text only when dirty. Otherwise it returns the text cached by the last
        // build.
        if (dirty)
        {
            StringBuffer buf = new StringBuffer();
            writeElement(buf);
            content = buf.toString();
        }
        return content;
    }

    /**
     * Sets the description of the item.
     */
    public void setDescription(final String description)
        throws DriverException
    {
        setChild("description", description);
    }

    /**
     * Sets the link element.
     */
    public void setLink(final String link)
        throws DriverException
    {
        setChild("link", link);
    }

    /**
     * Sets the title element.
     */
    public void setTitle(final String title)
        throws DriverException
    {
        setChild("title", title);
    }

    /**
     * Sets the footer text.
     */
    public void setFooter(final String footer)
    {
        this.footer = footer;
        dirty = true;
    }

    @Override
    public Object clone()
    {
        RssItem item = new RssItem();
        // The no-argument constructor sets title, description and link. clear() drops them so only
        // the copied children remain.
        item.clear();
        for(int i = 0; i < size(); i++)
        {
            // Cloneable children are copied. Any other child is shared by both items.
            if (elementAt(i) instanceof Cloneable)
            {
                item.add(((XmlElement)elementAt(i)).clone());
            }
            else
            {
                item.add(elementAt(i));
            }
        }
        // Set through the setter, which also marks the copy dirty.
        item.setFooter(footer);
        return item;
    }

    /**
     * @see XmlElement#writeContent(StringBuffer)
     */
    @Override
    public void writeContent(final StringBuffer buf)
    {
        super.writeContent(buf);
        // The footer is written after the children, followed by CRLF. An empty footer adds
        // nothing.
        if (footer.length() > 0)
        {
            buf.append(footer + "\r\n");
        }
    }
}

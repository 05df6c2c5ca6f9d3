/*
 * Holds parser state for an XML element: a counter starting at zero, an item vector, and buffers
 * for entries and attributes.
 */
package DradaTix;

import java.util.Vector;

class XmlElementState
extends ParserState
{

	/** 
	 * Creates a new <code>XmlElementState</code> instance.
	 *
	 */
	public XmlElementState()
	{
		super();
		this.count = 0;
	}

	public int count;
	public Vector items = new Vector();
	public TextBuffer entries = new TextBuffer();
	public TextBuffer attributes = new TextBuffer();
	
} // XmlElementState

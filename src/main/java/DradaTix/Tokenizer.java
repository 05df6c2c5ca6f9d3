package DradaTix;

import java.util.Enumeration;

/**
 * A quick, simple implementation of the original JDK tokenizer.
 */
class Tokenizer implements Enumeration
{
	private int 		currentPosition;
	private int			matchPosition;
	private int			length;
	private boolean		returnDelims;

	private String		text;
	private String		delimiters;
	
	private boolean		skipping;
	
	public void setTrim(boolean trim) {
		trimTokens = trim;
	}
	
	/**
	 * The highest delimiter character, checked before searching the delimiter list.
	 */
	private char 		maxDelim;
	private boolean 	trimTokens = true;
	private boolean		quoteAware;
	
	/**
	 * Construct a tokenizer witout anything set.
	 */
	Tokenizer()
	{
		reset();
	}
	
	/**
	 * Reset the state of the tokenizer.
	 */
	public void reset()
	{
		text = "";
		currentPosition = 0;
		matchPosition = -1;
		skipping = false;
		
		length = 0;
		// Defaults to whitespace delimiters.
		delimiters = " \t\n\r\f";
		returnDelims = false;
		trimTokens = true;
		
		quoteAware = false;
	}
	
	/**
	 * Reset the position of the tokenizer and set new input text and delimiters.
	 */
	public void setInput(String str, String delim)
	{
		currentPosition = 0;
		matchPosition = -1;
		skipping = false;

		text = str;
		// A null str throws NullPointerException here.
		length = text.length();
		delimiters = delim;
		returnDelims = false;
		// maxDelim must be recomputed whenever the delimiters change, or the fast check would
		// reject real delimiters.
		computeMaxDelim();
	}
	
	public String nextToken()
	{
		return readToken();
	}

	private void computeMaxDelim() 
	{
		if (delimiters == null)
		{
			maxDelim = 0;
			return;
		}

		char m = 0;
		for (int ii = 0; ii < delimiters.length(); ++ii)
		{
			char c = delimiters.charAt(ii);
			if (m < c)
				m = c;
		}
		maxDelim = m;
	}
	
	Tokenizer(String str, String delim, boolean returnDelims)
	{
		currentPosition = 0;
		matchPosition = -1;
		skipping = false;
		
		text = str;
		length = text.length();
		delimiters = delim;
		this.returnDelims = returnDelims;
		computeMaxDelim();
		
		trimTokens = true;
		quoteAware = false;
	}
	
	Tokenizer(String str, String delim)
	{
		this(str, delim, false);
	}

	/**
	 * Skip past the delimiters that we care about.
	 */
	private int skipDelims(int startPos)
	{
		if(delimiters == null)
			delimiters = "";
		int position = startPos;
		// With trimming off, no delimiters are skipped before a token.
		if(!trimTokens)
			return position;
		// When delimiters are returned as tokens, none are skipped.
		while (!returnDelims && position < length)
		{
			char c = text.charAt(position);
			// The maxDelim check avoids searching the list for characters above every delimiter.
			if ((c > maxDelim) || (delimiters.indexOf(c) < 0))
				break;
			position++;
		}
		return position;
	}

	/**
	 * Scan over the pieces of the token so we don't consume quoted delimiters.
	 */
	private int scanQuoted(int start)
	{
		char quote = text.charAt(start); start++;
		// Now advance up to the same quote mark.
		for(; start < length; start++)
		{
			char testChar = text.charAt(start);
			// A backslash skips the next character, so an escaped quote does not end the span.
			if(testChar == '\\')
				start++;
			else if(testChar == quote) { start++; break; }
		}
		// An unclosed quote runs to the end of the text.
		return Math.min(start, length);
	}
	
	/**
	 * Seek the beginning of the next token, or the end of the buffer.
	 */
	private int scanToken(int startPos)
	{
		int position = startPos;
		while (position < length)
		{
			char c = text.charAt(position);
			if(quoteAware && (c == '\"' || c == '\''))
			{
				position = scanQuoted(position);
				continue;
			}
			if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
				break;
			position++;
		}
		// With returnDelims, a delimiter at the token start becomes a one-character token.
		if (returnDelims && (startPos == position))
		{
			char c = text.charAt(position);
			if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
				position++;
		}
		return position;
	}
	
	public boolean hasMoreTokens()
	{
		/*
		 * Store this position so that the following readToken() call can reuse it.
		 */
		matchPosition = skipDelims(currentPosition);
		return (matchPosition < length);
	}
	
	public String readToken()
	{
		// Reuse the position found by hasMoreTokens() unless skipping is set,
		// then clear the stored position.
		currentPosition = (matchPosition >= 0 && !skipping) ? matchPosition : skipDelims(currentPosition);
		skipping = false;
		matchPosition = -1;
		// Returns an empty string, not an exception, when no tokens remain.
		if(currentPosition >= length)
			return "";
		int start = currentPosition; // Datum start
		currentPosition = scanToken(currentPosition); // End of datum
		// With trimming off, the position also steps past the one delimiter that ended the token,
		// so "a,,b" split on "," yields "a", "" and "b".
		return (!trimTokens) ? (text.substring(start, ++currentPosition - 1)) : text.substring(start, currentPosition);
	}
	
	@Override
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	@Override
	public Object nextElement()
	{
		return readToken();
	}

	public void setQuoteAware(boolean quoteAware)
	{
		this.quoteAware = quoteAware;
		
	}
}

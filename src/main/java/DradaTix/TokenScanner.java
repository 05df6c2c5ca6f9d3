package DradaTix;

/**
 * Finds the next delimiter character in a string and reports the character
 * mapped to it.
 */
class TokenScanner { 
	
   /**
    * Pairs of delimiter and mapped character; escapeTable maps a carriage return to r and a line
    * feed to n, and unescapeTable reverses this.
    */
   public static char[] escapeTable = { '\r', 'r', '\n', 'n' };
   public static char[] unescapeTable = { 'r', '\r', 'n', '\n' };
   
	private String source;
	private int position;
	
	private char matchedValue;
	private char[] delimiters;

	/**
	 * Constructor
	 * 
	 * @param source
	 *            the source to work
	 * @param delimiters
	 *            delimiters characters and its mapped characters
	 */
	public TokenScanner(String source, char[] delimiters) { 
		this.source = source;
		this.position = 0;
		this.delimiters = delimiters;
	}
	
	/**
	 * Detect a character from the source string.
	 * 
	 * @param start
	 *            the start position that begins a scanning
	 * @param checkBackslash
	 *            if true, only a delimiter preceded by a backslash (\) is
	 *            detected, and the backslash position is returned.
	 * @return -1 if there's no detection, otherwise position where a character is
	 *         detected.
	 */

	public int indexOfDelimiter(int start, boolean checkBackslash) {

		position = start;

		while (position < source.length()) {
			boolean check = !checkBackslash;

			// Position 0 has no preceding character, so it is never matched when checkBackslash is
			// true.
			if (checkBackslash && position > 0) {
				check = source.charAt(position - 1) == '\\';
			}
			char ch = source.charAt(position);

			// Delimiters are read as pairs, even index then mapped value; a trailing unpaired
			// character is ignored.
			for (int i = 0; i < delimiters.length - 1; i += 2) {

				char delimiter = delimiters[i];

				if (check && ch == delimiter) {
					// Set only on a match; after a failed scan the previous value remains.
					matchedValue = delimiters[i + 1];
					if (checkBackslash) {
						// Include the preceding backslash
						return position - 1;
					}
					return position;
				}
			}

			position++;
		}
		return -1;
	}

	/**
	 * Get a character mapped by the delimiter returned from
	 * {@link #indexOfDelimiter(int, boolean)}
	 * 
	 * @return a character mapped by the delimiter
	 */
	public char getMatchedValue() {

		return matchedValue;
	}

} // class TokenScanner

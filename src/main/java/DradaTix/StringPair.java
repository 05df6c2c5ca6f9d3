package DradaTix;

/**
 * Key and value live in separate TextBuffers. Pairs are ordered by key first, then by value.
 */
public class StringPair implements Cloneable {
	// Each pair contains a key string and a value string, each held in a
	// TextBuffer.
	private TextBuffer key = new TextBuffer();
	private TextBuffer value = new TextBuffer();

	//
	// Adds the given string to the value
	//
	void appendValue(String buffer) {
		value.append(buffer);
	}

	//
	// Returns the pair's key
	//
	public String getKey() {
		return key.getText();
	}

	//
	// Sets the pair's key
	//
	// @param key the key
	//
	public void setKey(String key) {
		this.key.setText(key);
	}

	//
	// Sets key to the given string with length
	//
	// @param src a raw string
	// @param length the number of characters to place in key
	//
	public void setKey(String src, int length) {
		key.setText(src, length);
	}

	//
	// Passes the given key and value to the key buffer
	//
	// @param key one of the string pair keys
	// @param value the corresponding value
	//
	public void addToKey(String key, String value) {
		// Goes to the key buffer's add, not to the value.
		this.key.add(key, value);
	}

	//
	// Returns the value for this string pair
	//
	public String getValue() {
		return value.getText();
	}

	//
	// Sets the value for this string pair
	//
	// @param value a raw string
	//
	public void setValue(String value) {
		this.value.setText(value);
	}

	//
	// Prepares for next string
	//
	public void resetValue(int strLen) {
		// Clears the value and reserves strLen characters before the next appends.
		value.reset();
		value.ensureCapacity(strLen);
	}

	//
	// Returns a copy of the string pair
	//
	@Override
	public Object clone()
			throws CloneNotSupportedException {
		// super.clone copies the buffer references. Fresh buffers keep the copy from sharing text
		// with the original.
		StringPair copy = (StringPair) super.clone();
		copy.key = new TextBuffer().append(getKey());
		copy.value = new TextBuffer().append(getValue());
		return copy;
	}

	//
	// Compares this pair with the given pair
	//
	// @param pair the attribute pair for comparison
	// @param indifferentCase if true, do case-indifferent compare
	// @return comparison result
	//
	int compare(
			StringPair pair,
			boolean indifferentCase) {
		return compare(key.getText(), value.getText(),
				pair.key.getText(), pair.value.getText(),
				indifferentCase);
	}

	/**
	 * The keys decide unless they are equal. With indifferentCase, keys "Id" and "ID" tie and the
	 * values decide.
	 */
	static int compare(
			String key1,
			String value1,
			String key2,
			String value2,
			boolean indifferentCase) {
		// Compare keys first
		int delta = indifferentCase ?
				TextBuffer.compareIgnoreCase(key1, key2) :
				TextBuffer.compare(key1, key2);

		// Compare values if keys match
		return delta != 0 ? delta : indifferentCase ?
				TextBuffer.compareIgnoreCase(value1, value2) :
				TextBuffer.compare(value1, value2);
	}
}

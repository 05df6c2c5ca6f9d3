package DradaTix;

class ByteArrayFormatter extends BaseFormatter {
	//
	// Constructor
	//
	public ByteArrayFormatter() {
		init(22, 4, false);

		mode = 3;
	}

	//
	// Appends each byte to the text built by the base class
	//
	@Override
	public String toString() {
		// Called only for its side effect: the base fills buffer first, and each byte is appended
		// after it.
		super.toString();
		byte[] value = getBytes();

		// getLength() must not exceed value.length, or value[i] throws.
		for (int i = 0; i < getLength(); i++) {
			buffer.append(", ");
			buffer.append(ByteFormat.formatByte(value[i]));
		}

		return buffer.getText();
	}
}

package DradaTix;

/**
 * Formats a value of one type as text: toString() starts {@link #buffer} with the type,
 * mode and length; subclasses append the value.
 */
abstract class BaseFormatter {
	protected int mode;
	protected final TextBuffer buffer = new TextBuffer();
	private int type;
	private byte[] bytes = Constants.EMPTY_BYTES;

	protected void init(int type, int width, boolean signed) {
		this.type = type;
	}

	void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	byte[] getBytes() {
		return bytes;
	}

	int getLength() {
		return bytes.length;
	}

	@Override
	public String toString() {
		buffer.setText("type " + type + ", mode " + mode + ", length " + getLength());
		return buffer.getText();
	}
}

/*
 * Formats a byte as unsigned two-digit hex, so -1 becomes "0xFF".
 */
package DradaTix;

final class ByteFormat {
	static String formatByte(byte b) {
		return String.format("0x%02X", b & 0xFF);
	}
}

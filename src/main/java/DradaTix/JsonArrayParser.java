/*
 * Parses a stream of JSON arrays of scalars, possibly split across several feed calls, with a
 * character-by-character state machine whose state, token buffer and collected values persist
 * between calls. Each completed array's elements are passed as strings, with bare null becoming a
 * null entry, to the handler's onArray. Arrays must be separated by commas. Any other non-blank
 * character after an array stops parsing for good.
 */
package DradaTix;

import java.util.Vector;

public class JsonArrayParser {
    /**
     * Parser state: 0 waits for '[', 1 expects an element, 2 follows ']', 3 is inside a quoted
     * string, 4 follows its closing quote, 5 follows a backslash, 6 is inside an unquoted token, 8
     * reads unicode hex digits, and -1 ignores the rest of the input.
     */
    private int state = 0;
    private ArrayHandler handler;
    /**
     * The same Vector is passed to onArray and cleared right after, so a handler that keeps the
     * values must copy them.
     */
    private Vector values = new Vector();
    private StringBuilder buffer = new StringBuilder();
    private char[] hexBuffer = new char[8];
    private int hexCount = 0;
    private boolean quoted = false;

    public JsonArrayParser(ArrayHandler handler) {
        this.handler = handler;
    }

    /**
     * Can be called repeatedly; a token or escape split across two chunks continues where the
     * previous call stopped.
     */
    public void feed(char[] chars, int start, int end) throws FunctionException {
        parseChars(chars, start, end);
    }

    private void parseChars(char[] chars, int start, int end) throws FunctionException {
        for (int index = start; index < end; index++) {
            char c = chars[index];

            switch (this.state) {
                case -1:
                    return;

                case 0:
                    if (c == '[') {
                        this.state = 1;
                    }
                    break;

                // A comma returns to state 0, so the next array is taken from its '['; spaces and
                // tabs are skipped.
                case 2:
                    if (c == ',') { // skip comma delimiters
                        this.state = 0;
                    } else if (c != ' ' && c != '\t') { // anything other than a space or tab stops parsing
                        this.state = -1;
                    }
                    break;

                case 1:
                    // A ']' reached directly from this state commits nothing, so "[]" yields an
                    // empty list and a trailing comma adds no element.
                    if (c == ']') {
                        this.handler.onArray(this.values);
                        this.values.clear();
                        this.state = 2; // expecting a comma
                    } else if (c == ',') {
                        // The buffer is empty here, so "[,]" yields one empty string.
                        commitToken();
                    } else if (c == '"') {
                        this.quoted = true;
                        this.state = 3; // double quoted string
                    } else if (!Character.isWhitespace(c)) {
                        this.quoted = false;
                        this.buffer.append(c);
                        this.state = 6; // matched a token start now reading until ] or ,
                    }
                    break;

                case 3:
                    if (c == '"') {
                        this.state = 4; // closing quote
                    } else if (c == '\\') {
                        this.state = 5; // escape sequence
                    } else {
                        this.buffer.append(c);
                    }
                    break;

                // Characters between a closing quote and the next comma or ']' are dropped.
                case 4:
                    if (c == ',') {
                        commitToken();
                        this.state = 1;
                    } else if (c == ']') {
                        commitToken();
                        this.handler.onArray(this.values);
                        this.values.clear();
                        this.state = 2;
                    }
                    break;

                case 5:
                    if (c == '"') {
                        this.buffer.append("\"");
                    } else if (c == '\\') {
                        this.buffer.append("\\");
                    } else if (c == '/') {
                        this.buffer.append("/");
                    } else if (c == 'b') {
                        this.buffer.append("\b");
                    } else if (c == 'f') {
                        this.buffer.append("\f");
                    } else if (c == 'n') {
                        this.buffer.append("\n");
                    } else if (c == 'r') {
                        this.buffer.append("\r");
                    } else if (c == 't') {
                        this.buffer.append("\t");
                    } else if (c == 'u') {
                        // The break skips the return to state 3; appendUnicodeChar makes that
                        // return after four hex digits.
                        this.state = 8;
                        this.hexCount = 0;
                        break;
                    } else {
                        this.buffer.append(c);
                    }
                    this.state = 3;
                    break;

                case 6:
                    if (c == ',') {
                        commitToken();
                        this.state = 1;
                    } else if (c == ']') {
                        commitToken();
                        this.handler.onArray(this.values);
                        this.values.clear();
                        this.state = 2;
                    } else if (!Character.isWhitespace(c)) {
                        this.buffer.append(c);
                    }
                    break;

                case 8:
                    // reading the four hex digits of a \\u escape
                    if (!isHexDigit(c)) {
                        throw FunctionErrors.wrap(new SyntaxException("Invalid unicode escape sequence found."));
                    }
                    this.hexBuffer[this.hexCount++] = c;
                    // The four digits are read as base-16, so "0041" becomes character 65.
                    if (this.hexCount == 4) {
                        appendUnicodeChar();
                    }
                    break;
            }
        }
    }

    private boolean isHexDigit(char c) {
        return (Character.isDigit(c)) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private void appendUnicodeChar() {
        String s = new String(this.hexBuffer, 0, this.hexCount);
        this.buffer.append((char) Integer.parseInt(s, 16));
        this.state = 3;
    }

    private void commitToken() {
        if (isNullToken(buffer, this.quoted)) {
            this.values.add(null);
        } else {
            String s = buffer.toString();
            this.values.add(s);
        }
        this.buffer.setLength(0);
    }

    private boolean isNullToken(StringBuilder builder, boolean quoted) {
        // Only an unquoted token of exactly "null" counts; a quoted "null" stays a string.
        if (!quoted && builder.length() == 4) {
            char charAt = builder.charAt(0);
            char charAt1 = builder.charAt(1);
            char charAt2 = builder.charAt(2);
            char charAt3 = builder.charAt(3);
            return charAt == 'n' && charAt1 == 'u' && charAt2 == 'l' && charAt3 == 'l';
        } else return false;
    }
}

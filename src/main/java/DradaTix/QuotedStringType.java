/*
 * String value type that quotes with double quotes and reports itself as a quoted, non-numeric
 * string. Its session metadata is built from its properties on first use and then reused.
 */
package DradaTix;

class QuotedStringType extends ValueType {

    private SessionContext cachedMetadata;

    public QuotedStringType(String metaText) {
        this.setValue(metaText);
    }

    @Override
    public boolean isString() {
        return true;
    }

    @Override
    public boolean isNumeric() {
        return false;
    }

    @Override
    public boolean isQuoted() {
        return true;
    }

    @Override
    public String getQuoteFormat() {
        return "\"%s\"";
    }

    /**
     * The first and last characters of the format are the quote marks handed to the escaper. The
     * escaped text then fills the format's %s.
     */
    @Override
    public String quoteValue(String value) {
        String format = this.getQuoteFormat();
        String quoteLeft = "" + format.charAt(0);
        String quoteRight = "" + format.charAt(format.length() - 1);
        String result = SqlBuilder.escapeQuoted(value, quoteLeft, quoteRight);
        return String.format(format, String.valueOf(result));
    }

    @Override
    public SessionContext getMetadata() {
        // The metadata is built once, from the properties as they are at the first call, and then
        // reused.
        if (this.cachedMetadata == null) {
            BasicSessionContext meta = new BasicSessionContext();
            meta.setProperties(this.getProperties());
            this.cachedMetadata = meta;
        }
        return this.cachedMetadata;
    }

    @Override
    public String getText() {
        return this.getValue();
    }

    /**
     * The copy carries only the value, not properties or cached metadata.
     */
    @Override
    public ValueType copy() {
        return new QuotedStringType(this.getValue());
    }
}

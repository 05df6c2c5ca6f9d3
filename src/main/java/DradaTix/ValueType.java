/*
 * Four shared constants name the literal kinds. isString and isNumeric compare by identity, so an
 * instance built with the public constructor and given setValue("STRING") is still not quoted.
 * Only STRING values are quoted: quoteValue passes the text through SqlBuilder.escapeQuoted and
 * wraps it in single quotes, and returns the text of every other kind unchanged.
 */
package DradaTix;

import java.util.Properties;

/** The kind of a literal value and how it is written in SQL. */
public class ValueType {
    public static final ValueType STRING = new ValueType("STRING");
    public static final ValueType NUMBER = new ValueType("NUMBER");
    public static final ValueType IDENTIFIER = new ValueType("IDENTIFIER");
    public static final ValueType PARAMETER = new ValueType("PARAMETER");

    private String value;
    private final Properties properties = new Properties();

    public ValueType() {
    }

    protected ValueType(String name) {
        this.value = name;
    }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public Properties getProperties() { return properties; }

    public boolean isString() { return this == STRING; }

    public boolean isNumeric() { return this == NUMBER; }

    public boolean isQuoted() { return isString(); }

    public String getQuoteFormat() { return isQuoted() ? "'%s'" : "%s"; }

    /** Writes a value of this type as SQL text. */
    public String quoteValue(String value) {
        return isQuoted() ? String.format(getQuoteFormat(), SqlBuilder.escapeQuoted(value, "'", "'")) : value;
    }

    public SessionContext getMetadata() { return null; }

    public String getText() { return value; }

    /**
     * Returns the same instance, so a "copy" shares its value and properties with the original.
     */
    public ValueType copy() { return this; }
}

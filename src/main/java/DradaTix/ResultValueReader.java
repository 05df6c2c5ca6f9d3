/*
 * Each getter takes an Object key and a default of its own return type. Byte reads also take a
 * charset, and getIndexed adds a column and a sub-column position.
 */
package DradaTix;

import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * Reads typed values by key, falling back to a default value.
 */
public interface ResultValueReader {

    String getString(Object id, String defaultValue) throws Exception;

    long getLong(Object id, long defaultValue) throws Exception;

    int getInt(Object id, int defaultValue) throws Exception;

    /**
     * The caller supplies the charset used for the bytes.
     */
    byte[] getBytes(Object id, Charset encoding, byte[] defaultValue) throws Exception;

    boolean getBoolean(Object id, boolean defaultValue) throws Exception;

    double getDouble(Object id, double defaultValue) throws Exception;

    BigDecimal getBigDecimal(Object id, BigDecimal defaultValue) throws Exception;

    SnowflakeDateTime getLob(Object id, SnowflakeDateTime defaultValue) throws Exception;

    Object getIndexed(Object id, int column, int subColumn, Object defaultValue) throws Exception;

}

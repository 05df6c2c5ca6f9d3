/*
 * Serves typed values from files under one folder. Each id names a file, and the file's trimmed
 * text is parsed into the requested type. A missing file falls back to the caller's default.
 * getIndexed treats the text as lines of comma-separated fields.
 */
package DradaTix;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Reads values from the files of a store folder: a key names a file, the file's text is the value. */
class StoreReader implements ResultValueReader {
    private final String path;

    StoreReader(String path) {
        this.path = path;
    }

    private String text(Object id) throws Exception {
        Path f = Paths.get(path, String.valueOf(id));
        // A missing or non-regular file gives null, which every getter turns into its default.
        // Trimming drops a trailing newline so number parsing works.
        return path != null && Files.isRegularFile(f) ? Files.readString(f).trim() : null;
    }

    @Override
    public String getString(Object id, String defaultValue) throws Exception {
        String t = text(id);
        return t == null ? defaultValue : t;
    }

    @Override
    public long getLong(Object id, long defaultValue) throws Exception {
        // Text that isn't a whole number also gives the default, through StringUtils.toLong.
        return StringUtils.toLong(text(id), defaultValue);
    }

    @Override
    public int getInt(Object id, int defaultValue) throws Exception {
        return StringUtils.toInt(text(id), defaultValue);
    }

    @Override
    public byte[] getBytes(Object id, Charset encoding, byte[] defaultValue) throws Exception {
        String t = text(id);
        return t == null ? defaultValue : t.getBytes(encoding);
    }

    @Override
    public boolean getBoolean(Object id, boolean defaultValue) throws Exception {
        return StringUtils.toBoolean(text(id), defaultValue);
    }

    @Override
    public double getDouble(Object id, double defaultValue) throws Exception {
        String t = text(id);
        // Unlike getLong and getInt, text that isn't a number throws NumberFormatException here
        // rather than giving the default.
        return t == null ? defaultValue : Double.parseDouble(t);
    }

    @Override
    public BigDecimal getBigDecimal(Object id, BigDecimal defaultValue) throws Exception {
        String t = text(id);
        return t == null ? defaultValue : new BigDecimal(t);
    }

    /** The file's date-time value. */
    @Override
    public SnowflakeDateTime getLob(Object id, SnowflakeDateTime defaultValue) throws Exception {
        String t = text(id);
        return t == null ? defaultValue : SnowflakeDateTime.parse(t);
    }

    /** Field subColumn (comma-separated) of line column of the file. */
    @Override
    public Object getIndexed(Object id, int column, int subColumn, Object defaultValue) throws Exception {
        String t = text(id);
        String[] lines = t == null ? new String[0] : t.split("\\R");
        String[] fields = column < lines.length ? lines[column].split(",") : new String[0];
        // For the text "a, b" then "c" on a second line, column 0 and subColumn 1 give "b". A line
        // or field past the end gives the default.
        return subColumn < fields.length ? fields[subColumn].trim() : defaultValue;
    }
}

/*
 * Part of the stand-in for the Snowflake service (see SnowflakeStandIn): one statement's result,
 * taken from H2 or built by a stand-in command, typed as Snowflake types and rendered as Snowflake
 * answers it: rowtype, JSON rowsets and chunks, and Arrow IPC streams.
 */
package stubs;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.*;
import org.apache.arrow.vector.complex.StructVector;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.*;

/**
 * Holds one statement's columns and rows, filled either by of from an H2 result set or by text,
 * status and count, and turned into a response by data, which writes the rowtype and the first
 * chunk inline; chunk builds each later chunk's bytes once and caches them by index, so the sizes
 * that data reports match what a later download of that chunk returns.
 */
public class SnowflakeResult {
    /** Statement type ids as Snowflake reports them in statementTypeId. */
    public static final int SELECT = 0x1000, INSERT = 0x3100, UPDATE = 0x3200, DELETE = 0x3300, MERGE = 0x3400,
            SCL = 0x4000, ALTER_SESSION = 0x4100, USE = 0x4300, SHOW = 0x4400, TCL = 0x5000, DDL = 0x6000;
    static final long[] POW = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

    /** One column; type is a Snowflake rowtype type (fixed, real, text, boolean, date, time, timestamp_ntz/ltz/tz, binary, variant, array, object). */
    public static class Col {
        public String name, type = "text", database, schema, table;
        public int precision, scale, length;
        public boolean nullable = true;

        public Col(String name, String type) { this.name = name; this.type = type; }
    }

    public final List<Col> cols = new ArrayList<>();
    /** Values: BigDecimal, Double, String, Boolean, LocalDate, LocalTime, LocalDateTime, OffsetDateTime, byte[]. */
    public final List<Object[]> rows = new ArrayList<>();
    public int statementType;
    /** Fields added to the answer's data (stage information of PUT and GET). */
    public ObjectNode extra;
    /** The parameters of a described statement (metaDataOfBinds), or null. */
    public ArrayNode binds;
    boolean arrow;
    private final Map<Integer, byte[]> chunks = new HashMap<>();

    /** A result of text columns, as stand-in commands (SHOW ..., status messages) build it. */
    public static SnowflakeResult text(int type, String[] names, List<Object[]> rows) {
        SnowflakeResult r = new SnowflakeResult();
        r.statementType = type;
        for (String n : names) {
            Col c = new Col(n, "text");
            c.length = 16777216;
            r.cols.add(c);
        }
        r.rows.addAll(rows);
        return r;
    }

    public static SnowflakeResult status(int type, String message) {
        return text(type, new String[] {"status"}, List.<Object[]>of(new Object[] {message}));
    }

    /** The result of a statement that returned an update count, labelled as Snowflake labels it. */
    static SnowflakeResult count(String sql, long n) {
        String w = sql.trim().split("[\\s(]+", 2)[0].toUpperCase();
        int type = w.equals("INSERT") ? INSERT : w.equals("UPDATE") ? UPDATE : w.equals("DELETE") ? DELETE : w.equals("MERGE") ? MERGE : 0;
        if (type == 0) {
            if (w.matches("CREATE|DROP|ALTER|TRUNCATE|COMMENT|GRANT|REVOKE"))
                return status(DDL, ddlMessage(sql));
            return status(w.matches("BEGIN|START|COMMIT|ROLLBACK") ? TCL : 0, "Statement executed successfully.");
        }
        SnowflakeResult r = new SnowflakeResult();
        r.statementType = type;
        // Snowflake itself answers an UPDATE with a second column, number of multi-joined rows
        // updated, and a MERGE with a separate count column for each action; this stub always
        // gives a single column, and labels the MERGE count as merged.
        Col c = new Col("number of rows " + (type == INSERT ? "inserted" : type == DELETE ? "deleted" : type == MERGE ? "merged" : "updated"), "fixed");
        c.precision = 18;
        c.nullable = false;
        r.cols.add(c);
        r.rows.add(new Object[] {BigDecimal.valueOf(n)});
        return r;
    }

    private static String ddlMessage(String sql) {
        Matcher m = Pattern.compile("(?is)\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:LOCAL\\s+|GLOBAL\\s+)?(?:TEMP|TEMPORARY|TRANSIENT)\\s+)?(\\w+)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([\\w$.\"]+).*").matcher(sql);
        if (m.matches())
            return m.group(1).substring(0, 1).toUpperCase() + m.group(1).substring(1).toLowerCase() + " " + lastName(m.group(2)) + " successfully created.";
        m = Pattern.compile("(?is)\\s*DROP\\s+\\w+\\s+(?:IF\\s+EXISTS\\s+)?([\\w$.\"]+).*").matcher(sql);
        return m.matches() ? lastName(m.group(1)) + " successfully dropped." : "Statement executed successfully.";
    }

    private static String lastName(String name) {
        String n = name.substring(name.lastIndexOf('.') + 1);
        return n.startsWith("\"") ? n.replace("\"", "") : n.toUpperCase();
    }

    /** Reads an H2 result set, mapping its column types to Snowflake types. */
    static SnowflakeResult of(ResultSet rs) throws SQLException {
        SnowflakeResult r = new SnowflakeResult();
        r.statementType = SELECT;
        ResultSetMetaData m = rs.getMetaData();
        for (int i = 1; i <= m.getColumnCount(); i++) {
            Col c = new Col(m.getColumnLabel(i), "fixed");
            c.database = m.getCatalogName(i);
            c.schema = m.getSchemaName(i);
            c.table = m.getTableName(i);
            c.nullable = m.isNullable(i) != ResultSetMetaData.columnNoNulls;
            c.scale = Math.max(0, Math.min(m.getScale(i), 9));
            int p = m.getPrecision(i);
            switch (m.getColumnType(i)) {
                case Types.TINYINT: c.precision = 3; break;
                case Types.SMALLINT: c.precision = 5; break;
                case Types.INTEGER: c.precision = 10; break;
                case Types.BIGINT: c.precision = 18; break;
                case Types.NUMERIC: case Types.DECIMAL:
                    c.precision = Math.min(p, 38);
                    c.scale = "DECFLOAT".equals(m.getColumnTypeName(i)) ? -1 : Math.min(m.getScale(i), 37);
                    break;
                case Types.REAL: case Types.FLOAT: case Types.DOUBLE: c.type = "real"; break;
                case Types.BOOLEAN: case Types.BIT: c.type = "boolean"; break;
                case Types.DATE: c.type = "date"; break;
                case Types.TIME: case Types.TIME_WITH_TIMEZONE: c.type = "time"; break;
                case Types.TIMESTAMP: c.type = "timestamp_ntz"; break;
                case Types.TIMESTAMP_WITH_TIMEZONE: c.type = isLtz(rs.getStatement().getConnection(), c, m.getColumnName(i)) ? "timestamp_ltz" : "timestamp_tz"; break;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    c.type = "binary";
                    c.length = Math.min(p, 8388608);
                    break;
                case Types.ARRAY: c.type = "array"; break;
                default:
                    c.type = "JSON".equals(m.getColumnTypeName(i)) ? "variant" : "text";
                    c.length = Math.min(p, 16777216);
            }
            r.cols.add(c);
        }
        while (rs.next()) {
            Object[] row = new Object[r.cols.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = read(rs, i + 1, r.cols.get(i).type);
            r.rows.add(row);
        }
        for (int i = 0; i < r.cols.size(); i++) {
            Col c = r.cols.get(i);
            if (c.scale >= 0)
                continue;
            c.scale = 0;    // DECFLOAT: as many decimals as the values need
            for (Object[] row : r.rows)
                if (row[i] != null)
                    c.scale = Math.min(37, Math.max(c.scale, ((BigDecimal) row[i]).stripTrailingZeros().scale()));
        }
        return r;
    }

    // TIMESTAMP WITH TIME ZONE columns of tables declared with the TIMESTAMP_LTZ domain are LTZ
    private static boolean isLtz(Connection conn, Col c, String column) throws SQLException {
        if (c.table == null || c.table.isEmpty())
            return false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?")) {
            ps.setString(1, c.schema);
            ps.setString(2, c.table);
            ps.setString(3, column);
            ResultSet rs = ps.executeQuery();
            return rs.next() && "TIMESTAMP_LTZ".equals(rs.getString(1));
        }
    }

    private static Object read(ResultSet rs, int i, String type) throws SQLException {
        switch (type) {
            case "fixed": return rs.getBigDecimal(i);
            case "real": double d = rs.getDouble(i); return rs.wasNull() ? null : d;
            case "boolean": boolean b = rs.getBoolean(i); return rs.wasNull() ? null : b;
            case "date": return rs.getObject(i, LocalDate.class);
            case "time": Object t = rs.getObject(i); return t instanceof OffsetTime ? ((OffsetTime) t).toLocalTime() : rs.getObject(i, LocalTime.class);
            case "timestamp_ntz": return rs.getObject(i, LocalDateTime.class);
            case "timestamp_ltz": case "timestamp_tz": return rs.getObject(i, OffsetDateTime.class);
            case "binary": return rs.getBytes(i);
            case "array":
                Array a = rs.getArray(i);
                if (a == null)
                    return null;
                ArrayNode n = SnowflakeStandIn.M.createArrayNode();
                for (Object e : (Object[]) a.getArray())
                    if (e == null) n.addNull();
                    else if (e instanceof Number) n.add(new BigDecimal(e.toString()));
                    else if (e instanceof Boolean) n.add((Boolean) e);
                    else n.add(e.toString());
                return n.toString();
            default: return rs.getString(i);
        }
    }

    /** The "data" of a query response; chunk 0 goes inline, the other chunks get the URLs url hands out. */
    ObjectNode data(int rowsPerChunk, BufferAllocator al, IntFunction<String> url) throws IOException {
        ObjectNode d = SnowflakeStandIn.M.createObjectNode();
        ArrayNode rt = d.putArray("rowtype");
        for (Col c : cols) {
            boolean num = c.type.equals("fixed"), txt = c.type.equals("text") || c.type.equals("binary"), t = c.type.startsWith("t");
            // Collation is always null here, whereas Snowflake reports the collation of a text
            // column that is defined with one.
            rt.addObject().put("Name", c.name).put("Database", c.database).put("Schema", c.schema).put("Table", c.table)
                    .put("Type", c.type).put("Nullable", c.nullable).putNull("Collation")
                    .set("Precision", num ? IntNode.valueOf(c.precision) : NullNode.instance);
            ObjectNode o = (ObjectNode) rt.get(rt.size() - 1);
            o.set("Scale", num || (t && !txt) ? IntNode.valueOf(c.scale) : NullNode.instance);
            o.set("Length", txt ? IntNode.valueOf(c.length) : NullNode.instance);
            o.set("ByteLength", txt ? IntNode.valueOf(byteLength(c)) : NullNode.instance);
        }
        int n = rows.size(), per = Math.max(1, rowsPerChunk), first = Math.min(n, per);
        d.put("queryResultFormat", arrow ? "arrow" : "json");
        if (arrow)
            d.put("rowsetBase64", n == 0 ? "" : Base64.getEncoder().encodeToString(chunk(0, per, al)));
        else {
            ArrayNode rs = d.putArray("rowset");
            for (Object[] row : rows.subList(0, first))
                rs.add(jsonRow(row));
        }
        if (n > first) {
            ArrayNode ch = d.putArray("chunks");
            for (int k = 1; k * per < n; k++) {
                byte[] b = chunk(k, per, al);
                ch.addObject().put("url", url.apply(k)).put("rowCount", Math.min(per, n - k * per))
                        .put("uncompressedSize", b.length).put("compressedSize", gzip(b).length);
            }
        }
        if (binds != null)
            d.set("metaDataOfBinds", binds);
        d.put("total", n).put("returned", n).put("statementTypeId", statementType).put("version", 1);
        if (extra != null)
            d.setAll(extra);
        return d;
    }

    /** Chunk k's bytes: JSON rows "[..],[..]" or an Arrow IPC stream (schema and one batch). */
    synchronized byte[] chunk(int k, int per, BufferAllocator al) throws IOException {
        byte[] b = chunks.get(k);
        if (b == null) {
            List<Object[]> part = rows.subList(Math.min(rows.size(), k * per), Math.min(rows.size(), (k + 1) * per));
            if (arrow)
                b = arrow(part, al);
            else {
                StringBuilder sb = new StringBuilder();
                for (Object[] row : part)
                    sb.append(sb.length() == 0 ? "" : ",").append(jsonRow(row));
                b = sb.toString().getBytes(StandardCharsets.UTF_8);
            }
            chunks.put(k, b);
        }
        return b;
    }

    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(b);
        }
        return out.toByteArray();
    }

    private static int byteLength(Col c) {
        return c.type.equals("text") ? (int) Math.min(4L * c.length, 16777216) : c.length;
    }

    private ArrayNode jsonRow(Object[] row) {
        ArrayNode a = SnowflakeStandIn.M.createArrayNode();
        for (int i = 0; i < row.length; i++)
            a.add(row[i] == null ? null : cell(cols.get(i), row[i]));
        return a;
    }

    /** A value as a JSON rowset renders it: dates as days since epoch, times and timestamps as seconds.fraction. */
    static String cell(Col c, Object v) {
        switch (c.type) {
            case "fixed": return ((BigDecimal) v).setScale(c.scale, RoundingMode.HALF_UP).toPlainString();
            case "boolean": return (Boolean) v ? "1" : "0";
            case "date": return String.valueOf(((LocalDate) v).toEpochDay());
            case "time": return seconds(((LocalTime) v).toSecondOfDay(), ((LocalTime) v).getNano(), c.scale);
            case "timestamp_ntz": return seconds(((LocalDateTime) v).toEpochSecond(ZoneOffset.UTC), ((LocalDateTime) v).getNano(), c.scale);
            case "timestamp_ltz": case "timestamp_tz":
                OffsetDateTime o = (OffsetDateTime) v;
                String s = seconds(o.toEpochSecond(), o.getNano(), c.scale);
                return c.type.equals("timestamp_ltz") ? s : s + " " + (o.getOffset().getTotalSeconds() / 60 + 1440);
            case "binary": return HexFormat.of().withUpperCase().formatHex((byte[]) v);
            default: return v.toString();
        }
    }

    private static String seconds(long sec, int nanos, int scale) {
        return BigDecimal.valueOf(sec).add(BigDecimal.valueOf(nanos, 9)).setScale(scale, RoundingMode.DOWN).toPlainString();
    }

    private byte[] arrow(List<Object[]> part, BufferAllocator al) throws IOException {
        List<Field> fields = new ArrayList<>();
        for (Col c : cols)
            fields.add(field(c));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), al)) {
            root.allocateNew();
            for (int i = 0; i < cols.size(); i++)
                for (int r = 0; r < part.size(); r++)
                    if (part.get(r)[i] != null)
                        put(root.getVector(i), cols.get(i), r, part.get(r)[i]);
            root.setRowCount(part.size());
            try (ArrowStreamWriter w = new ArrowStreamWriter(root, null, Channels.newChannel(out))) {
                w.start();
                w.writeBatch();
                w.end();
            }
        }
        return out.toByteArray();
    }

    // the vector types Snowflake uses: scaled integers for FIXED, TIME and short timestamps, structs of epoch/fraction/timezone for long ones
    private static Field field(Col c) {
        Map<String, String> md = Map.of("logicalType", c.type.toUpperCase(), "precision", "" + c.precision, "scale", "" + c.scale,
                "charLength", "" + c.length, "byteLength", "" + byteLength(c));
        ArrowType t;
        List<Field> kids = null;
        switch (c.type) {
            case "fixed": t = c.precision <= 18 ? new ArrowType.Int(64, true) : new ArrowType.Decimal(c.precision, c.scale, 128); break;
            case "real": t = new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE); break;
            case "boolean": t = ArrowType.Bool.INSTANCE; break;
            case "date": t = new ArrowType.Date(DateUnit.DAY); break;
            case "time": t = new ArrowType.Int(c.scale <= 4 ? 32 : 64, true); break;
            case "binary": t = ArrowType.Binary.INSTANCE; break;
            case "timestamp_ntz": case "timestamp_ltz": case "timestamp_tz":
                boolean tz = c.type.equals("timestamp_tz");
                if (!tz && c.scale <= 7) {
                    t = new ArrowType.Int(64, true);
                    break;
                }
                t = ArrowType.Struct.INSTANCE;
                kids = new ArrayList<>(List.of(child("epoch", 64)));
                if (!tz || c.scale > 3)
                    kids.add(child("fraction", 32));
                if (tz)
                    kids.add(child("timezone", 32));
                break;
            default: t = ArrowType.Utf8.INSTANCE;
        }
        return new Field(c.name, new FieldType(true, t, null, md), kids);
    }

    private static Field child(String name, int bits) {
        return new Field(name, FieldType.notNullable(new ArrowType.Int(bits, true)), null);
    }

    private static void put(FieldVector v, Col c, int r, Object x) {
        switch (c.type) {
            case "fixed":
                BigDecimal d = ((BigDecimal) x).setScale(c.scale, RoundingMode.HALF_UP);
                if (v instanceof DecimalVector) ((DecimalVector) v).setSafe(r, d);
                else ((BigIntVector) v).setSafe(r, d.unscaledValue().longValueExact());
                break;
            case "real": ((Float8Vector) v).setSafe(r, (Double) x); break;
            case "boolean": ((BitVector) v).setSafe(r, (Boolean) x ? 1 : 0); break;
            case "date": ((DateDayVector) v).setSafe(r, (int) ((LocalDate) x).toEpochDay()); break;
            case "time":
                long t = ((LocalTime) x).toNanoOfDay() / POW[9 - c.scale];
                if (v instanceof IntVector) ((IntVector) v).setSafe(r, (int) t);
                else ((BigIntVector) v).setSafe(r, t);
                break;
            case "binary": ((VarBinaryVector) v).setSafe(r, (byte[]) x); break;
            case "timestamp_ntz": case "timestamp_ltz": case "timestamp_tz":
                long sec;
                int nano, tz = 1440;
                if (x instanceof LocalDateTime) {
                    sec = ((LocalDateTime) x).toEpochSecond(ZoneOffset.UTC);
                    nano = ((LocalDateTime) x).getNano();
                } else {
                    sec = ((OffsetDateTime) x).toEpochSecond();
                    nano = ((OffsetDateTime) x).getNano();
                    tz += ((OffsetDateTime) x).getOffset().getTotalSeconds() / 60;
                }
                long scaled = sec * POW[c.scale] + nano / POW[9 - c.scale];
                if (v instanceof BigIntVector) {
                    ((BigIntVector) v).setSafe(r, scaled);
                    break;
                }
                StructVector s = (StructVector) v;
                s.setIndexDefined(r);
                boolean frac = s.getChild("fraction") != null;
                ((BigIntVector) s.getChild("epoch")).setSafe(r, frac ? sec : scaled);
                if (frac) ((IntVector) s.getChild("fraction")).setSafe(r, nano);
                if (s.getChild("timezone") != null) ((IntVector) s.getChild("timezone")).setSafe(r, tz);
                break;
            default: ((VarCharVector) v).setSafe(r, x.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

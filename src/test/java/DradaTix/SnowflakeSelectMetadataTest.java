package DradaTix;

import static DradaTix.SqlTrees.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

/** Job Q10: result metadata of SELECT list expressions. */
class SnowflakeSelectMetadataTest {
    static final InformationSchemaQueryBuilder T = table("T", "x");

    static ResultSetMetadataBuilder builder(SelectStatement s, boolean fallback, String... settings) {
        ColumnList cols = new ColumnList();
        cols.add(new ColumnMetadata("ID", Types.INTEGER, 10));
        cols.add(new ColumnMetadata("NAME", Types.VARCHAR, 20));
        cols.add(new ColumnMetadata(-1, "DB", "PUBLIC", "T", null, "AMOUNT", "AMOUNT", Types.DECIMAL, 2, 10, 12, 0, false, false, false, true, true, true,
                false, null, null, null));
        Hashtable<String, ColumnList> caches = new Hashtable<>();
        caches.put("t", cols);
        RequestConfig p = new RequestConfig();
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        return new ResultSetMetadataBuilder(new SnowflakeSession(p), s, caches, fallback);
    }

    static String typeAndSize(ColumnMetadata m) {
        return java.sql.JDBCType.valueOf(m.getType()).getName() + "(" + m.getLength() + (m.getDimension() > 0 ? "," + m.getDimension() : "") + ")";
    }

    @Test
    void buildMetadataGivesTypesAndSizesOfExpressions() throws Exception {
        ResultSetMetadataBuilder b = builder(select(list(), T), true);
        assertEquals("VARCHAR(20)", typeAndSize(b.buildMetadata(T, fn("UPPER", col(T, "NAME")))));
        assertEquals("BIGINT(19)", typeAndSize(b.buildMetadata(T, fn("COUNT", new Wildcard(null)))));
        assertEquals("NUMERIC(38,2)", typeAndSize(b.buildMetadata(T, fn("SUM", col(T, "AMOUNT")))));
        assertEquals("NUMERIC(3,1)", typeAndSize(b.buildMetadata(T, new ValueNode(ValueType.NUMBER, "12.5"))));
        assertEquals("VARCHAR(3)", typeAndSize(b.buildMetadata(T, str("abc"))));
        ColumnMetadata id = b.buildMetadata(T, col(T, "ID"));
        assertEquals("ID", id.getName());
        assertEquals(Types.INTEGER, id.getType());
    }

    @Test
    void unknownColumnsAndFunctionsFallBackToText() throws Exception {
        SelectStatement s = select(list(), T);
        ColumnMetadata m = builder(s, true).buildMetadata(T, col(T, "MISSING"));
        assertEquals("MISSING", m.getName());
        assertEquals("T", m.getTableName());
        assertEquals("VARCHAR(2000)", typeAndSize(m));
        assertNull(builder(s, false).buildMetadata(T, col(T, "MISSING")));
        assertNull(builder(s, true).buildMetadata(null, col(table("U", null), "ID")));

        ResultSetMetadataBuilder b = builder(s, false, "DefaultColumnSize", "100");
        assertEquals("VARCHAR(100)", typeAndSize(b.buildMetadata(T, fn("MY_UDF", col(T, "ID")))));
        assertEquals("VARCHAR(120)", typeAndSize(b.buildMetadata(T, fn("CONCAT", col(T, "NAME"), fn("TRIM", fn("MY_UDF"))))));
        assertEquals("VARCHAR(100)", typeAndSize(b.buildMetadata(T, new TableNode("T", "row"))));
        assertEquals("DATE(10)", typeAndSize(b.buildMetadata(T, fn("CURRENT_DATE"))));
        assertEquals("TIMESTAMP(29,9)", typeAndSize(b.buildMetadata(T, new StageReferenceNode("METADATA$START_SCAN_TIME", null,
                new Literals(Types.TIMESTAMP, null, null)))));
        ColumnMetadata avg = b.buildMetadata(T, fn("AVG", col(null, "AMOUNT")));
        assertEquals("NUMERIC(38,8)", typeAndSize(avg));
        assertEquals("AVG", avg.getLabel());
    }

    @Test
    void describeModeGivesACopyOfTheTableColumn() throws Exception {
        SelectStatement s = select(list(), T);
        ResultSetMetadataBuilder b = builder(s, true);
        ColumnMetadata cached = b.buildMetadata(null, col(null, "AMOUNT"));
        s.setDescribeMode(true);
        ColumnMetadata copy = b.buildMetadata(null, col(null, "AMOUNT"));
        assertNotSame(cached, copy);
        assertEquals("DECIMAL(10)", typeAndSize(copy));
        assertEquals("AMOUNT AMOUNT DB PUBLIC", copy.getName() + " " + copy.getLabel() + " " + copy.getCatalog() + " " + copy.getSchema());
    }
}

package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DestinationDdlTest {
    /**
     * Parses the action text and writes it back, so every assertion checks a full round trip
     * through the Oracle generator.
     */
    static String oracle(String action) throws Exception {
        OracleSqlGenerator o = new OracleSqlGenerator();
        return o.formatAlterAction(o.parseAlterAction(new RawName(action)));
    }

    static ExpressionList columns(String name, String type, String size) {
        ColumnDefinition c = new ColumnDefinition();
        c.name = name;
        c.type = type;
        c.size = size;
        ExpressionList l = new ExpressionList();
        l.add(c);
        return l;
    }

    @Test
    void oracleAlterTableParsedAndWritten() throws Exception {
        // Unquoted names are upper-cased and double-quoted, while a quoted name keeps its case.
        // Type arguments lose their inner spaces, so "NUMBER(10, 2)" becomes "NUMBER(10,2)".
        assertEquals(" ADD ( \"C1\" VARCHAR2(20) NOT NULL PRIMARY KEY)", oracle("ADD (c1 VARCHAR2(20) NOT NULL PRIMARY KEY)"));
        assertEquals(" MODIFY (\"AMOUNT\" NUMBER(10,2))", oracle("MODIFY (amount NUMBER(10, 2))"));
        assertEquals(" DROP COLUMN \"Old\"", oracle("DROP COLUMN \"Old\""));
        assertEquals(" RENAME TO \"T2\"", oracle("RENAME TO t2"));
        assertEquals(" RENAME COLUMN \"A\" TO \"B\"", oracle("RENAME COLUMN a TO b"));
    }

    @Test
    void oracleTypesIdentityAndSysdate() throws Exception {
        assertEquals(" ADD ( \"X\" LONG RAW)", oracle("ADD (x LONG RAW)"));
        assertEquals(" ADD ( \"N\" NATIONAL CHARACTER VARYING(5))", oracle("ADD (n NATIONAL CHARACTER VARYING(5))"));
        // AUTOINCREMENT is written as an identity column, and explicit identity options such as
        // START WITH are carried over.
        assertEquals(" ADD ( \"ID\" NUMBER GENERATED ALWAYS AS IDENTITY)", oracle("ADD (id NUMBER AUTOINCREMENT)"));
        assertEquals(" ADD ( \"ID\" NUMBER GENERATED ALWAYS AS IDENTITY( START WITH 5))", oracle("ADD (id NUMBER GENERATED ALWAYS AS IDENTITY (START WITH 5))"));
        OracleSqlGenerator o = new OracleSqlGenerator();
        assertEquals("SYSDATE", o.formatFunction(o.parseFunction(new RawName("sysdate()"))));
        // A RENAME COLUMN without TO, an unknown action and a MODIFY with no columns all throw
        // DriverException.
        assertThrows(DriverException.class, () -> oracle("RENAME COLUMN a b"));
        assertThrows(DriverException.class, () -> oracle("TRUNCATE x"));
        assertThrows(DriverException.class, () -> o.formatAlterAction(new ModifyColumnAction(new ExpressionList())));
    }

    @Test
    void sqlAnywhereAlterAndTopClause() throws Exception {
        SqlDialect d = new SqlAnywhereDriver().getDialect();
        // SQL Anywhere brackets names. A name already in brackets is kept as is, and a "]" inside
        // a name is doubled, so "a]b" becomes "[a]]b]".
        assertEquals(" ALTER [q] varchar(30)", d.formatAlterAction(new ModifyColumnAction(columns("[q]", "varchar", "30"))));
        assertEquals(" DROP [a]]b]", d.formatAlterAction(new DropColumnAction(columns("a]b", null, null), false)));
        assertEquals(" RENAME [dba].[t2]", d.formatAlterAction(new RenameTableAction(InformationSchemaQueryBuilder.parse("dba.t2"))));
        assertEquals(" RENAME [a] TO [b]", d.formatAlterAction(new RenameColumnAction(new InformationSchemaQueryBuilder("a"), new InformationSchemaQueryBuilder("b"))));
        assertEquals(" ADD \"c\" int NOT NULL", d.formatAlterAction(new AddColumnAction(notNull(columns("c", "int", null)), false, false)));
        ValueNode ten = new ValueNode(ValueType.NUMBER, "10"), twenty = new ValueNode(ValueType.NUMBER, "20");
        // START AT is the offset plus one, so 20 becomes 21. An offset of 0 drops START AT, and a
        // null limit is written as TOP ALL. Only the START AT form keeps a trailing space.
        assertEquals("TOP 10 START AT 21 ", d.buildTopClause(ten, twenty));
        assertEquals("TOP 10", d.buildTopClause(ten, new ValueNode(ValueType.NUMBER, "0")));
        assertEquals("TOP ALL START AT 21 ", d.buildTopClause(null, twenty));
        ExpressionList two = columns("a", "int", null);
        two.addAll(columns("b", "int", null));
        // MODIFY takes exactly one column. Two columns throw FunctionException.
        assertThrows(FunctionException.class, () -> d.formatAlterAction(new ModifyColumnAction(two)));
        assertFalse(new SqlAnywhereDriver().supportsBatchUpdates());
    }

    /**
     * Clearing nullable on the first column makes the written definition end in NOT NULL.
     */
    static ExpressionList notNull(ExpressionList l) {
        ((ColumnDefinition) l.get(0)).nullable = false;
        return l;
    }

    @Test
    void isolatedClassLoaderLoadsFromItsJarFirst(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("t.jar");
        // The jar holds only a copy of TypeMapping's class file, so just that one class can come
        // from the jar.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()));
                InputStream in = TypeMapping.class.getResourceAsStream("TypeMapping.class")) {
            out.putNextEntry(new JarEntry("DradaTix/TypeMapping.class"));
            in.transferTo(out);
        }
        try (IsolatedClassLoader l = new IsolatedClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader())) {
            Class<?> c = l.loadClass("DradaTix.TypeMapping");
            // A class found in the jar is defined by the isolated loader itself, which gives a
            // Class distinct from the parent's. Later loads return the same Class, and anything
            // not in the jar, including JDK classes, comes from the parent.
            assertSame(l, c.getClassLoader());
            assertNotSame(TypeMapping.class, c);
            assertSame(l.loadClass("DradaTix.TypeMapping"), c);
            assertSame(String.class, l.loadClass("java.lang.String"));
            assertSame(TypeInfoTable.class, l.loadClass("DradaTix.TypeInfoTable"));
        }
    }

    @Test
    void typeInfoTableAndDriverDescriptors() throws Exception {
        Vector data = new Vector();
        Vector row = new Vector();
        // The values follow the order of TYPE_INFO_COLUMNS. The column size 255 becomes the
        // metadata length, and the type name is upper-cased.
        for (Object v : new Object[] { "varchar", 12, 255, "varchar({0})", "length", "String", false, false, 0, 0 })
            row.add(v);
        data.add(row);
        ResultSet2 rs = TypeInfoTable.buildTypeInfo(TypeInfoTable.TYPE_INFO_COLUMNS, data, new BindFormatter());
        assertEquals(255, rs.getMetaData()[0].getLength());
        assertEquals("VARCHAR", rs.getMetaData()[0].getDataTypeName());
        assertTrue(rs.next());
        assertEquals("varchar", rs.getValue(1, java.sql.Types.VARCHAR));
        assertEquals(255, rs.getValue(3, java.sql.Types.INTEGER));
        assertFalse(rs.next());
        // newInstance returns a descriptor that reports the same driver class name.
        DriverDescriptor alloy = new AlloyDbDriverInfo();
        assertEquals("cdata.jdbc.alloydb.AlloyDBDriver", alloy.getDriverName());
        assertEquals("cdata.jdbc.alloydb.AlloyDBDriver", alloy.newInstance().getDriverName());
    }
}

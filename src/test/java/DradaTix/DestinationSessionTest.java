package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.junit.jupiter.api.Test;

class DestinationSessionTest {
    static SessionProperties session(String... kv) {
        Hashtable<String, String> h = new Hashtable<>();
        for (int i = 0; i < kv.length; i += 2)
            h.put(kv[i], kv[i + 1]);
        return new SessionProperties(h, null);
    }

    @Test
    void sessionPropertiesAndFormatters() throws Exception {
        SessionProperties p = session("datetimestringformat", "yyyy-MM-dd HH:mm:ss.fff zzz", "booleanasbit", "true", "defaulttimestampscale", "x", "reportsgmttime", "true");
        // Lookups ignore case, and names are listed in lower case, such as "extra".
        assertEquals("yyyy-MM-dd HH:mm:ss.fff zzz", p.getProperty("DateTimeStringFormat"));
        // setProperty on a name that already exists keeps the earlier value, while a new name is
        // added.
        p.setProperty("BooleanAsBit", "false");
        p.setProperty("Extra", "1");
        assertTrue(p.getBoolean("BooleanAsBit", false));
        assertEquals(1, p.getInt("extra", 0));
        // An unparsable value such as "x" falls back to the given default, 7.
        assertEquals(7, p.getInt("DefaultTimestampScale", 7));
        assertTrue(p.getPropertyNames().contains("extra"));
        assertNotNull(p.getLogger());
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for the formatters and restored in finally so other tests
        // keep their own zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            Timestamp t = Timestamp.from(Instant.parse("2024-01-02T03:04:05.678Z"));
            // With reportsgmttime the client formatter writes UTC (03:04 Z), and booleanasbit
            // writes true as "1". Without these settings it uses the default zone, so 03:04 UTC
            // becomes 12:04+09:00 in Tokyo.
            assertEquals("2024-01-02 03:04:05.678 Z", p.getClientFormatter().format(t));
            assertEquals("1", p.getClientFormatter().format(true));
            assertEquals("2024-01-02T12:04:05.678+09:00", session().getClientFormatter().format(t));
            assertEquals("2024-01-02", session().getClientFormatter().format(java.sql.Date.valueOf("2024-01-02")));
            // The server formatter writes UTC in ISO form, and the same instance is returned each
            // time.
            assertEquals("2024-01-02T03:04:05.678Z", session().getServerFormatter().format(t));
            assertSame(p.getServerFormatter(), p.getServerFormatter());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void typeSizesAndTypeCodes() throws Exception {
        TypeSizeLimits limits = new TypeSizeLimits(null);
        // An unknown size of -1 becomes 2000.
        assertEquals(2000, limits.getColumnSize(Types.VARCHAR, -1, 0, null, true));
        assertEquals(50, limits.getColumnSize(Types.VARCHAR, 50, 0, null, true));
        assertEquals(2000, limits.getColumnSize(Types.BINARY, -1, 0, null, true));
        assertEquals(40, limits.getColumnSize(Types.DECIMAL, 10, 2, null, true));
        assertEquals(38, limits.getDefaultPrecision(Types.NUMERIC));
        assertEquals(6, limits.getDefaultScale(Types.DECIMAL));
        SessionProperties p = session("maxstringlength", "100", "maxbinarylength", "16", "numericprecision", "18");
        TypeSizeLimits set = new TypeSizeLimits(p);
        // The 100 cap applies only when the last argument is true. Otherwise the requested 500 is
        // kept.
        assertEquals(100, set.getColumnSize(Types.VARCHAR, 500, 0, null, true));
        assertEquals(500, set.getColumnSize(Types.VARCHAR, 500, 0, null, false));
        assertEquals(16, set.getColumnSize(Types.BINARY, -1, 0, null, true));
        assertEquals(18, set.getColumnSize(Types.NUMERIC, 10, 2, null, true));

        FieldMetadata field = new FieldMetadata(new Field("c", FieldType.nullable(new ArrowType.Int(32, true)), null));
        TypeMapperImpl mapper = new TypeMapperImpl(field);
        assertEquals(22, mapper.mapTypeCode(2));
        assertEquals(25, mapper.mapTypeCode(4));
        // A type code the mapper does not handle throws DriverException.
        assertThrows(DriverException.class, () -> mapper.mapTypeCode(9));
        assertInstanceOf(DefaultRowReader.class, mapper.createRowReader());
    }
}

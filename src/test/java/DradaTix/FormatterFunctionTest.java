package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatterFunctionTest {

    private static String run(SqlFunction f, String value, String... params) throws FunctionException {
        return f.evaluate(value, params);
    }

    @Test
    void everyFunctionWorksThroughSqlFunction(@TempDir Path dir) throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", run(new Md5Function(), "abc"));
        assertEquals("abc", run(new LowerFunction(), "ABC"));
        assertEquals("3", run(new LengthFunction(), "abc"));
        assertEquals("2.0", run(new Log10Function(), "100"));
        assertEquals(String.valueOf(Math.PI), run(new RadiansFunction(), "180"));
        assertEquals("1", run(new ModFunction(), "7", "3"));
        assertEquals("25.00%", run(new PercentFunction(), "0.25"));
        assertEquals("a-b", new ConcatFunction().evaluate(new String[] {"a", "b"}, new String[] {"-"}));
        assertEquals("a b", new ArrayImplodeFunction().evaluate(new String[] {"a", "b"}, null));
        assertEquals("a", run(new SplitPartFunction(), "a,b,c", ",", "1"));
        assertEquals("abXcd", run(new StringInsertFunction(), "abcd", "2", "X"));
        assertEquals("&lt;a&amp;b&gt;", run(new EscapeFunction(), "<a&b>"));
        assertEquals("&quot;", run(new EscapingFunction(), "\""));
        assertEquals("a\\'b'c", run(new EscapeCharsFunction(), "a'b''c", "'", "\\"));
        assertEquals("yes", run(new IfFunction(), "5.0", "5", "yes", "no"));
        assertEquals("lt", run(new IifFunction(), "3", "5", "lt", "ge"));
        assertEquals("Y", run(new ConditionalStringFunction(), "true", "Y", "N"));
        assertEquals("true", run(new LowerCaseCheckFunction(), "abc"));
        File sub = dir.resolve("a/b").toFile();
        assertEquals("in", run(new PathPrefixFunction(), sub.getPath(), dir.resolve("a").toString(), "in", "out"));
        assertEquals(sub.getParent(), run(new ParentDirFunction(), sub.getPath()));
        assertEquals("z.txt", run(new FileNameExtractor(), "/x/y/z.txt"));
        assertEquals("~/a/c/", run(new RelativePathResolver(), "~/a/b/", "../c/"));
        File f = Files.writeString(dir.resolve("f.txt"), "x").toFile();
        assertEquals(new SnowflakeDateTime(new Date(f.lastModified())).format("s"), run(new FileLastModifiedFunction(), f.getPath()));
        assertTrue(run(new RandomStringFunction(), "", "8").matches("[A-Za-z0-9]{8}"));
        assertEquals(System.getProperty("java.version"), run(new SystemInfoFunction(), "", "version"));
        assertEquals("abc", run(new WhitespaceRemover(), " a b\tc "));
        assertEquals("ABC", run(new SqlFunctionEvaluator(), "UPPER", "abc"));
        assertEquals("\"a\\\"b\"", run(new StringFunction(), "a\"b"));
        assertEquals("2.5", new MedianFunction().evaluate(new String[] {"3", "1", "2", "10"}, null));

        assertThrows(FunctionException.class, () -> run(new ModFunction(), "7"));
        assertThrows(FunctionException.class, () -> run(new LowerFunction(), "A", "x"));
        assertThrows(FunctionException.class, () -> run(new SplitPartFunction(), "a", ","));
        assertThrows(FunctionException.class, () -> run(new StringInsertFunction(), "a", "1"));
    }

    @Test
    void stringCompareSortsNullsLast() throws Exception {
        StringCompareFunction f = new StringCompareFunction();
        assertEquals(-1, f.evaluate(null, new Object[] {"a", "b"}));
        assertEquals(1, f.evaluate(null, new Object[] {"b", "A"}));
        assertEquals(0, f.evaluate(null, new Object[] {"a", "A", "true"}));
        assertEquals(1, f.evaluate(null, new Object[] {null, "a"}));
        assertEquals(-1, f.evaluate(null, new Object[] {"a", null}));
    }

    @Test
    void splitPartCountsFromEitherEnd() throws FunctionException {
        SplitPartFunction f = new SplitPartFunction();
        assertEquals("b", run(f, "a,b,c", ",", "2"));
        assertEquals("c", run(f, "a,b,c", ",", "-1"));
        assertEquals("a", run(f, "a,b,c", ",", "-3"));
        assertEquals("", run(f, "a,b,c", ",", "4"));
        assertEquals("", run(f, "a,b,c", ",", "-4"));
    }

    @Test
    void pathFunctionsKeepToTheirBounds(@TempDir Path dir) throws FunctionException {
        RelativePathResolver r = new RelativePathResolver();
        assertEquals("/abs", run(r, "~/a", "/abs"));
        assertEquals("~/x", run(r, "~/a/b", "../../x"));
        assertThrows(FunctionException.class, () -> run(r, "~/a", "../../x"));
        assertEquals("false", run(new PathPrefixFunction(), dir.resolve("b").toString(), dir.resolve("c").toString()));
        assertEquals("false", run(new PathPrefixFunction(), dir.resolve("ab").toString(), dir.resolve("a").toString()));
    }

    @Test
    void medianTakesEvenOddAndEmptyInput() throws FunctionException {
        MedianFunction m = new MedianFunction();
        assertEquals("2", m.evaluate(new String[] {"3", "1", "2"}, null));
        assertEquals("7", run(m, "7"));
        assertEquals("", m.evaluate(new String[0], null));
        assertEquals("", m.evaluate((String[]) null, null));
    }

    @Test
    void numericFunctionsRejectBadNumbers() {
        assertThrows(FunctionException.class, () -> run(new Log10Function(), "x"));
        assertThrows(FunctionException.class, () -> run(new RadiansFunction(), "1..2"));
        assertThrows(FunctionException.class, () -> run(new ExtendedFunction(), "x"));
    }
}

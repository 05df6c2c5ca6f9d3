package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlRecorderJobsTest {

    /**
     * This reads a private field by reflection. String.valueOf turns a null field into "null".
     */
    static String field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return String.valueOf(f.get(o));
    }

    @Test
    void rosettaNetPreamble() throws Exception {
        PreambleParser p = new PreambleParser("k");
        p.load("<Preamble><DateTimeStamp>20200101T101010.000Z</DateTimeStamp><GlobalAdministeringAuthorityCode>RosettaNet</GlobalAdministeringAuthorityCode>"
            + "<GlobalUsageCode>Production</GlobalUsageCode><VersionIdentifier>1.1</VersionIdentifier></Preamble>");
        // All four elements directly under Preamble is format 0. The usage code Production is kept
        // as "1".
        assertEquals(0, p.getFormat());
        assertEquals("1.1", field(p, "version"));
        assertEquals("20200101T101010.000Z", field(p, "timestamp"));
        assertEquals("RosettaNet", field(p, "authorityCode"));
        assertEquals("1", field(p, "usageCode"));

        // The nested standardName/standardVersion layout is format 1, and the version is read from
        // inside standardVersion.
        p.load("<Preamble><standardName><GlobalAdministeringAuthorityCode>RN</GlobalAdministeringAuthorityCode></standardName>"
            + "<standardVersion><VersionIdentifier>V02.00</VersionIdentifier></standardVersion></Preamble>");
        assertEquals(1, p.getFormat());
        assertEquals("V02.00", field(p, "version"));

        // A preamble with only a version, or with empty elements and an unknown usage code, fails
        // with error code 3008.
        DriverException e = assertThrows(DriverException.class, () -> p.load("<Preamble><VersionIdentifier>1.1</VersionIdentifier></Preamble>"));
        assertEquals(3008, e.getErrorCode());
        e = assertThrows(DriverException.class, () -> p.load("<Preamble><DateTimeStamp/><GlobalAdministeringAuthorityCode/>"
            + "<GlobalUsageCode>Other</GlobalUsageCode><VersionIdentifier/></Preamble>"));
        assertEquals(3008, e.getErrorCode());
    }

    @Test
    void preambleWithADoctypeIsRefused() {
        // A DOCTYPE is refused with 3008, even though its entity would supply a valid version.
        DriverException e = assertThrows(DriverException.class, () -> new PreambleParser("k").load("<!DOCTYPE Preamble [<!ENTITY v \"1.1\">]>"
            + "<Preamble><DateTimeStamp>20200101T101010.000Z</DateTimeStamp><GlobalAdministeringAuthorityCode>RosettaNet</GlobalAdministeringAuthorityCode>"
            + "<GlobalUsageCode>Production</GlobalUsageCode><VersionIdentifier>&v;</VersionIdentifier></Preamble>"));
        assertEquals(3008, e.getErrorCode());
    }

    @Test
    void rssItem() {
        RssItem item = new RssItem("A & B", "desc", "http://x/1");
        // Every line ends in CRLF, and the & in the title is escaped.
        String xml = "<item>\r\n<title>A &amp; B</title>\r\n<description>desc</description>\r\n<link>http://x/1</link>\r\n</item>\r\n";
        assertEquals(xml, item.render());
        item.setFooter("<!-- end -->");
        item.setTitle("T");
        RssItem copy = (RssItem) item.clone();
        assertEquals(3, copy.size());
        assertEquals(item.render(), copy.render());
        // The footer goes just before the closing </item>, and the clone keeps both the new title
        // and the footer.
        assertTrue(copy.render().contains("<title>T</title>\r\n") && copy.render().endsWith("<!-- end -->\r\n</item>\r\n"));
    }

    @Test
    void responseWriterAndFormatter() throws Exception {
        ReportServerBean rsb = new ReportServerBean();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rsb.output = out;
        ResponseWriter w = new ResponseWriter(new ResponseHandler() {
            public String render(ItemReport r) { return "<row>" + r.item.get("name") + "</row>"; }
            // Only the root item gets a closing tag, so finish writes </rows> once, after the rows
            // already written.
            public String renderEnd(ItemReport r, String t) { return r.item == rsb.getRootItem() ? "</rows>" : ""; }
        });
        XmlItem item = new XmlItem();
        item.put("name", "a");
        // write sends the rendered item to the stream at once.
        w.write(rsb, item);
        assertEquals("<row>a</row>", out.toString());
        w.finish(rsb);
        assertEquals("<row>a</row></rows>", out.toString());

        ResultFormatter f = new ResultFormatter();
        f.formatters.add(new ItemFormatter() {
            public String formatItem(ReportServerBean b, XmlItem i, boolean inner, String prefix, int type) { return prefix + i.get("name") + (inner ? "" : "!") + type; }
            public String formatReference(ReportServerBean b, String id, String prefix) { return id + prefix; }
            public String formatText(ReportServerBean b, String text) { return text; }
        });
        f.formatters.add(new ItemFormatter() {
            // This formatter returns null for items and references, so those results come from the
            // first one. Its formatText still upper-cases every result.
            public String formatItem(ReportServerBean b, XmlItem i, boolean inner, String prefix, int type) { return null; }
            public String formatReference(ReportServerBean b, String id, String prefix) { return null; }
            public String formatText(ReportServerBean b, String text) { return text.toUpperCase(); }
        });
        rsb.current.put("name", "cur");
        f.prefixItem = b -> "p:";
        // The current item is inner with type 2: the first formatter gives p:cur2, which the
        // second upper-cases.
        assertEquals("P:CUR2", f.format(rsb, null));
        XmlItem feeds = new XmlItem();
        feeds.put("name", "feed");
        rsb.items.put("_feeds", feeds);
        f.prefixItem = b -> "@x:";
        // When an _feeds item is stored and the prefix starts with @, the feeds item is used with
        // type 4 and the @ is dropped.
        assertEquals("X:FEED4", f.format(rsb, null));
        f.itemRef = b -> "other";
        // An itemRef naming no stored item throws ScriptNodeException.
        assertThrows(ScriptNodeException.class, () -> f.format(rsb, null));
        rsb.items.put("other", item);
        // A referenced item is not inner, hence the "!", and it keeps the @ in its prefix.
        assertEquals("@X:A!2", f.format(rsb, null));
        f.mode = 1;
        // Mode 1 formats a reference instead: the id, then the prefix.
        assertEquals("OTHER@X:", f.format(rsb, null));
    }

    @Test
    void recorderEventsReachTheListener() {
        List<String> events = new ArrayList<>();
        XmlEventWriter w = new XmlEventWriter(new RecordHandler() {
            public void onValue(int i, String v) { events.add("value " + i + " " + v); }
            public void onElement(int i, String n, String id) { events.add("element " + i + " " + n + " " + id); }
            // Setting skip[0] for the segment "skip" suppresses its element event.
            public void onSegment(String s, boolean[] skip) { events.add("segment " + s); skip[0] = s.equals("skip"); }
            public void onData(byte[] d, String p, String v, String n, boolean[] skip) { }
            public void onMessage(String m) { }
        });
        w.writeText("hello");
        w.addRecord(2, "Qty", "5", "int");
        w.addRecord(3, "skip", "x", "");
        w.writeText("again");
        // Each text write is a Text segment whose value index counts text writes only: 0, then 1.
        assertEquals(List.of("segment Text", "value 0 hello", "segment Qty", "element 2 Qty 5", "segment skip", "segment Text", "value 1 again"), events);

        assertEquals("60", w.evaluate("EmbeddedMessageId"));
        // A name=value argument stores the value and returns "". A later lookup ignores case, and
        // an unknown name throws DriverRuntimeException.
        assertEquals("", w.evaluate("Response=ok"));
        assertEquals("ok", w.evaluate("response"));
        assertTrue(w.evaluate("TransferredHeaders").contains("Section: \r\n"));
        assertThrows(DriverRuntimeException.class, () -> w.evaluate("Nothing"));
    }

    @Test
    void fileAttachmentMovesOnce(@TempDir Path dir) throws Exception {
        FileAttachment a = new FileAttachment("hello".getBytes(), "a.txt", "7bit", "text/plain", "A");
        a.setTargetDirectory(dir.toString());
        // The first getPath writes the file into the target directory under its own name. Later
        // calls, and getFileName, return that same absolute path.
        String path = a.getPath();
        assertEquals(dir.resolve("a.txt").toAbsolutePath().toString(), path);
        assertEquals("hello", Files.readString(Path.of(path)));
        assertEquals(path, a.getPath());
        assertEquals(path, a.getFileName());
    }

    @Test
    void sharePointOptions() {
        SharePointOptions o = new SharePointOptions(null, null, null);
        // The unset index reads "-1". Setting a value returns "" and ignores the name's case.
        // Subsite flags read back capitalized, and any other option throws DriverException.
        assertEquals("-1", o.getOption(new OptionRequest("SharePointResourceIndex", null)));
        assertEquals("", o.getOption(new OptionRequest("sharepointresourceindex", "3")));
        assertEquals("3", o.getOption(new OptionRequest("SharePointResourceIndex", null)));
        assertEquals("False", o.getOption(new OptionRequest("IncludeSharePointSubsites", null)));
        o.getOption(new OptionRequest("IncludeSharePointSubsites", "true"));
        assertEquals("True", o.getOption(new OptionRequest("IncludeSharePointSubsites", null)));
        assertThrows(DriverException.class, () -> o.getOption(new OptionRequest("Other", null)));
    }
}

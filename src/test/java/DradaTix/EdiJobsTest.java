package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

class EdiJobsTest {

    /**
     * Indices 0 to 2 open the interchange, group and transaction set, and 3 to 5 close them in
     * reverse order.
     */
    static final String[] KW = {"Interchange", "FunctionalGroup", "TransactionSet", "/TransactionSet", "/FunctionalGroup", "/Interchange"};

    /** Reads each segment with the writer's delegate for the format and writes it as a caller would: envelopes under the writer's keywords. */
    static JsonNode toJson(int format, String doc, String term, DefinitionLoader defs) throws Exception {
        EdiXmlWriter w = new EdiXmlWriter();
        w.createDelegate(format);
        EdiFormat f = w.getDelegate();
        StructuredWriter sw = new StructuredWriter();
        StringBuilder out = new StringBuilder();
        // Pattern.quote makes the terminator match literally. split drops trailing empty pieces,
        // so the final terminator adds no segment.
        for (String t : doc.split(java.util.regex.Pattern.quote(term))) {
            Segment s = f.readSegment(defs, t);
            String id = s.getName();
            // UNA produces no JSON of its own.
            if (id.equals("UNA")) continue;
            // A start segment's elements are moved under the envelope keyword, so the writer opens
            // an object and shows those elements as its meta.
            int k = f.isInterchangeStart(id) ? 0 : f.isGroupStart(id) ? 1 : f.isTransactionSetStart(id) ? 2 : -1;
            if (k >= 0) {
                Segment e = new Segment(KW[k], 2);
                for (int i = 0; i < s.getItemCount(); i++) e.addElement(s.getElement(i));
                s = e;
            }
            // The writer copies the delimiters read by the format before it writes the interchange
            // meta.
            if (k == 0) w.getDelimiters().copyFrom(f.getDelimiters());
            w.writeElement(s, true, false, out, sw);
            // The end segment is written first and then its closing keyword. Ends are tested
            // innermost first.
            int end = f.isTransactionSetEnd(id) ? 3 : f.isGroupEnd(id) ? 4 : f.isInterchangeEnd(id) ? 5 : -1;
            if (end >= 0) w.writeElement(new Segment(KW[end], 2), true, false, out, sw);
        }
        return new ObjectMapper().readTree(out.toString());
    }

    @Test
    void x12ToJson() throws Exception {
        String doc = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *200101*1253*^*00501*000000001*0*T*:~"
            + "GS*PO*SENDER*RECEIVER*20200101*1253*1*X*005010~ST*850*0001~BEG*00*SA*PO123**20200101~REF*DP*a:b~SE*4*0001~GE*1*1~IEA*1*000000001~";
        ParseContext defs = new ParseContext();
        SegmentDefinition beg = new SegmentDefinition();
        beg.setId("BEG");
        beg.setName("Beginning Segment for Purchase Order");
        beg.addField("BEG01", 4, 2, 2, true, "Transaction Set Purpose Code");
        // The code "00" carries the description that comes out as codedesc.
        beg.get(0).addProperty("00", "Original");
        beg.read(defs);
        JsonNode root = toJson(0, doc, "~", defs);
        assertEquals("Interchange", root.at("/meta/type").asText());
        assertEquals("*:. ^", root.at("/meta/delimiters").asText());
        assertEquals("^", root.at("/meta/ISA11/value").asText());
        JsonNode set = root.at("/functionalgroups/0/transactionsets/0");
        assertEquals("850", set.at("/meta/ST01/value").asText());
        assertEquals("BEG", set.at("/segments/0/name").asText());
        assertEquals("Beginning Segment for Purchase Order", set.at("/segments/0/desc").asText());
        assertEquals("Transaction Set Purpose Code", set.at("/segments/0/BEG01/desc").asText());
        assertEquals("Original", set.at("/segments/0/BEG01/codedesc").asText());
        assertEquals("PO123", set.at("/segments/0/BEG03/value").asText());
        // "a:b" is split at ":", so the second component of REF02 is "b".
        assertEquals("b", set.at("/segments/1/REF02/REF0202/value").asText());
        assertEquals("4", set.at("/SE/SE01/value").asText());
        assertEquals("1", root.at("/functionalgroups/0/GE/GE01/value").asText());
        assertEquals("000000001", root.at("/IEA/IEA02/value").asText());
    }

    @Test
    void edifactToJson() throws Exception {
        // "PO?+1" uses the release character, so it reads back as "PO+1".
        String doc = "UNA:+,? 'UNB+UNOC:3+SENDER+RECEIVER+200101:1253+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO?+1+9'DTM+137:20200101:102'UNT+4+1'UNZ+1+1'";
        JsonNode root = toJson(1, doc, "'", null);
        assertEquals("+:,' ", root.at("/meta/delimiters").asText());
        assertEquals("3", root.at("/meta/UNB01/UNB0102/value").asText());
        JsonNode set = root.at("/transactionsets/0");
        assertEquals("ORDERS", set.at("/meta/UNH02/UNH0201/value").asText());
        assertEquals("PO+1", set.at("/segments/0/BGM02/value").asText());
        assertEquals("102", set.at("/segments/1/DTM01/DTM0103/value").asText());
        assertEquals("4", set.at("/UNT/UNT01/value").asText());
        assertEquals("1", root.at("/UNZ/UNZ01/value").asText());
    }

    @Test
    void xmlToSegment() {
        EdiXmlWriter w = new EdiXmlWriter();
        // "&amp;" is read as "&" and written back escaped. A successful pop leaves the writer
        // closed.
        String xml = "<BEG><BEG01>00</BEG01><C040><C04001>a</C04001><C04002>b&amp;c</C04002></C040></BEG>";
        String[] err = new String[1];
        Segment s = w.popResult(xml, err);
        assertNull(err[0]);
        assertEquals("BEG", s.getName());
        assertEquals("00", s.getValue(0));
        assertEquals("b&c", s.getElement(1).getComponent(1).getValue());
        assertEquals(xml, new XmlFormat().formatSegment(s));
        assertTrue(w.isClosed());

        // The _type child adds no element, the _value wrapper holds the value with its spaces
        // kept, and the writer remembers that tag name.
        Segment p = w.popResult("<N1>\n <_type>Segment</_type>\n <N101><_value> BY </_value></N101>\n</N1>", err);
        assertEquals(" BY ", p.getValue(0));
        assertEquals(1, p.getItemCount());
        assertEquals("_value", w.valueTag);
        // Malformed XML returns null and puts a message in err[0].
        assertNull(w.popResult("<N1>", err));
        assertNotNull(err[0]);
    }

    @Test
    void xmlWithADoctypeIsRefused() {
        String[] err = new String[1];
        // A document with a DOCTYPE is refused outright, so the entity is never expanded.
        assertNull(new EdiXmlWriter().popResult("<!DOCTYPE N1 [<!ENTITY v \"BY\">]><N1><N101>&v;</N101></N1>", err));
        assertNotNull(err[0]);
    }

    @Test
    void writerRulesAndSlips() {
        // delimiters set before a format
        EdiXmlWriter w = new EdiXmlWriter();
        // Delimiters set before any format is chosen still show in the interchange meta.
        w.getDelimiters().setFieldSeparator('*');
        StructuredWriter sw = new StructuredWriter();
        StringBuilder out = new StringBuilder();
        w.writeElement(new Segment("Interchange", 2), true, false, out, sw);
        assertTrue(out.toString().contains("\"delimiters\":\"*"), out.toString());

        // a parse keeps the caller's settings
        w.setIncludeDescriptions(false);
        w.popResult("<X><X01>1</X01></X>", null);
        SegmentDefinition def = new SegmentDefinition();
        def.setName("Described");
        Segment s = new Segment("X", 2);
        s.setElementValue(0, "1");
        s.setDefinition(def);
        out.setLength(0);
        StructuredWriter inside = new StructuredWriter();
        inside.startObject();
        w.writeElement(s, true, false, out, inside);
        assertFalse(out.toString().contains("Described"), out.toString());

        // repeated elements become a list; a nillable empty element is null; strict code lists
        def.addField("X01", 4, 1, 3, false, "");
        def.get(0).addValue("1");
        def.get(0).addValue("2");
        def.addField("X02", 4, 1, 3, false, "");
        // "1^2" is read as repeats and written as a list. The empty defined X02 becomes null,
        // while X03, set to an empty string, keeps "".
        Segment r = new X12Format(false).readSegment(id -> def, "X*1^2**~");
        r.setElementValue(2, "");
        out.setLength(0);
        w.writeElement(r, false, false, out, new StructuredWriter());
        assertEquals("{\"type\":\"Segment\",\"name\":\"X\",\"X01\":[{\"value\":\"1\"},{\"value\":\"2\"}],\"X02\":{\"value\":null},\"X03\":{\"value\":\"\"}}",
            out.toString());
        // "9" is not in X01's code list, so it throws unless lenient is set, and then it is
        // written as is.
        Segment bad = new X12Format(false).readSegment(id -> def, "X*9~");
        assertThrows(DriverException.class, () -> w.writeElement(bad, true, false, new StringBuilder(), new StructuredWriter()));
        w.setLenient(true);
        out.setLength(0);
        w.writeElement(bad, true, false, out, new StructuredWriter());
        assertTrue(out.toString().contains("\"9\""));
    }

    @Test
    void formatsReadAndWriteTheirDelimiters() {
        EdiXmlWriter w = new EdiXmlWriter();
        w.createDelegate(1);
        // "?" releases "+" and ":", and "*" separates repeats, so element 1 has two occurrences.
        // Writing it back restores the same escapes.
        Segment bgm = w.getDelegate().readSegment(null, "BGM+220+PO?+1:x?:y*Z+9'");
        assertEquals("PO+1", bgm.getElement(1).getComponent(0).getValue());
        assertEquals("x:y", bgm.getElement(1).getComponent(1).getValue());
        assertEquals(2, bgm.getElement(1).getOccurrenceCount());
        assertEquals("BGM+220+PO?+1:x?:y*Z+9'", w.formatSegment(bgm));

        // In format 5, "=" follows the tag and MHD opens a transaction set.
        w.createDelegate(5);
        Segment mhd = w.getDelegate().readSegment(null, "MHD=1+ORDHDR:9'");
        assertTrue(w.getDelegate().isTransactionSetStart(mhd.getName()));
        assertEquals("9", mhd.getElement(1).getComponent(1).getValue());
        assertEquals("MHD=1+ORDHDR:9'", w.formatSegment(mhd));

        w.createDelegate(3);
        // A quoted field keeps its comma, and a doubled quote reads as one. The row is read with
        // CRLF and written with LF.
        Segment row = w.getDelegate().readSegment(null, "N1,\"Smith, \"\"J\"\"\",2\r\n");
        assertEquals("Smith, \"J\"", row.getValue(0));
        assertEquals("N1,\"Smith, \"\"J\"\"\",2\n", w.formatSegment(row));

        // In strict mode a value holding the field separator fails with 1099. Without strict mode
        // it is written raw and ends with "~\r\n".
        w.setStrict(true);
        w.createDelegate(0);
        Segment n1 = w.getDelegate().readSegment(null, "N1*BY*ACME");
        n1.getElement(1).setValue("A*B");
        DriverException ex = assertThrows(DriverException.class, () -> w.formatSegment(n1));
        assertEquals(1099, ex.getErrorCode());
        w.setStrict(false);
        assertEquals("N1*BY*A*B~\r\n", w.formatSegment(n1));

        w.createDelegate(4);
        ParseContext defs = new ParseContext();
        SegmentDefinition d = new SegmentDefinition();
        d.setId("REC");
        d.addField("Tag", 4, 3, 3, true, "");
        d.addField("Qty", 4, 2, 2, true, "");
        d.addField("Item", 4, 1, 6, true, "");
        d.read(defs);
        // The field widths are 3, 2 and up to 6, so "BOLT" is padded to "BOLT  ".
        Segment rec = w.getDelegate().readSegment(defs, "REC12BOLT\n");
        assertEquals("BOLT  ", rec.getValue(2));
        assertEquals("Qty", rec.getElement(1).getName());
        assertEquals("REC12BOLT  \n", w.formatSegment(rec));
    }

    @Test
    void edifactEscaping() {
        EdifactDelimiters d = new EdifactDelimiters();
        d.setFieldSeparator('+');
        d.setComponentSeparator(':');
        d.setSegmentTerminator('\'');
        d.setReleaseCharacter('?');
        d.setDecimalMark('.');
        StringBuilder sb = new StringBuilder();
        // Every delimiter and the release character itself get a "?" prefix, but the decimal mark
        // does not.
        d.escapeInto("a+b:c'd?1.5", sb);
        assertEquals("a?+b?:c?'d??1.5", sb.toString());
        // A release character of 0 leaves no way to escape, so text that needs escaping fails with
        // 1099.
        d.setReleaseCharacter((char) 0);
        DriverException e = assertThrows(DriverException.class, () -> d.escapeInto("a+b", new StringBuilder()));
        assertEquals(1099, e.getErrorCode());
    }

    @Test
    void fixedWidthSegments() {
        X12SegmentHandler h = new X12SegmentHandler();
        SegmentDefinition def = new SegmentDefinition();
        def.addField("A", 4, 3, 3, true, "");
        def.addField("B", 4, 2, 2, true, "");
        def.addField("C", 4, 5, 5, true, "");
        Segment s = new Segment("ABC", 1);
        s.setElementValue(0, "ABC12HI");
        s.setDefinition(def);
        // The single value is cut by the definition's widths 3 + 2 + 5, and the short last part is
        // padded: "HI" becomes "HI   ".
        h.processSegment(s);
        assertEquals("ABC", s.getValue(0));
        assertEquals("12", s.getValue(1));
        assertEquals("HI   ", s.getValue(2));

        Segment ixe = new Segment("IXE", 1);
        ixe.setElementValue(0, "IXE0000100001");
        ixe.setDefinition(h.getSegmentStore("TXS"));
        h.processSegment(ixe);
        // With the TXS store as its definition, the IXE segment stays a single item.
        assertEquals(1, ixe.getItemCount());

        Segment head = new Segment("IXS", 1);
        head.setElementValue(0, "\r\nIXS01" + "x".repeat(23) + "ORDERtail");
        ParseContext ctx = new ParseContext();
        // The leading CRLF is skipped. After "IXS", the header takes "01" and then, past 23
        // characters, the next 5, "ORDER". The file name becomes element 0 and the TXS store is
        // registered in the context.
        h.readHeader(ctx, "f.edi", head);
        assertEquals("f.edi", head.getValue(0));
        assertEquals("01", head.getValue(1));
        assertEquals("ORDER", head.getValue(2));
        assertSame(h.getSegmentStore("TXS"), ctx.load("TXS"));

        ValueFilter v = h.getSegmentStore("TXE").get(0);
        // A filter with no values accepts the empty string. Once "5" is added, only "5" matches.
        assertTrue(v.matches(""));
        v.addValue("5");
        assertTrue(v.matches("5"));
        assertFalse(v.matches("6"));
        assertEquals(10, v.getMaxLength());

        ValueFilter one = new ValueFilter(), two = new ValueFilter();
        one.addValue("1");
        two.addValue("2");
        // Filters with different values or different code descriptions are not equivalent.
        assertFalse(one.isEquivalentTo(two));
        ValueFilter coded = new ValueFilter(), recoded = new ValueFilter();
        coded.addProperty("00", "Original");
        recoded.addProperty("00", "Other");
        assertFalse(coded.isEquivalentTo(recoded));
    }
}

package DradaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the EDI formats: delimiters, the six envelope keywords (interchange, group and
 * transaction set start, then their ends) and the tokeniser the delimited formats share.
 */
abstract class EdiFormat {
  /**
   * Index order is fixed: 0 interchange start, 1 group start, 2 set start, 3 set end, 4 group end,
   * 5 interchange end. An empty keyword 0 makes the format unstructured.
   */
  protected String[] keywords = {"", "", "", "", "", ""};
  /** Separates the tag from the first element; 0 means the element delimiter. */
  protected char tagDelimiter;
  /** Quote character of formats that quote instead of releasing (CSV). */
  protected char quote;
  private EdifactDelimiters delimiters;
  private boolean strict;
  private String charset = "UTF-8";

  EdiFormat() {
    // This runs from the base constructor, before subclass field initialisers, so
    // configureDelimiters must not rely on subclass instance fields.
    clear();
  }

  public abstract int getFormatType();

  public abstract void configureDelimiters(EdifactDelimiters delims);

  public void clear() {
    delimiters = new EdifactDelimiters();
    configureDelimiters(delimiters);
  }

  public void reset() {
    // Only strict mode is reset; delimiters and charset stay.
    strict = false;
  }

  public boolean isStrict() { return strict; }
  public void setStrict(boolean value) { strict = value; }
  public String getCharset() { return charset; }
  protected void setCharset(String charsetName) { charset = charsetName; }
  public EdifactDelimiters getDelimiters() { return delimiters; }
  public EdiFormat getDelegate() { return null; }
  public String getNamespace() { return ""; }
  public boolean isStructured() { return !keywords[0].isEmpty(); }
  public SegmentDefinition getSegmentDefinition(String id) { return null; }

  public boolean isInterchangeStart(String id) { return keywords[0].equals(id); }
  public boolean isGroupStart(String id) { return keywords[1].equals(id); }
  public boolean isTransactionSetStart(String id) { return keywords[2].equals(id); }
  public boolean isTransactionSetEnd(String id) { return keywords[3].equals(id); }
  public boolean isGroupEnd(String id) { return keywords[4].equals(id); }
  public boolean isInterchangeEnd(String id) { return keywords[5].equals(id); }

  public int getSegmentContext() { return 1; }
  public int getStructureContext() { return 2; }
  public int getLoopContext() { return 3; }
  public int getElementContext() { return 4; }
  public int getRepeatContext() { return 5; }
  public int getLoopSegmentContext() { return 6; }

  public void initSegment(Segment v) { }
  public void initStructure(Segment v) { }
  public void initLoop(LoopDefinition v, String loopCode, Segment c) { }
  public void initComposite(Segment c) { }
  public void initElement(Segment message, Segment v, int occurrence) { }
  public void initRepeatedElement(Segment message, Segment v, int occurrence) { }
  public void initLoopSegment(LoopDefinition v, Segment c, Segment s, int occurrence) { }

  /** Reads one segment (with or without its terminator) and names its elements after its definition. */
  public Segment readSegment(DefinitionLoader loader, String text) throws DriverException {
    // Line breaks around the segment are dropped first so they are not taken as part of the tag or
    // the last element.
    Segment s = parse(text.replaceAll("^[\\r\\n]+|[\\r\\n]+$", ""));
    s.setDefinition(loader != null ? loader.load(s.getName()) : getSegmentDefinition(s.getName()));
    completeSegment(s);
    return s;
  }

  /** Gives each element its field of the definition and a name: the field's, else tag + position. */
  public void completeSegment(Segment s) {
    SegmentDefinition d = s.getDefinition();
    for (int j = 0; j < s.getItemCount(); j++) {
      // Elements beyond the definition get no spec and take the tag-plus-position name.
      ValueFilter f = d != null && j < d.size() ? d.get(j) : null;
      SegmentItem it = s.getElement(j);
      if (f != null) it.setSpec(f);
      // Positions are 1-based: element index 2 of NM1 is named NM103.
      it.name(f != null && f.name.length() > 0 ? f.name : s.getName() + twoDigits(j + 1));
    }
  }

  static String twoDigits(int n) {
    // Pads only below 10; 100 stays "100".
    return (n < 10 ? "0" : "") + n;
  }

  protected Segment parse(String s) {
    EdifactDelimiters d = delimiters;
    int n = s.length();
    // A trailing terminator is removed unless the release character stands before it.
    if (n > 0 && d.getSegmentTerminator() != 0 && d.isSegmentTerminator(s.charAt(n - 1)) && (n < 2 || !d.isReleaseCharacter(s.charAt(n - 2))))
      n--;
    int i = 0;
    // The tag is the leading run of letters and digits.
    while (i < n && Character.isLetterOrDigit(s.charAt(i)))
      i++;
    Segment seg = new Segment(s.substring(0, i), 2);
    // 0 turns off the third split level when the sub-component separator equals the field
    // separator.
    char sub = d.getSubComponentSeparator() == d.getFieldSeparator() ? 0 : d.getSubComponentSeparator();
    // i + 1 skips the single character after the tag, whatever it is.
    if (i < n)
      for (String e : split(s.substring(i + 1, n), d.getFieldSeparator())) {
        SegmentItem item = null;
        for (String o : split(e, d.getRepetitionSeparator())) {
          SegmentItem occ = node(o, d.getComponentSeparator(), sub);
          // The first occurrence becomes the item; later repetitions go into its occurrences.
          if (item == null) item = occ; else item.occurrences.add(occ);
        }
        seg.addElement(item);
      }
    return seg;
  }

  private SegmentItem node(String s, char sep, char next) {
    SegmentItem n = new SegmentItem();
    List<String> parts = split(s, sep);
    // A part without the separator is a plain value; otherwise each part becomes a component split
    // at the next level.
    if (parts.size() == 1)
      n.setValue(unescape(s));
    else
      for (String p : parts)
        n.components.add(node(p, next, (char) 0));
    return n;
  }

  private List<String> split(String s, char sep) {
    List<String> r = new ArrayList<>();
    char rel = delimiters.getReleaseCharacter();
    boolean quoted = false;
    int b = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // The release character skips the next character so it cannot split; the release stays in
      // the part until unescape. Separators inside quotes do not split.
      if (rel != 0 && c == rel) i++;
      else if (quote != 0 && c == quote) quoted = !quoted;
      else if (c == sep && sep != 0 && !quoted) { r.add(s.substring(b, i)); b = i + 1; }
    }
    // The tail is always added: "" gives one empty part, and "a" followed by the separator gives
    // "a" and "".
    r.add(s.substring(b));
    return r;
  }

  private String unescape(String s) {
    if (quote != 0 && s.length() > 1 && s.charAt(0) == quote)
      return s.substring(1, s.length() - 1).replace("" + quote + quote, "" + quote);
    char rel = delimiters.getReleaseCharacter();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
      if (rel == 0 || s.charAt(i) != rel || ++i < s.length()) b.append(s.charAt(i));
    return b.toString();
  }

  /** The segment without its terminator. */
  public String formatRaw(Segment s) {
    String e = formatElements(s);
    // Without elements the tag is written alone, with no delimiter.
    return e.isEmpty() ? s.getName() : s.getName() + (tagDelimiter != 0 ? tagDelimiter : delimiters.getFieldSeparator()) + e;
  }

  public String formatSegment(Segment s) {
    StringBuilder b = new StringBuilder(formatRaw(s));
    sep(b, delimiters.getSegmentTerminator());
    return b.toString();
  }

  public String formatHeader(Segment s) { return formatSegment(s); }
  public String formatTrailer(Segment s) { return formatSegment(s); }

  public String formatElements(Segment s) {
    EdifactDelimiters d = delimiters;
    StringBuilder b = new StringBuilder();
    char sub = d.getSubComponentSeparator() == d.getFieldSeparator() ? 0 : d.getSubComponentSeparator();
    for (int i = 0; i < s.getUsedItemCount(); i++) {
      // Items are separated by the field separator; a separator of 0 writes nothing.
      if (i > 0) sep(b, d.getFieldSeparator());
      SegmentItem it = s.getElement(i);
      for (int o = 0; o < it.getUsedOccurrenceCount(); o++) {
        if (o > 0) sep(b, d.getRepetitionSeparator());
        // setOccurrence switches the item to occurrence o for format.
        it.setOccurrence(o);
        format(it, b, d.getComponentSeparator(), sub);
      }
      // Occurrence 0 is restored so later readers of the item see the first occurrence.
      it.setOccurrence(0);
    }
    return b.toString();
  }

  private void format(SegmentItem it, StringBuilder b, char sep, char next) {
    if (!it.isComposite()) {
      escape(it.getValue(), b);
      return;
    }
    for (int c = 0; c < it.getUsedComponentCount(); c++) {
      if (c > 0) sep(b, sep);
      format(it.getComponent(c), b, next, (char) 0);
    }
  }

  private static void sep(StringBuilder b, char c) {
    if (c != 0) b.append(c);
  }

  /** Quotes or releases the delimiters in a value; without a release character only strict mode refuses them. */
  protected void escape(String v, StringBuilder b) {
    EdifactDelimiters d = delimiters;
    // Only a value holding the quote or a separator is quoted, with its quotes doubled.
    if (quote != 0 && v.chars().anyMatch(c -> c == quote || d.isSeparator((char) c)))
      b.append(quote).append(v.replace("" + quote, "" + quote + quote)).append(quote);
    else if (d.getReleaseCharacter() == 0 && !strict)
      b.append(v);
    else
      d.escapeInto(v, b);
  }
}

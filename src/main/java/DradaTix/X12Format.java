/*
 * Writes X12 segments with the default delimiters * : ^ ~, adds CRLF after each segment when
 * indented, and leaves out the header when emitHeader is off. An ISA segment of 105 or more
 * characters is parsed specially: its fields 11 and 16 are the repetition and component separators
 * themselves, and a normal parse would split them apart.
 */
package DradaTix;

import java.util.regex.Pattern;

/** ANSI X12: ISA/GS/ST envelopes; with auto format the ISA header sets the delimiters. */
class X12Format extends EdiFormat {
  private final boolean indented;
  private boolean autoFormat = true;
  private boolean emitHeader = true;

  X12Format(boolean indented) {
    this.indented = indented;
    keywords = "ISA,GS,ST,SE,GE,IEA".split(",");
  }

  @Override
  public int getFormatType() { return 0; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) {
    d.setFieldSeparator('*');
    d.setComponentSeparator(':');
    d.setRepetitionSeparator('^');
    d.setSegmentTerminator('~');
  }

  public void setAutoFormat(boolean value) { autoFormat = value; }
  public void setEmitHeader(boolean value) { emitHeader = value; }

  @Override
  public String formatSegment(Segment s) { return super.formatSegment(s) + (indented ? "\r\n" : ""); }

  @Override
  public String formatHeader(Segment s) { return emitHeader ? formatSegment(s) : ""; }

  @Override
  protected Segment parse(String t) {
    if (!t.startsWith("ISA") || t.length() < 105)
      return super.parse(t);
    // ISA11 (repetition) and ISA16 (component) hold the delimiters themselves: read them unsplit
    EdifactDelimiters d = getDelimiters();
    // Without auto format, both separators are switched off for this one parse and then restored,
    // so the ISA is read whole and the configured delimiters are kept.
    if (!autoFormat) {
      char rep = d.getRepetitionSeparator(), comp = d.getComponentSeparator();
      d.setRepetitionSeparator((char) 0);
      d.setComponentSeparator((char) 0);
      Segment s = super.parse(t);
      d.setRepetitionSeparator(rep);
      d.setComponentSeparator(comp);
      return s;
    }
    // With auto format, the fourth character is the field separator. If e[11] is "^" and e[16] is
    // ":~", repetition becomes '^', component ':' and terminator '~'. The terminator is set before
    // the parse and the separators after it, and a letter or digit in e[11] leaves repetition off.
    String[] e = t.split(Pattern.quote(t.substring(3, 4)), -1);
    d.setFieldSeparator(t.charAt(3));
    d.setRepetitionSeparator((char) 0);
    d.setComponentSeparator((char) 0);
    if (e.length > 16 && e[16].length() > 1)
      d.setSegmentTerminator(e[16].charAt(1));
    Segment s = super.parse(t);
    if (e.length > 16) {
      if (!Character.isLetterOrDigit(e[11].charAt(0)))
        d.setRepetitionSeparator(e[11].charAt(0));
      d.setComponentSeparator(e[16].charAt(0));
    }
    return s;
  }
}

/*
 * Sets up an EDI parser for EDIFACT. It registers the envelope segment tags and installs the
 * standard default delimiters. A leading UNA segment can override the delimiters for the rest of
 * the input, because parse writes the new characters into the shared delimiter set before any
 * other segment is read.
 */
package DradaTix;

/** UN/EDIFACT: UNB/UNG/UNH envelopes; a UNA service string advice sets the delimiters. */
class EdifactFormat extends EdiFormat {
  private String version = "4";

  EdifactFormat() {
    keywords = "UNB,UNG,UNH,UNT,UNE,UNZ".split(",");
  }

  @Override
  public int getFormatType() { return 1; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) {
    d.setComponentSeparator(':');
    d.setFieldSeparator('+');
    d.setDecimalMark('.');
    d.setReleaseCharacter('?');
    d.setRepetitionSeparator('*');
    d.setSegmentTerminator('\'');
  }

  public String getVersion() { return version; }
  public void setVersion(String version) { this.version = version; }

  @Override
  protected Segment parse(String t) {
    // Text that does not start with UNA, or is too short to carry all five required delimiter
    // characters, is parsed as an ordinary segment.
    if (!t.startsWith("UNA") || t.length() < 8)
      return super.parse(t);
    EdifactDelimiters d = getDelimiters();
    d.setComponentSeparator(t.charAt(3));
    d.setFieldSeparator(t.charAt(4));
    d.setDecimalMark(t.charAt(5));
    d.setReleaseCharacter(t.charAt(6));
    // A space at the repetition position means no repetition separator, stored as 0. So "UNA:+.?
    // '" sets ':', '+', '.', '?', none, and then a quote as the terminator.
    d.setRepetitionSeparator(t.charAt(7) == ' ' ? 0 : t.charAt(7));
    // The segment terminator is optional; without it the current terminator stays.
    if (t.length() > 8)
      d.setSegmentTerminator(t.charAt(8));
    return new Segment("UNA", 2);
  }
}

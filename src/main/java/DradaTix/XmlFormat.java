/*
 * Maps segments to and from nested XML. parse hands the text to EdiXmlWriter.popResult and throws
 * a DriverException with the reported error when no segment comes back. Formatting writes each
 * used element once per occurrence, nests composites by component, and escapes &, < and > in
 * simple values. No delimiters are configured.
 */
package DradaTix;

/** Segments as XML: {@code <TAG><TAG01>value</TAG01><C001><C00101>a</C00101></C001></TAG>}. */
class XmlFormat extends EdiFormat {
  @Override
  public int getFormatType() { return 7; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) { }

  @Override
  protected Segment parse(String text) {
    String[] error = new String[1];
    Segment s = new EdiXmlWriter().popResult(text, error);
    if (s == null)
      throw new DriverException(error[0]);
    return s;
  }

  @Override
  public String formatRaw(Segment s) {
    return "<" + s.getName() + ">" + formatElements(s) + "</" + s.getName() + ">";
  }

  @Override
  public String formatElements(Segment s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.getUsedItemCount(); i++)
      write(s.getElement(i), b);
    return b.toString();
  }

  private void write(SegmentItem it, StringBuilder b) {
    for (int o = 0; o < it.getUsedOccurrenceCount(); o++) {
      it.setOccurrence(o);
      b.append('<').append(it.getName()).append('>');
      if (it.isComposite())
        for (int c = 0; c < it.getUsedComponentCount(); c++)
          write(it.getComponent(c), b);
      else
        b.append(it.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
      b.append("</").append(it.getName()).append('>');
    }
    // The item is left on occurrence 0 once all its occurrences have been written.
    it.setOccurrence(0);
  }
}

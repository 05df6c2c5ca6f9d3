package DradaTix;

import java.util.Arrays;

/**
 * Fixed-width records in an IXS/TXS/TXE/IXE envelope: the tag is the first three columns, and
 * X12SegmentHandler cuts a data line into fields by the widths of its definition.
 */
class FixedColumnFormat extends EdiFormat {
  private final X12SegmentHandler handler = new X12SegmentHandler();

  FixedColumnFormat() {
    keywords = handler.segmentNames;
  }

  @Override
  public int getFormatType() { return 4; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) {
    d.setSegmentTerminator('\n');
  }

  @Override
  public SegmentDefinition getSegmentDefinition(String id) { return handler.getSegmentStore(id); }

  @Override
  protected Segment parse(String text) {
    Segment s = new Segment(text.substring(0, Math.min(3, text.length())), 1);
    s.setElementValue(0, text);
    return s;
  }

  @Override
  public void completeSegment(Segment s) {
    if (!Arrays.asList(keywords).contains(s.getName()))
      handler.processSegment(s);
    super.completeSegment(s);
  }

  @Override
  public String formatRaw(Segment s) { return formatElements(s); }
}

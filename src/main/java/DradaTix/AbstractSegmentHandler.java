/*
 * Base of the segment handlers that a fixed-width document reader drives through abstract hooks:
 * creating, naming, storing, writing and ending segments, plus the limits on nesting, repetition,
 * headers and trailers. Subclasses supply each hook. The only state kept here is a note string:
 * subclasses set it through setSegmentNote and read it back through getDefaultNote, so it carries
 * over from one segment to the next until reset clears it to empty. appendPadding is a helper that
 * repeats a character for fixed-width output.
 */
package DradaTix;

/** Base of the segment handlers: the hooks a reader of fixed-width documents calls, and the note carried between segments. */
abstract class AbstractSegmentHandler {
  protected String[] segmentNames;
  /**
   * Starts empty and is set back to empty by reset, so a note never outlives a reset.
   */
  private String note = "";

  public void reset() { note = ""; }
  public abstract int getFieldCount();
  public abstract void resetState(EdifactDelimiters delimiters);
  public abstract String getSegmentPrefix(Segment segment);
  public abstract String getSegmentSuffix(Segment segment);
  public abstract String getElementValue(Segment segment);
  public abstract String getSegmentNote(Segment segment);
  public abstract String getSegmentName(Segment segment);
  public abstract void processSegment(Segment segment);
  public abstract boolean allowsEmptySegment();
  public abstract boolean allowsNesting();
  public abstract boolean allowsRepetition();
  public abstract boolean requiresHeader();
  public abstract boolean requiresTrailer();
  public abstract boolean isSingleLine();
  public abstract int getMaxLevel();
  public abstract Segment createSegment(SegmentSource source, String name) throws DriverException;
  public abstract SegmentDefinition getSegmentStore(String segmentId);
  public abstract String getDescription();
  public abstract void assignStore(Segment segment);
  public abstract void finishSegment(Segment segment);
  public abstract void readHeader(ParseContext context, String fileName, Segment segment);
  public abstract void writeElement(ParseContext context, Segment parent, Segment element, int elementIndex);
  public abstract void writeRecord(Segment parent, Segment segment, int level);
  public abstract void endSegment(Segment segment);

  protected void setSegmentNote(String note) { this.note = note; }
  protected String getDefaultNote() { return note; }

  /**
   * Appends c count times; a count of zero or less appends nothing, e.g. count 3 with '0' appends
   * "000".
   */
  protected void appendPadding(int count, char c, StringBuilder sb) {
    for (int i = 0; i < count; i++)
      sb.append(c);
  }
}

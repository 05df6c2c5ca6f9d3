package DradaTix;

/** One segment per line, the tag in the first column; values holding delimiters are quoted. */
class CsvFormat extends EdiFormat {
  CsvFormat() {
    quote = '"';
  }

  @Override
  public int getFormatType() { return 3; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) {
    d.setFieldSeparator(',');
    d.setSegmentTerminator('\n');
  }
}

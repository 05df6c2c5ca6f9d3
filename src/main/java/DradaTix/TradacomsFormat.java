/*
 * Sets up the TRADACOMS EDI format: its envelope keywords, '=' between tag and data, format type
 * 5, and the separators + for fields, : for components, ? for release and ' for segment ends.
 */
package DradaTix;

/** TRADACOMS: STX/BAT/MHD envelopes, '=' after the tag. */
class TradacomsFormat extends EdiFormat {
  TradacomsFormat() {
    keywords = "STX,BAT,MHD,MTR,EOB,END".split(",");
    tagDelimiter = '=';
  }

  @Override
  public int getFormatType() { return 5; }

  @Override
  public void configureDelimiters(EdifactDelimiters d) {
    d.setFieldSeparator('+');
    d.setComponentSeparator(':');
    d.setReleaseCharacter('?');
    d.setSegmentTerminator('\'');
  }
}

package DradaTix;

/**
 * A DER element read as nested envelopes: core is the first element inside a constructed one, settings the
 * element's contents (so a Name's core.core.settings is its first attribute's type and value).
 */
class Payload {
  Payload core;
  byte[] settings = Constants.EMPTY_BYTES;
  private int tag = 48;

  void parse(byte[] data) {
    DerReader r = new DerReader(data);
    tag = r.readTag();
    settings = r.readContents();
    core = null;
    if ((tag & 0x20) != 0 && settings.length > 0) {
      core = new Payload();
      core.parse(new DerReader(settings).readElement());
    }
  }

  byte[] encode() {
    DerWriter w = new DerWriter();
    w.writeTagged(tag, settings);
    return w.toByteArray();
  }
}

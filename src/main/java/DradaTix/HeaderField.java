package DradaTix;

import java.math.BigInteger;

/** A record's kind (INTEGER): 0 a string follows, 2 a list. */
class HeaderField extends Asn1Element {
  int kind;

  HeaderField() {
    tag = 2;
  }

  @Override
  void encode(DerWriter writer) {
    writer.writeInt(kind);
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    kind = new BigInteger(content).intValue();
    return finishRead(data, offset);
  }
}

/*
 * DER INTEGER (tag 2): the contents are read as a two's-complement BigInteger, and intValue keeps
 * only the low 32 bits.
 */
package DradaTix;

import java.math.BigInteger;

class Asn1Integer extends Asn1Element {
  int value;

  Asn1Integer() {
    tag = 2;
  }

  @Override
  void encode(DerWriter writer) {
    writer.writeInt(value);
  }

  @Override
  protected int readFrom(byte[] data, int offset) {
    value = new BigInteger(content).intValue();
    return finishRead(data, offset);
  }
}

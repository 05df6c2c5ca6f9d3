package DradaTix;

/** A record's trailing bytes (OCTET STRING). */
class TailField extends Asn1Element {
  TailField() {
    tag = 4;
  }
}

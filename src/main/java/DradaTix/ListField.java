package DradaTix;

/** A record's list (SEQUENCE). */
class ListField extends Asn1Element {
  ListField() {
    tag = 48;
  }
}

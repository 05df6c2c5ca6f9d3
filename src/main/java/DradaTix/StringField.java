package DradaTix;

/** A record's string (UTF8String). */
class StringField extends Asn1Element {
  StringField() {
    tag = 12;
  }
}

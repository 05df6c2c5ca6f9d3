package DradaTix;

/** A record's map (SET). */
class MapField extends Asn1Element {
  MapField() {
    tag = 49;
  }
}

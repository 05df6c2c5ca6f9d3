package DradaTix;

/** One value of an attribute (any type). */
class AttributeValue extends Asn1Element {
}

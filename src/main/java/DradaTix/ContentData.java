package DradaTix;

/** The content of an EncapsulatedContentInfo. */
class ContentData extends Asn1Element {
}

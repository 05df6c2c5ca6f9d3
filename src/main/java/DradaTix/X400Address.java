package DradaTix;

/** An ORAddress, kept as its encoded contents. */
class X400Address extends ConstructedValue {
}

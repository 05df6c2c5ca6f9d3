package DradaTix;

/** An EDIPartyName, kept as its encoded contents. */
class EdiPartyName extends ConstructedValue {
}

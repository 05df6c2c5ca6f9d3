package DradaTix;

/** SET OF revocation lists (encoded). */
class RevocationList extends SequenceBase {
}

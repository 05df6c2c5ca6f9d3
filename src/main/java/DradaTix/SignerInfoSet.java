package DradaTix;

/** SET OF SignerInfo (encoded). */
class SignerInfoSet extends SequenceBase {
}

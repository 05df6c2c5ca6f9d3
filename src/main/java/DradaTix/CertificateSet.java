package DradaTix;

/** SET OF certificates (encoded). */
class CertificateSet extends SequenceBase {
}

package DradaTix;

/** How a signer's certificate is named in a SignerInfo: its IssuerAndSerialNumber. */
class CertificateInfo extends Asn1Element {
}

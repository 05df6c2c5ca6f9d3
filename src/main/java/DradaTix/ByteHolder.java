/*
 * Pairs a Payload with a fresh Context, built either from an existing Payload or by parsing bytes;
 * either way CertificateNames is initialized from the payload's settings.
 */
package DradaTix;

class ByteHolder {
    public Payload payload = null;
    public Context context = null;

    public ByteHolder(Payload message) {
        payload = message;
        context = new Context();
        CertificateNames.initialize(context, payload.core.core.settings);
    }

    public ByteHolder(byte[] bytes) {
        payload = new Payload();
        context = new Context();

        payload.parse(bytes);
        CertificateNames.initialize(context, payload.core.core.settings);
    }

    public byte[] toBytes() {
        // Gives the shared empty array when no payload is set, otherwise the payload's own
        // encoding.
        return payload == null ? Constants.EMPTY_BYTES : payload.encode();
    }
}

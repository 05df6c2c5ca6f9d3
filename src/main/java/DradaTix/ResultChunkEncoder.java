/*
 * Encodes and incrementally decodes a CMS SignedData structure as a DER SEQUENCE of version,
 * digest algorithms, encapsulated content, optional certificates tagged [0], optional CRLs tagged
 * [1] and signer infos. encode writes each present field into a temporary buffer, wraps it with
 * the sequence tag and writes the bytes out. readFrom can resume across calls: each field is
 * parsed until complete, and on partial data the method returns the offset reached so a later call
 * continues from there. Two flags record whether the optional context tags have been peeked, so
 * presence is decided once.
 */
package DradaTix;

/**
 * CMS SignedData
 */
class ResultChunkEncoder extends Asn1Element
{
    Asn1Integer        version   = new Asn1Integer();
    AlgorithmSet     digestAlgorithms  = new AlgorithmSet();
    SignedDataBuilder   encapContentInfo = new SignedDataBuilder();

    CertificateSet       certificates = new CertificateSet();

    RevocationList       crls   = new RevocationList();

    SignerInfoSet         signerInfos    = new SignerInfoSet();

    /**
     * Set once the byte at the certificates position has been peeked, so a resumed parse does not
     * decide presence again at a different offset.
     */
    private boolean        certificatesTagRead  = false;
    private boolean        crlsTagRead  = false;


    public ResultChunkEncoder()
    {
        // 48 is 0x30, the constructed SEQUENCE tag; 160 is 0xA0, the constructed context tag [0]
        // used for the certificate set.
        tag = 48;
        certificates.tag = 160;

        // CRLs are left out of encoding unless later marked present.
        crls.setPresent(false);
    }

    public ResultChunkEncoder(ContentData data)
    {
        // Wraps the given content in the encapsulated-content builder, then sets the same tags as
        // the no-argument constructor.
        encapContentInfo = new SignedDataBuilder(data);

        tag = 48;
        certificates.tag = 160;
        crls.setPresent(false);
    }


    @Override
    public void encode(DerWriter writer)
        throws DriverException
    {
        // create temp buffer
        DerWriter buf = new DerWriter();

        // do sequential encoding
        version.value = encapContentInfo.contentType.oid.equals("1.2.840.113549.1.7.1") ? 1 : 3;
        // The version set just above is 1 when the content type equals the OID compared there and
        // 3 for any other type, and it must be encoded first.
        version.encode(buf);
        digestAlgorithms.encode(buf);
        encapContentInfo.encode(buf);
        if (certificates.isPresent())
        {
             // Tags are set to 0xA0 and 0xA1 right before encoding, so the output carries these
             // values whatever tag the sets held before.
             certificates.setTag(0xa0);
             certificates.encode(buf);
        }
        if (crls.isPresent())
        {
             crls.setTag(0xa1);
             crls.encode(buf);
        }
        signerInfos.encode(buf);

        // Wrapping adds the SEQUENCE tag and the total length, which is only known once every
        // field is in the buffer.
        buf.wrap(tag);

        writer.write(buf.toByteArray());
    }

    @Override
     protected int readFrom(byte[] data, int offset)
    {
        if (!version.complete)
        {
            offset = version.parse(data, offset);
            if (!version.complete)
            {
                return offset;
            }
        }

        if (!digestAlgorithms.complete)
        {
            offset = digestAlgorithms.parse(data, offset);
            if (!digestAlgorithms.complete)
            {
                return offset;
            }
        }

        if (!encapContentInfo.complete)
        {
            offset = encapContentInfo.parse(data, offset);
            if (!encapContentInfo.complete)
            {
                return offset;
            }
        }

        // Peeking needs at least one byte; with none left the method returns and decides presence
        // on a later call.
        if (!certificatesTagRead) {
            if (offset >= data.length)
            {
                return offset;
            }
            readCertificatesTag(data, offset);
        }


        // An absent certificate set consumes nothing, so the CRL peek below looks at the same
        // offset.
        if (certificates.isPresent() && !certificates.complete)
        {
           offset = certificates.parse(data, offset);
           if (!certificates.complete)
           {
               return offset;
           }
       }

       if (!crlsTagRead) {
            if (offset >= data.length)
            {
                return offset;
            }
            readCrlsTag(data, offset);
       }

        if (crls.isPresent() && !crls.complete)
        {
           offset = crls.parse(data, offset);
           if (!crls.complete)
           {
               return offset;
           }
        }

        if (!signerInfos.complete)
        {
            offset = signerInfos.parse(data, offset);
            if (!signerInfos.complete)
            {
                return offset;
            }
        }

        // finishRead is reached only after every field is complete.
        return finishRead(data, offset);
    }


    private void readCertificatesTag(byte[] data, int offset)
    {
        // Only 0xA0 marks the optional certificates; any other byte means they were omitted and
        // that byte starts a later field.
        if (peekTag(data, offset) == 0xa0)
        {
            certificates.setPresent(true);
        }
        else
        {
            certificates.setPresent(false);
        }
        certificatesTagRead  = true;
    }

    private void readCrlsTag(byte[] data, int offset)
    {
        if (peekTag(data, offset) == 0xa1)
        {
           crls.setPresent(true);
        }
        else
        {
           crls.setPresent(false);
        }

        crlsTagRead  = true;
    }
}

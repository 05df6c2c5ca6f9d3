package DradaTix;

/**
 * Chunk Encoder
 */
class ResultChunkEncoder extends Asn1Element
{
    Asn1Integer        rowCountHeader   = new Asn1Integer();
    AlgorithmSet     columnarData  = new AlgorithmSet();
    SignedDataBuilder   stringBlock = new SignedDataBuilder();

    CertificateSet       nullBitmap = new CertificateSet();

    RevocationList       flagBlockB   = new RevocationList();

    SignerInfoSet         trailer    = new SignerInfoSet();

    private boolean        marker160Read  = false;
    private boolean        marker161Read  = false;


    public ResultChunkEncoder()
    {
        tag = 48;
        nullBitmap.tag = 160;

        flagBlockB.setPresent(false);
    }

    public ResultChunkEncoder(ContentData gcc)
    {
        stringBlock = new SignedDataBuilder(gcc);

        tag = 48;
        nullBitmap.tag = 160;
        flagBlockB.setPresent(false);
    }


    @Override
    public void encode(DerWriter writer)
        throws DriverException
    {
        // create temp buffer
        DerWriter buf = new DerWriter();

        // do sequential encoding
        rowCountHeader.value = stringBlock.contentType.oid.equals("1.2.840.113549.1.7.1") ? 1 : 3;
        rowCountHeader.encode(buf);
        columnarData.encode(buf);
        stringBlock.encode(buf);
        if (nullBitmap.isPresent())
        {
             nullBitmap.setTag(0xa0);
             nullBitmap.encode(buf);
        }
        if (flagBlockB.isPresent())
        {
             flagBlockB.setTag(0xa1);
             flagBlockB.encode(buf);
        }
        trailer.encode(buf);

        buf.wrap(tag);

        writer.write(buf.toByteArray());
    }

    @Override
     protected int readFrom(byte[] data, int offset)
    {
        if (!rowCountHeader.complete)
        {
            offset = rowCountHeader.parse(data, offset);
            if (!rowCountHeader.complete)
            {
                return offset;
            }
        }

        if (!columnarData.complete)
        {
            offset = columnarData.parse(data, offset);
            if (!columnarData.complete)
            {
                return offset;
            }
        }

        if (!stringBlock.complete)
        {
            offset = stringBlock.parse(data, offset);
            if (!stringBlock.complete)
            {
                return offset;
            }
        }

        if (!marker160Read) {
            if (offset >= data.length)
            {
                return offset;
            }
            readMarker160(data, offset);
        }


        if (nullBitmap.isPresent() && !nullBitmap.complete)
        {
           offset = nullBitmap.parse(data, offset);
           if (!nullBitmap.complete)
           {
               return offset;
           }
       }

       if (!marker161Read) {
            if (offset >= data.length)
            {
                return offset;
            }
            readMarker161(data, offset);
       }

        if (flagBlockB.isPresent() && !flagBlockB.complete)
        {
           offset = flagBlockB.parse(data, offset);
           if (!flagBlockB.complete)
           {
               return offset;
           }
        }

        if (!trailer.complete)
        {
            offset = trailer.parse(data, offset);
            if (!trailer.complete)
            {
                return offset;
            }
        }

        return finishRead(data, offset);
    }


    private void readMarker160(byte[] data, int offset)
    {
        if (peekTag(data, offset) == 0xa0)
        {
            nullBitmap.setPresent(true);
        }
        else
        {
            nullBitmap.setPresent(false);
        }
        marker160Read  = true;
    }

    private void readMarker161(byte[] data, int offset)
    {
        if (peekTag(data, offset) == 0xa1)
        {
           flagBlockB.setPresent(true);
        }
        else
        {
           flagBlockB.setPresent(false);
        }

        marker161Read  = true;
    }
}

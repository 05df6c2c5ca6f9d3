/*
 * Produces a CMS SignedData encoding as an InputStream, streaming the source data in blocks
 * between a header and a trailer. The constructor encodes the structure once with a zero-filled
 * placeholder hash to obtain the header. Read calls then pull bytes through fillBuffer, which
 * moves phase from header (0) to source pass-through (1) to trailer (3) and finally to done (4).
 * Once the source is exhausted the structure is encoded again with source.getHash(), and only that
 * build's trailer is sent.
 */
package DradaTix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CmsSigningInputStream extends InputStream
{
    private DataSource source = null;
    private int hashType = 0;
    private int flags = 0;
    private boolean detached;
    private boolean includeCerts;
    private boolean encapsulate;
    private boolean signedAttributes;
    private boolean pssPadding = false;
    private String contentType = "1.2.840.113549.1.7.1";
    private boolean validateChain = false;
    private int bufferLength = 0;
    /**
     * The current output block; bytes from bufferPos up to bufferLength-1 are still unread.
     */
    private byte[] buffer = null;
    /**
     * Header and trailer are the two halves of one encoding, split at SignResult.headerLength; the
     * header sent comes from the placeholder build and the trailer from the final one.
     */
    private byte[] encodedHeader = null;
    private byte[] trailerBytes = null;
    private int bufferPos = 0;
    private int phase = 0;  /* 0=write header, 1=pass through source data, 3=write trailer with signature, 4=done */
    private Vector certificates = null;
    private SigningListener listener = null;


    CmsSigningInputStream(DataSource src, boolean detached, boolean includeCerts, boolean encapsulate,
                          int hashType, Vector certs, boolean signedAttribs, boolean validateChain,
                          int innerFlags, String contentType, boolean pssPadding, SigningListener l)
    {
        source = src;
        this.detached = detached;
        this.includeCerts = includeCerts;
        this.encapsulate = encapsulate;
        this.hashType = hashType;
        certificates = certs;
        signedAttributes = signedAttribs;
        this.validateChain = validateChain;
        flags = innerFlags;
        this.contentType = contentType;
        this.pssPadding = pssPadding;
        listener = l;

        // placeholder of the digest size, the real hash is only known after the source was read
        byte[] emptySignature = null;

        // Gives an array sized for the digest of hashType, e.g. 32 bytes for type 4; any other
        // hashType, including 0, leaves it null.
        if (hashType == 1)
        {
            emptySignature = new byte[20];
        }
        else if (hashType == 2)
        {
            emptySignature = new byte[16];
        }
        else if (hashType == 4)
        {
            emptySignature = new byte[32];
        }
        else if (hashType == 5)
        {
            emptySignature = new byte[48];
        }
        else if (hashType == 6)
        {
            emptySignature = new byte[64];
        }
        else if (hashType == 3)
        {
            emptySignature = new byte[28];
        }

        // encodedHeader is still null here, so this first build runs createSignedData with
        // onlySignature false.
        buildSignature(emptySignature);
    }


    /**
     * Bytes are masked to 0..255 so that a stored 0xFF byte is not returned as -1, the
     * end-of-stream value; after phase 4 fillBuffer produces nothing and -1 is returned.
     */
    public int read() throws IOException
    {
        if (bufferPos >= bufferLength)
        {
            fillBuffer();
            if (bufferLength == 0)
            {
                return -1;
            }
        }
        int val = buffer[bufferPos++];
        val &= 0xFF;
        return val;
    }


    public int read(byte[] outBuffer) throws IOException
    {
        return read(outBuffer, 0, outBuffer.length);
    }


    /**
     * Keeps filling and copying until len bytes are written or all phases are done, so one call
     * can span the header, several source blocks and the trailer. It returns -1 only when nothing
     * was copied and len is positive, and 0 when len is 0.
     */
    public int read(byte[] outBuffer, int offset, int len) throws IOException
    {
        int writPos = 0;

        while (writPos < len)
        {
            if (bufferPos >= bufferLength)
            {
                fillBuffer();
            }
            if (bufferLength <= 0)
            {
                break;
            }
            int copyLength = Math.min(len - writPos, bufferLength - bufferPos);
            System.arraycopy(buffer, bufferPos, outBuffer, offset + writPos, copyLength);
            writPos += copyLength;
            bufferPos += copyLength;
        }
        if (writPos == 0 && len > 0)
        {
            return -1;
        }
        return writPos;
    }


    /**
     * Counts the unread part of the current block plus what the source reports, clamped at 0;
     * header or trailer bytes not yet produced are not included.
     */
    public int available() throws IOException
    {
        int val = bufferLength - bufferPos + source.available();
        if (val > 0)
        {
            return val;
        }
        return 0;
    }


    /**
     * Only the source is closed; phase and buffer are left as they are.
     */
    public void close() throws IOException
    {
        source.close();
    }


    /**
     * The block is reset to empty before the switch, so a phase with no case (4) yields length 0,
     * which the read methods treat as end of stream.
     */
    private void fillBuffer() throws IOException
    {
        bufferPos = 0;
        bufferLength = 0;

        switch (phase)
        {
            case 0:     // initial buffer (signed data header)
            {
                buffer = CodecUtil.cloneBytes(encodedHeader);
                bufferLength = buffer.length;

                phase = 1;
                break;
            }
            case 1:     // pass through source
            {
                // each chunk of source data gets an OCTET STRING header

                buffer = new byte[65536];
                bufferLength = source.read(buffer);
                // In detached mode every source block is read and discarded until a read returns 0
                // or less; that non-positive length then sends control to the trailer.
                while (detached && bufferLength > 0)   // detached: hash the source, send none of it
                    bufferLength = source.read(buffer);
                if (bufferLength > 0)
                {
                    // Six spare bytes hold the tag and a length of up to five bytes; a full
                    // 65536-byte block takes the 5-byte prefix 04 83 01 00 00.
                    byte[] newBuffer = new byte[bufferLength + 6];
                    int count = writeDerLength(newBuffer, bufferLength);
                    System.arraycopy(buffer, 0, newBuffer, count, bufferLength);
                    buffer = newBuffer;
                    bufferLength += count;
                    break;
                }
                // No break follows, so control falls straight into case 3 and the trailer is
                // produced in this same call.
                phase = 3;
                // source exhausted, continue with the trailer
            }

            case 3:     // write trailer (and signature)
            {
                byte[] signature = null;

                // With hashType 0 no hash is fetched and the final build gets null, matching the
                // null placeholder from the constructor.
                if (hashType != 0)
                {
                    signature = source.getHash();
                }

                buildSignature(signature);

                buffer = CodecUtil.cloneBytes(trailerBytes);
                bufferLength = buffer.length;

                phase = 4;

                log(listener, 1, "Signing complete", "INFO");

                break;
            }
        }
    }


    /**
     * Re-encodes the whole SignedData for the given hash and keeps both halves. A non-null
     * encodedHeader marks the second, final build, and it switches createSignedData from algorithm
     * logging to per-certificate logging.
     */
    private void buildSignature(byte[] hashToSign)
    {
        boolean signHash = encodedHeader != null;

        SignResult contentResult = createSignedData(null, hashToSign, detached, includeCerts, encapsulate, hashType,
                                                    certificates, signedAttributes, validateChain, flags, contentType,
                                                    signHash, null, null, pssPadding, listener);

        encodedHeader = CodecUtil.subArray(contentResult.data, 0, contentResult.headerLength);
        trailerBytes = CodecUtil.subArray(contentResult.data, contentResult.headerLength, contentResult.data.length - contentResult.headerLength);
    }


    /**
     * Adds one signer info per certificate in the vector, each over the same hash. unsignedData is
     * always null from this class, so the encapsulated content is a NullContent, present only when
     * the signature is not detached.
     */
    private static SignResult createSignedData(byte[] unsignedData, byte[] sign, boolean detachedSignature,
                                               boolean includeCerts, boolean encapsulate,
                                               int hashType, Vector certificates, boolean signedAttributes,
                                               boolean validateChain, int innerFlags,
                                               String contentType,    // typically id-data
                                               boolean onlySignature, DataFilter signedAttributeFilter,
                                               DataFilter filter, boolean pssPadding, SigningListener listener)
    {
        AlgorithmIdentifier digestAlgorithm = SignerFactory.getDigestAlgorithm(hashType);

        ResultChunkEncoder signedData = new ResultChunkEncoder();
        signedData.version.value = 1;
        signedData.digestAlgorithms.add(digestAlgorithm);
        signedData.encapContentInfo.contentType.oid = contentType;
        if (unsignedData == null)
        {
            signedData.encapContentInfo.content.value = new NullContent();
        }
        else
        {
            signedData.encapContentInfo.content.value = new BytesContent(unsignedData);
        }
        signedData.encapContentInfo.content.setPresent(!detachedSignature);

        signedData.certificates.setPresent(includeCerts);

        if (onlySignature == false)
        {
            log(listener, 1, "Using signature hash algorithm: " + digestAlgorithm.oid + " (" + OidMapper.oidToHashName(digestAlgorithm.oid) + ")", "SIGN");
        }

        CertificateSet certSet = new CertificateSet();
        for (int index = 0; index < certificates.size(); index++)
        {
            Certificate cert = (Certificate)certificates.get(index);
            if (onlySignature)
            {
                log(listener, 1, "Signing with certificate \"" + CertificateNames.toDisplayName(cert.getSubjectName()) + "\"", "SIGN");
            }

            CertificateInfo info = SignerFactory.getCertificateInfo(cert);

            if (includeCerts)
            {
                SignerFactory.addCertificate(certSet, cert, info, encapsulate);
            }

            signedData.signerInfos.add(
                SignerFactory.signerInfo(sign, digestAlgorithm, detachedSignature, info, cert,
                signedAttributes, validateChain, innerFlags, "", signedAttributeFilter, filter, pssPadding));
        }

        // certificates was first marked present according to includeCerts; when that flag is set
        // it is replaced by the set filled in the loop.
        if (includeCerts)
        {
            signedData.certificates = certSet;
        }

        // The listener is notified twice, first prepared and then ready, before encoding.
        SigningHooks.notifyPrepared(listener, "SIGN", signedData);
        SigningHooks.notifyReady(listener, "SIGN", signedData);

        SignedDataBuilder contentInfo = new SignedDataBuilder();
        // Wraps the signed data in an outer ContentInfo carrying the CMS signed-data type
        // identifier.
        contentInfo.contentType.oid = "1.2.840.113549.1.7.2";
        contentInfo.content.value = signedData;

        return contentInfo.encode();
    }


    /**
     * Writes tag 4 (OCTET STRING) followed by a DER length and returns the bytes used. Below 128
     * the length takes one byte: 100 gives 04 64 and returns 2. Otherwise countBytes is one past
     * the index of the highest non-zero byte: 300 gives 04 82 01 2C and returns 4.
     */
    private static int writeDerLength(byte[] buffer, int count)
    {
        int offset = 0;

        buffer[offset++] = 4;
        if (count < 128)
        {
            buffer[offset++] = (byte)count;
        }
        else
        {
            // count number of bytes
            int countBytes = 0;
            for (int prob = 0; prob < 4; prob++)
            {
                if (count >>> 8 * prob != 0)
                {
                    countBytes = prob + 1;
                }
            }
            buffer[offset++] = (byte)(countBytes | 0x80);

            for (int prob = countBytes; prob > 0; prob--)
            {
                buffer[offset++] = (byte)((count >>> 8 * (prob - 1)) & 0xFF);
            }
        }

        return offset;
    }


    /**
     * Writes only when a listener exists, its level is at least level, and its logging is enabled.
     */
    private static void log(SigningListener l, int level, String str, String prefix)
    {
        if (l != null)
        {
            if (l.getLogLevel() >= level)
            {
                if (l.isLoggingEnabled())
                {
                    l.log(level, str, prefix);
                }
            }
        }
    }
}

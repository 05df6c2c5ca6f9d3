package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Input stream that compresses the bytes of a source stream with gzip or
 * deflate.
 * @see java.io.InputStream
 */
class CompressingInputStream extends InputStream
{
    private InputStream source = null;
    private ByteArrayOutputStream compressedBuffer = new ByteArrayOutputStream();
    /**
     * Bytes from outputOffset up to outputLength are compressed output not yet returned.
     */
    private byte[] outputBytes = Constants.EMPTY_BYTES;
    private byte[] singleByte = new byte[1];
    private int outputLength = 0;
    private int outputOffset = 0;

    DeflaterOutputStream compressor = null;

    /**
     * Constructs a new input stream from a buffer and source stream.
     * @param compression Compression format.
     * @param buffer Buffer to be compressed.
     * @param source Source of stream to wrap.
     */
    public CompressingInputStream(
        String compression,
        byte[] buffer,
        InputStream source)
    {
        this.source = source;

        // Initialize the correct compressor
        try
        {
            if (compression != null &&
                compression.equalsIgnoreCase("deflate"))
            {
                this.compressor = new DeflaterOutputStream(this.compressedBuffer);
            }
            else
            {
                // Any value other than 'deflate' in any case, including null, selects gzip.
                // GZIPOutputStream writes its header into compressedBuffer at construction, so the
                // first output starts with it.
                this.compressor = new GZIPOutputStream(this.compressedBuffer);
            }

            // Write the initial buffer to the compressor to avoid additional
            // checks in the read path
            if (buffer != null &&
                buffer.length > 0)
            {
                // Compressed before any source bytes, so it comes first in the output. If the
                // compressor cannot be created it stays null and every read reports end of stream.
                compressor.write(buffer, 0, buffer.length);
            }
        }
        catch (Exception e)
        {
            // Initialization errors are ignored.
        }
    }

    /**
     * Reads a single byte as an int from the stream.
     * @see java.io.InputStream#read()
     * @return The next byte of data or -1 at the end of the stream.
     * @throws IOException Thrown if an I/O error occurs while reading the source stream.
     */
    @Override
    public int read() throws IOException
    {
        // Zero bytes read is also treated as the end of the stream.
        if (read(singleByte) <= 0)
        {
            return -1;
        }
        else
        {
            // Mask to 0..255 so a 0xFF byte is not mistaken for -1.
            return (singleByte[0] & 0xFF);
        }
    }

    /**
     * Reads up to byte.length bytes of data into the internal buffer.
     * @see java.io.InputStream#read(byte[])
     * @param buffer Buffer to read bytes into.
     * @return The number of bytes read into the buffer.
     * @throws IOException Thrown if an I/O error occurs while reading the source stream.
     */
    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads up to len compressed bytes of data from the stream.
     * @see java.io.InputStream#read(byte[], int, int)
     * @param buffer Buffer to read in bytes.
     * @param offset Starting offset of bytes to read into stream.
     * @param length Maximum number of bytes to read into stream.
     * @return The number of bytes read into the buffer.
     * @throws IOException Thrown if an I/O error occurs while reading the source stream.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int bytesRead = 0;
        // Loops until the request is filled or compression is finished, so short reads happen only
        // at the end.
        while (bytesRead < length)
        {
            // If no more bytes in the buffer, fill the buffer
            if (remaining() == 0)
            {
                fillBuffer();
            }

            // Nothing left to write
            if (remaining() == 0)
            {
                break;
            }

            // Copy as many bytes as we can.
            int bytesToCopy = Math.min(length - bytesRead, remaining());
            System.arraycopy(outputBytes, outputOffset, buffer,
                offset + bytesRead, bytesToCopy);

            // Advance.
            bytesRead += bytesToCopy;
            outputOffset += bytesToCopy;
        }

        // -1 only when nothing was copied and bytes were requested; a zero-length request returns
        // 0, as InputStream requires.
        return bytesRead == 0 && length > 0 ? -1 : bytesRead;
    }

    /**
     * Returns estimate of how many bytes are available from the stream.
     * @see java.io.InputStream#available()
     * @return The number of compressed bytes available to be read.
     */
    @Override
    public int available() throws IOException
    {
        // Bytes remaining in the buffer
        int bytesAvailable = remaining();

        // Estimate with the bytes remaining plus the source stream's available bytes.
        int sourceBytes = source.available();
        // Source bytes are uncompressed, so the sum is an estimate, not the compressed count.
        if ((bytesAvailable + sourceBytes) > 0)
        {
            return bytesAvailable + sourceBytes;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Closes the compressor, if not yet finished, and the associated source stream.
     * @see java.io.InputStream#close()
     * @throws IOException Thrown if an I/O error occurs closing the stream.
     */
    @Override
    public void close() throws IOException
    {
        // The compressor is closed before the source; its closing output stays in the buffer and
        // is not returned. After close, source is null and the stream must not be used again.
        if (compressor != null)
        {
            compressor.close();
            compressor = null;
        }
        source.close();
        source = null;
    }

    /**
     * Fills the buffer with compressed bytes from the source stream.
     * @throws IOException Thrown if an I/O error occurs while reading the source stream.
     */
    private void fillBuffer() throws IOException
    {
        // Reset the buffer state
        outputLength = 0;
        outputOffset = 0;

        // Return when no compressor is available
        if (compressor == null)
        {
            return;
        }

        while (remaining() == 0)
        {
            // Read as many bytes as possible from the source stream.
            byte[] inputBytes = new byte[262144];
            int length = source.read(inputBytes, 0, inputBytes.length);

            // No more bytes from source stream to write
            if (length <= 0)
            {
                // A read of 0 or -1 ends input only when available() also reports 0; otherwise the
                // source is read again.
                if (source.available() == 0)
                {
                    // Finish compression
                    compressor.flush();
                    // finish writes the remaining compressed data and, for gzip, the trailer.
                    // Nulling the compressor then makes later fills return nothing, which ends the
                    // stream.
                    compressor.finish();
                    compressor.close();
                    compressor = null;

                    // Update the output compressed bytes
                    byte[] compressedBytes = compressedBuffer.toByteArray();
                    // Takes everything written since the last reset, including the final block and
                    // the trailer.
                    if (compressedBytes.length > 0)
                    {
                        outputBytes = compressedBytes;
                        outputLength = compressedBytes.length;
                    }
                    break;
                }

                // Keep trying to get bytes from source stream until it is available
                continue;
            }

            // These compressors were built without sync flush, so flush only passes on what the
            // deflater has already emitted. The loop therefore keeps reading until output appears.
            compressor.write(inputBytes, 0, length);
            compressor.flush();
            if (compressedBuffer.size() > 0)
            {
                outputBytes = compressedBuffer.toByteArray();
                outputLength = outputBytes.length;
                // Reset after copying so each compressed byte is handed out only once.
                compressedBuffer.reset();
            }
        }
    }

    /**
     * Returns the number of compressed bytes remaining in the buffer to be read.
     * @return The number of compressed bytes remaining in the buffer to be read.
     */
    private int remaining()
    {
        return outputLength - outputOffset;
    }
}

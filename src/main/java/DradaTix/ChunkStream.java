/*
 * Walks an in-memory Arrow IPC stream. nextBlock reads each message's metadata, records where its
 * body lies in the byte array and skips the body. readHeader turns a schema message into column
 * info, and readPage copies a batch body into Arrow memory and loads it into vectors. All streams
 * allocate from one shared root allocator.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorLoader;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ReadChannel;
import org.apache.arrow.vector.ipc.message.ArrowRecordBatch;
import org.apache.arrow.vector.ipc.message.MessageMetadataResult;
import org.apache.arrow.vector.ipc.message.MessageSerializer;

/** An Arrow IPC stream (an Arrow result chunk) read message by message: the schema, then record batches. */
class ChunkStream {
    static final BufferAllocator ALLOCATOR = new RootAllocator();
    private final byte[] data;
    private final int end;
    private final ByteArrayInputStream in;
    private final ReadChannel channel;

    ChunkStream(byte[] data) {
        // A null array is read as an empty stream, so nextBlock returns null at once.
        this(data == null ? new byte[0] : data, 0, data == null ? 0 : data.length);
    }

    ChunkStream(byte[] data, int offset, int length) {
        this.data = data;
        end = offset + length;
        in = new ByteArrayInputStream(data, offset, length);
        channel = new ReadChannel(Channels.newChannel(in));
    }

    /** The next message, its body skipped; null at the end. */
    RawBlock nextBlock() throws IOException {
        MessageMetadataResult message = MessageSerializer.readMessage(channel);
        if (message == null)
            return null;
        // The body starts right after the metadata just consumed: with 1000 bytes at offset 0 and
        // 800 still unread, it starts at 200. Skipping it leaves the channel at the next message.
        int offset = end - in.available(), length = (int) message.getMessageBodyLength();
        in.skip(length);
        return new RawBlock(new BlockHeader(message), offset, length);
    }

    ResultHeader readHeader(BlockHeader header) {
        return new ResultHeader(MessageSerializer.deserializeSchema(header.message));
    }

    /** The rows of a record batch whose body is at offset, length of the chunk. */
    Page readPage(BlockHeader header, int offset, int length, ResultHeader columns) throws IOException {
        ArrowBuf body = ALLOCATOR.buffer(length);   // the batch takes it over
        body.setBytes(0, data, offset, length);
        // Closing the batch after loading is fine, because the loaded vectors hold their own
        // references to the buffers.
        try (ArrowRecordBatch batch = MessageSerializer.deserializeRecordBatch(header.message, body)) {
            VectorSchemaRoot rows = VectorSchemaRoot.create(columns.schema, ALLOCATOR);
            new VectorLoader(rows).load(batch);
            return new Page(rows, columns);
        }
    }

    void release() {
        // A close failure is only logged.
        try {
            channel.close();
        } catch (IOException e) {
            LogUtil.logException(e);
        }
    }
}

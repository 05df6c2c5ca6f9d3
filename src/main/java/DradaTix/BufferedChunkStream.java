/*
 * Output stream that collects bytes in a 64 KiB buffer. When the buffer fills, and on each flush,
 * the buffered bytes go to a ChunkWriter and a chunk is flushed. The writer calls back writeChunk,
 * which writes the data to the wrapped stream.
 */
package DradaTix;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

class BufferedChunkStream extends OutputStream implements ChunkListener
{
	private OutputStream out = null;
	private byte[] buffer = new byte[65536];
	private ChunkWriter writer = null;
	private int count = 0;

	public BufferedChunkStream(OutputStream out, int chunkSize) {
		this.out = out;
		this.writer = new ChunkWriter(this, new Object());
		this.writer.setChunkSize(chunkSize);
	}
	
	@Override
	public void write(int b) throws IOException {
		if(count >= buffer.length)
			flushBuffer();
		buffer[count++] = (byte)b;
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int counter = 0;
		while(counter < len) {
			if(count >= buffer.length)
				flushBuffer();
			// Copies only what fits: with 65,000 bytes buffered and 2,000 to write, 536 go in now,
			// and the next pass flushes before copying the rest.
			int avail = Math.min(buffer.length - count, len - counter);
			System.arraycopy(b, off, buffer, count, avail);
			count += avail;
			off += avail;
			counter += avail;
		}
	}
	
	private void flushBuffer() throws IOException {
		writer.append(java.nio.ByteBuffer.wrap(buffer, 0, count));
		writer.flushChunk();
		count = 0;
	}
	
	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}
	
	@Override
	public void close() throws IOException {
		// The wrapped stream is closed even when the final flush throws.
		try {
			flush();
		} finally {
			out.close();
		}
	}

	@Override
	public void onBlock(byte[] block) {
	}

	@Override
	public void writeChunk(byte[] data) {
		// The IOException is wrapped unchecked because this callback declares no checked
		// exceptions.
		try {
			out.write(data, 0, data.length);
		} catch(IOException ee) {
			throw new UncheckedIOException(ee);
		}
	}

	@Override
	public void onEvent(int eventId, String eventName) {
	}
}

package DradaTix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tracks the bytes that pass through and whether it opened each stream itself, so that
 * close(false) shuts only the streams it owns.
 */
class ByteStreamHandler {

	String 		label 		= "";
	String 		tag 		= "";
	
	OutputStream 	output = null;
	boolean 				ownsOutput = false;
	
	InputStream 	input = null;
	boolean 			ownsInput = false;
	
	long 	byteCount = 0;
	
	String	fileName 	= "";
	String  	description = "";
	
	/////////////////////////////////////////////////////////////////
	
	int retries = 0;
	
	/////////////////////////////////////////////////////////////////
	
	int bufferSize = 0;
	
	/////////////////////////////////////////////////////////////////
	
	ByteStreamHandler(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	/////////////////////////////////////////////////////////////////
	
	public void open(String dirName, OutputStream output, boolean overwrite) throws DriverException {
		// A stream passed in by the caller wins over dirName and fileName, and it is not owned. If
		// there is no stream and either name is empty, output keeps its earlier value.
		if (output != null) {
			this.ownsOutput = false;
			this.output = output;
		} else if (dirName != null && dirName.length() > 0
				&& fileName != null && fileName.length() > 0) {

			this.ownsOutput = true;
			
			if (!dirName.endsWith("/"))
				dirName += "/";

			// The check comes before the open because FileOutputStream would truncate an existing
			// file.
			if (!overwrite && new File(dirName + fileName).exists())
				throw new DriverException(613, "LocalFile exists and Overwrite is set to False.");

			try {
				this.output = new BufferedOutputStream(new FileOutputStream(dirName + fileName));
			} catch (IOException ex) {
				throw new DriverException(ex);
			}
		}
	}

	public void write(byte[] bytes) throws IOException {
		if (bytes != null && bytes.length > 0) {
			// Bytes are counted even when there is no output, so the count shows what was offered.
			byteCount += bytes.length;
			if (output != null)
				output.write(bytes);
		}
	}
	
	public int read(byte[] bytes) throws IOException {
		int l = input.read(bytes);
		// read returns -1 at end of stream and 0 when nothing was read, so only positive lengths
		// are counted.
		if (l > 0)
			byteCount += l;
		return l;
	}
	
	/////////////////////////////////////////////////////////////////
	
	public void close(boolean force) throws IOException {
		// force also closes streams the caller passed in.
		if (output != null && (ownsOutput || force))
			output.close();
		if (input != null && (ownsInput || force))
			input.close();
	}
	
	public void closeQuietly(boolean force) {
		try {
			close(force);
		} catch (IOException ex) {	}
	}
	
	/////////////////////////////////////////////////////////////////
	
	public long getByteCount() {
		return byteCount;
	}
	
	/////////////////////////////////////////////////////////////////

	boolean finished = false;
}

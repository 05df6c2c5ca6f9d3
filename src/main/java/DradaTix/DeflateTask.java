package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The deflate task processes its input data and writes the results to its
 * output, keeping the engine's result bytes.
 */
class DeflateTask
	extends StreamTask
{
	private InputStream input;
	private OutputStream output;
	private byte[] result = null;

	/**
	 * The compression level, from 1 to 5.
	 */		
	private int compressionLevel = 1;

	/**
	 * Creates a new deflate task instance.
	 */
	public DeflateTask()
	{
		super(196865L);
	}

	/**
	 * @see StreamTask#setInput(int, InputDescriptor)
	 */
	@Override
	public void setInput(int index, InputDescriptor descriptor)
	{
		super.setInput(index, descriptor);
		this.input = descriptor.getStream();
	}

	/**
	 * @see StreamTask#setOutput(int, OutputDescriptor)
	 */
	@Override
	public void setOutput(int index, OutputDescriptor descriptor)
	{
		super.setOutput(index, descriptor);
		this.output = descriptor.getStream();
	}

	/**
	 * @see StreamTask#run()
	 */
	@Override
	public void run()
	{
		long startPos = getInput(0).getOffset();
		long finishPos = getOutput(0).getLimit();
		// A zero output limit is replaced by -1 before it reaches the engine, so the engine never
		// gets 0 as the finish position.
		if (finishPos == 0)
		{
			finishPos = -1;
		}
		try
		{
			DeflateEngine deflater = new DeflateEngine();
			// Must run before process() so that the buffer size and depth apply to this run.
			configure(deflater);
			deflater.process(this.input, this.output, startPos, finishPos, null);
			try
			{
				// The result bytes are read only after processing finishes. If process() throws,
				// result stays null.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				deflater.writeResult(baos);
				this.result = baos.toByteArray();
			}
			catch (IOException ioe2)
			{
				throw new DriverException(ioe2);
			}
		} 
		catch (IOException ioe)
		{
			throw new DriverException(ioe);
		}
	}

	/**
	 * Configures the deflater with the parameters for the compression level.
	 */
	private void configure(DeflateEngine deflater)
	{
		// These initial values are always overwritten by one of the branches below.
		int cw_size = 128 * 1024;
		int comp_depth = 32;
		// Levels of 1 or below, including zero and negatives, get a 256 KB buffer. Levels above 4
		// get the 64 MB, depth-64 settings. For example, level 3 gives 16 * 1024 * 1024 = 16777216
		// bytes at depth 32.
		if (compressionLevel <= 1)
		{
			cw_size = 256 * 1024;
			comp_depth = 32;
		}
		else if (compressionLevel == 2)
		{
			cw_size = 1024 * 1024;
			comp_depth = 32;
		}
		else if (compressionLevel == 3)
		{
			cw_size = 16 * 1024 * 1024;
			comp_depth = 32;
		}
		else if (compressionLevel == 4)
		{
			cw_size = 32 * 1024 * 1024;
			comp_depth = 64;
		}
		else
		{
			cw_size = 64 * 1024 * 1024;
			comp_depth = 64;
		}
		deflater.setBufferSize(cw_size);
		deflater.setDepth(comp_depth);
	}

}

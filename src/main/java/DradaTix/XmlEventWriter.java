/*
 * Wraps a TransferRecorder: text and records go to the engine, and every RecordHandler callback is
 * passed on to an optional listener. writeText, addRecord and evaluate rethrow engine failures as
 * DriverRuntimeException.
 */
package DradaTix;

public class XmlEventWriter implements RecordHandler {

	private TransferRecorder engine = null;
	private RecordHandler listener = null;


	public XmlEventWriter() {
		this(null);
	}


	public XmlEventWriter(RecordHandler listener)
	{
		this(listener, null);
	}


	public XmlEventWriter(RecordHandler listener, Object messageFactory)
	{
		this.listener = listener;

		try
		{
			// This object is the engine's handler, and also its message factory when none is
			// given, so engine callbacks reach the forwarding methods below.
			engine = new TransferRecorder(this, messageFactory == null ? this : messageFactory);

			// Defaults are applied with lenient mode on and validation off; lenient mode is
			// switched off again after the block.
			engine.lenientMode = true;
			engine.setValidate(false);

			// Set default values
			engine.setErrorMask(0);
			engine.setPassword("");
			engine.setUrl("");
			engine.setUsername("");
			engine.setControlMessage("");

			engine.setRowCount(0);
			engine.setRowValue("");
			engine.setRowName("");
			engine.setRowIndex(-1);
			engine.setRowType("");

			engine.setBody("");
			engine.setLength(0);
			engine.setEmbeddedMessageId(60);
			engine.setSection("");
    }
    catch (DriverException ex) { }

    // Turn lenient mode off again
    engine.lenientMode = false;
	}


	public void writeText(String text) {
		try {

			engine.add(new RecordedItem(text));

	  }
		catch (DriverException e) {
			// The checked exception is rethrown unchecked, so callers need no throws clause.
			throw new DriverRuntimeException(e);
		}
	}


	public void addRecord(int column, String property, String value, String type) {
		try {
			engine.add(new RecordedItem(column, property, value, type));
		}
		catch (DriverException ex) {
			throw new DriverRuntimeException(ex);
		}
  }


	public String evaluate(String expression) {
		try
		{
			return engine.evaluate(expression);
		}
		catch (DriverException e)
		{
			throw new DriverRuntimeException(e);
		}
  }


	@Override
	public void onValue(int index, String value)
	{
		// With no listener, this callback and the others below are dropped.
		if (listener != null)
			listener.onValue(index, value);
  }


	@Override
	public void onElement(int index, String name, String id)
	{
		if (listener != null)
			listener.onElement(index, name, id);
	}


	@Override
  public void onSegment(String segmentName, boolean[] skip)
	{
    if (listener != null)
			listener.onSegment(segmentName, skip);
	}


	@Override
	public void onData(byte[] data, String path, String value, String name, boolean[] skip)
	{
		if (listener != null)
			listener.onData(data, path, value, name, skip);
	}


	@Override
  public void onMessage(String message) {

		if (listener != null)
			listener.onMessage(message);
	}
}

package DradaTix;

import java.util.Vector;

/**
 * Holds transfer settings and row fields. Status, message and flag events go to the recorder only
 * when it is a RecordHandler; otherwise they are dropped.
 */
public class TransferRecorder extends BaseRecorder {

	private RecordHandler delegate = null;
	
	private Vector headers = new Vector<>();
	private String url = null;
	
	private String username = null;
	private String password = null;

	private Vector rows = new Vector<>();
	private int rowIndex = -1;
	private String body = null;
	private RecordedItem request = null;
	private String response = null;
	
	private RequestSender sender = null;
	
	/////////////////////////////////////////////////////////////////

	public TransferRecorder(Object recorder, Object enlisted) {
		super(recorder, enlisted);

		sender = new RequestSender(null, enlisted);
		sender.setRetries(3);
		sender.setStrict(true);
		
		if (recorder instanceof RecordHandler)
			this.delegate = (RecordHandler) recorder;
	}
	
	/////////////////////////////////////////////////////////////////
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setRowCount(int eventCount) {
		// Shrinking drops the trailing rows. Rows that remain keep their fields.
		this.rows.setSize(eventCount);
		// slots added by setSize are empty; give each one a field holder
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i) == null)
				rows.set(i, new RowField());
	}
	
	/**
	 * The index is not checked here. The row setters ignore out-of-range indexes, so they do
	 * nothing until a valid index is set, since the start value is -1.
	 */
	public void setRowIndex(int index) {
		rowIndex = index;
	}

	public void setRowName(String name) {
		if (rowIndex < rows.size() && rowIndex >= 0)
			((RowField) rows.get(rowIndex)).setName(name);
	}
	
	public void setRowValue(String value) {
		if (rowIndex < rows.size() && rowIndex >= 0)
			((RowField) rows.get(rowIndex)).setValue(value);
	}
	
	public void setRowType(String value) {
		if (rowIndex < rows.size() && rowIndex >= 0)
			((RowField) rows.get(rowIndex)).setType(value);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	@Override
	public void reset() {
		resetState();
	}
	
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected String resolveField(Field field) throws DriverException {
		
		// TransferredHeaders is answered only when requested. Otherwise the field falls through to
		// the base class.
		if (field.is("TransferredHeaders") && field.isRequested())
			return getTransferredHeaders();
		else if (field.is("Response")) {
			// A requested Response returns the stored value. A supplied Response is stored and
			// answered with an empty string.
			if (field.isRequested())
				return response;
			else {
				response = field.getValue();
				return "";
			}
		}
		
		return super.resolveField(field);
	}

	///////////////////////////////////////////////////////////////
	
	@Override
	public void forwardStatus(int progress, String event, String label) {
		if (delegate != null)
			delegate.onElement(progress, event, label);
	}
	
	@Override
	public void forwardMessage(int id, String message) {
		if (delegate != null)
			delegate.onValue(id, message);
	}
	
	@Override
	public void forwardFlags(String name, boolean[] data) {
		if (delegate != null)
			delegate.onSegment(name, data);
	}
	
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected void resetState() {
		// Headers and rows are replaced, not cleared, so setRowCount must be called again after a
		// reset. The sender and delegate are kept.
		super.resetState();
		url = null;
		username = null;
		headers = new Vector<>();
		password = null;
		rows = new Vector<>();
		rowIndex = -1;
		body = null;
		request = null;
		response = null;
	}

	/////////////////////////////////////////////////////////////////	

	class RowField {
		
		private String name;
		private String value;
		private String type;
		
		public void setValue(String value) {
			this.value = value;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

}

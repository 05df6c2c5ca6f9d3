/*
 * Iterates the rows of a query result that arrive either inline in the first JSON response or as
 * separately downloaded chunks. The constructor counts the inline rows under $.data.rowset. next()
 * walks those rows first, then, for each remaining chunk, polls until the chunk reaches state 2,
 * copies its bytes out under stateLock and parses them into row vectors. rowIndex is 1-based once
 * next() has succeeded, and getValue reads column index of row rowIndex - 1 from either the parsed
 * chunk rows or the response, converting the text for each column. getRowCount and getUpdateCount
 * read other fields of the same response.
 */
package DradaTix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

class ChunkResultSet extends AbstractChunkedResult implements ResultSet2{

	/**
	 * Position within the current row source: 0 before the first successful next(), then 1 for the
	 * first row, so readers subtract one.
	 */
	private int rowIndex;
	/**
	 * Rows available in the current source: the inline rowset count at first, then the size of
	 * each parsed chunk.
	 */
	private int rowCount;
	private ColumnMetadata[] columnMetadata;
	/**
	 * Stays null when there are no chunks. While it is null or empty, getValue reads from the
	 * response's inline rowset instead.
	 */
	private List<Vector> currentRows;
	private BindFormatter resultConverter;
	private ColumnValueConverter[] columnConverters;
	
	public ChunkResultSet(String requestId, JsonPathReader response,
			ColumnMetadata[] columnMetadata, boolean treatDecimalAsInt,
			String queryId, int maxThreads, RequestConfig requestConfig, SessionState sessionState) throws Exception{
		super(requestId, response, treatDecimalAsInt, queryId, maxThreads, requestConfig, sessionState);
		
		this.columnMetadata = columnMetadata;
		this.rowCount = 0;
		this.rowIndex = 0;
		resultConverter = requestConfig.getBindFormatter();
		//Attempt to pull a rowset from the first chunk
		if(this.response.hasPath("$.data.rowset")){
			this.response.moveTo("$.data.rowset");
			this.rowCount = this.response.getChildCount();
		}else{
			this.rowCount = 0;
		}
		//If a rowset was read, then set skip first chunk
		setSkipFirstChunk(rowCount > 0);

		//If we have chunks then instatiate currentRows - otherwise we're done
		if(this.chunks != null && this.chunks.length > 0){
			// Starts as an empty list, so getValue keeps reading inline rows until next() replaces
			// it with the first parsed chunk.
			currentRows = new ArrayList<>();
		}
		
		// Built after columnMetadata is assigned, because createColumnConverters reads it.
		columnConverters = createColumnConverters();	
	}
	
	@Override
	public boolean isChunkReady() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Stays within the current source while it has rows. For example, with 3 inline rows the
		// first three calls return here.
		if(nextRowInChunk())
			return true;
		else if(nextChunkIndex < chunks.length){ //If there is a next chunk
			Chunk nextChunk = chunks[nextChunkIndex];
			if ((session.getLogger() != null) && session.getLogLevel() >= 2) {
				StringBuilder sb = new StringBuilder();
				// Sizes are logged in KB, so a 2048-byte chunk is logged as 2, formatted by
				// sizeFormat.
				double sizeInKB = nextChunk.size / 1024.0;
				sb.append("Read Chunk#").append(nextChunk.index).append(
						" RowCount ").append(nextChunk.rowCount).append(", Size ").append(
						sizeFormat.format(sizeInKB)).append("(KB).");
				session.getLogger().log(2,
						LogLevel.SESSION.forConnection(session.getConnectionId()), sb.toString());
			}	
		}
		if(hasMoreChunks()){
			//Get current chunk
			Chunk currentChunk = chunks[nextChunkIndex];
			
			boolean hasTimeout = timeoutSec > 0;
			long startTime = System.currentTimeMillis();
			// The deadline scales with the number of download threads. With threadCount 4 and
			// timeoutSec 30 it is 120000 ms after startTime. It is enforced only when timeoutSec
			// is positive.
			long timeoutInMilliSec = startTime + (threadCount * timeoutSec * 1000);
			
			boolean isWaited = false;
			while(true){
				// A failure recorded in error is rethrown on every poll, so a failed download
				// surfaces without waiting out the deadline.
				if(error != null){
					throw error;
				}
				
				// The state check and the wait both run under the chunk's own monitor. waitOn is
				// given 20, after which the loop rechecks error, state and the deadline.
				synchronized(currentChunk){
					if(currentChunk.state == 2){ //If chunk state is chunk downloaded
						break;
					}
					//"wait" for the chunk to become downloaded
					SyncUtil.waitOn(currentChunk, 20);
					// Records that a wait happened, so the elapsed-time log below is written only
					// for chunks that were not ready at once.
					isWaited = true;
				}
				
				if(hasTimeout && System.currentTimeMillis() > timeoutInMilliSec){
					if(session.getLogger() != null && session.getLogLevel() >= 2){
						StringBuilder sb = new StringBuilder();
						sb.append("Retrieve Chunk#").append(currentChunk.index).append(" Timeout.");
						session.getLogger().log(2, LogLevel.SESSION.forConnection(session.getConnectionId()), sb.toString());
					}
					
					throw ErrorFactory
					.create(new MessageBuilder.SqlErrorInfoBuilder().message("Retrieved Chunk#{0} Timeout.",
							currentChunk.index).build());
				}
			}
			
			if(isWaited && session.getLogger() != null && session.getLogLevel() >= 2){
				StringBuilder sb = new StringBuilder();
				double sizeInKB = currentChunk.size / 1024.0;
				sb.append("Waited for Chunk#").append(currentChunk.index).append(" elapsed ")
				.append(System.currentTimeMillis() - startTime).append("(ms). Size: ")
				.append(sizeFormat.format(sizeInKB)).append("(KB).");
				session.getLogger().log(2, LogLevel.SESSION.forConnection(session.getConnectionId()), sb.toString());
			}
			
			int length = 0;
			// Under stateLock the chunk bytes are copied into the shared buffer, their cached size
			// is released and the chunk is cleared and released before nextChunkIndex advances.
			// The signal then lets threads waiting on stateLock see the new state.
			synchronized(stateLock){
				ChunkBuffer chunkData = currentChunk.data;
				length = chunkData.size();
				System.arraycopy(chunkData.getBytes(), 0, buffer, 0, length);
				releaseCachedBytes(chunkData.getCachedSize());
				chunkData.clear();
				currentChunk.release();
				nextChunkIndex++;
				SyncUtil.signal(stateLock); //notify all threads that an update has been made to state
			}
			
			// Parsing runs outside the lock on the copied bytes, which are decoded to text and fed
			// to a JSON array parser whose handler collects one Vector per row.
			RowCollector handler = new RowCollector();
			String textBuffer = StringUtils.fromBytes(buffer, 0, length);
			char[] charData = textBuffer.toCharArray();
			
			new JsonArrayParser(handler).feed(charData, 0, charData.length);
			currentRows = handler.getRows();
			rowCount = currentRows.size();
			// Restarts the row position for the new chunk. The call returns whether that chunk
			// yields a first row.
			rowIndex = 0;
			return nextRowInChunk();
		}
		
		// Reached only when no chunk is left. The pool is shut down and the field cleared, so
		// later calls skip this step.
		if(downloadPool != null){
			downloadPool.shutdown();
			downloadPool = null;
		}
		
		return false;
	}

	@Override
	public boolean isNullAt(int index) throws Exception {
		return false;
	}

	@Override
	public void close() throws Exception {
		// closed is set before cleanup. The pool field is nulled before shutdown, so code reading
		// downloadPool sees null rather than a pool that is stopping.
		this.closed = true;
		if(downloadPool != null){
			WorkerPool temp = downloadPool;
			downloadPool = null;
			temp.shutdown();
		}
		if(response != null){
			response.close();
		}
	}

	@Override
	public ColumnMetadata[] getMetaData() throws Exception {
		return columnMetadata;
	}

	@Override
	public Object getObject(int index) throws Exception {
		// Converts by the column's declared type, whereas callers of getValue may ask for a
		// different target type.
		return getValue(index, columnMetadata[index].getType());
	}

	@Override
	public Object getValue(int index, int type) throws Exception {
		Object val = null;
		//read the value from the response when no chunk rows are loaded
		if(currentRows == null || currentRows.size() == 0){
			// Builds a path such as $.data.rowset[0][2] for column 2 of the first row. A missing
			// path yields null.
			String txt = MessageFormatter.format("$.data.rowset[{0}][{1}]",
					new String[]{
							StringUtils.valueOf(rowIndex - 1),
							StringUtils.valueOf(index)
					});
			if(!response.hasPath(txt)){
				return null;
			}
			
			response.moveTo(txt);
			val = response.getValue();
			// A JSON null in the rowset maps to a Java null.
			if(response.isNull()){
				return null;
			}
		}else{
			val = currentRows.get(rowIndex - 1).get(index);
		}
		if(val == null)
			return null;

		// Columns without a converter, or a result with no converters at all, fall back to
		// convertValue on the raw text.
		if(columnConverters == null || columnConverters[index] == null){
			return convertValue(type, (String)val, treatDecimalAsInt);
		}
		
		switch(type){
		// This type code uses the zone-aware conversion with the column's scale.
		case 132183:
			return columnConverters[index].convertWithZone((String)val, columnMetadata[index].getScale());
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.DECIMAL:
			return columnConverters[index].convert((String)val, columnMetadata[index].getScale());
		// A VARCHAR request is converted by the column's declared type. Timestamps are formatted
		// by the column converter, while times and dates are first converted and then formatted by
		// the request's bind formatter.
		case Types.VARCHAR:
			int metaType = columnMetadata[index].getType();
			switch(metaType){
			case Types.TIMESTAMP:
				return columnConverters[index].format((String)val, columnMetadata[index].getScale());
			case Types.TIME:
			case Types.DATE:
				Object timestamp = columnConverters[index].convert((String)val, columnMetadata[index].getScale());
				return resultConverter.format(timestamp);
			default:
				return convertValue(type, (String)val, treatDecimalAsInt);
			}
		default:
			return convertValue(type, (String)val, treatDecimalAsInt);
		}
	}

	@Override
	public int getRowCount() {
		// Returns -1 when the response has no total. The same -1 is passed as the default when
		// parsing the value.
		if(!response.hasPath("$.data.total"))
			return -1;
		response.moveTo("$.data.total");
		return StringUtils.toInt(response.getValue(), -1);
	}

	@Override
	public int getColumnCount() throws Exception {
		return columnMetadata.length;
	}

	@Override
	public int getUpdateCount() throws Exception {
		// With no statement type the update count is reported as 0.
		if(!response.hasPath("$.data.statementTypeId"))
				return 0;
		
		response.moveTo("$.data.statementTypeId");
		int statementTypeId = StringUtils.toInt(response.getValue(), 0);
		
		switch(statementTypeId){
		case 0:
			return 0;
		// The sum over these five codes is clamped to Integer.MAX_VALUE by sumAffectedRows.
		case 12544:
		case 12800:
		case 13056:
		case 13312:
		case 13568:
			//these statement types report affected row counts
			return sumAffectedRows(response);
		// The range covers codes 24576 through 28671. Any other non-zero code gives -1.
		default:
			//statement types in this range report one status row per statement
			if(statementTypeId >= 24576 && statementTypeId < 28672)
				return countSuccessfulStatements(response); 
			return -1;
		}
	}

	@Override
	public void onSessionUpdate(SessionEvent event) {
	}

	/**
	 * Download events are not acted on here. next() learns of progress by polling each chunk's
	 * state and the error field.
	 */
	@Override
	public void onStarted(DownloadTask task) {
	}

	@Override
	public void onFinished(DownloadTask task) {
	}

	@Override
	public void onFailed(DownloadTask task) {
	}

	@Override
	public void onProgress(DownloadTask task, DownloadProgress progress) {
	}

	@Override
	public void onProgressDone(DownloadTask task, DownloadProgress progress) {
	}

	/**
	 * Linear search for the first column whose name matches. An unknown name returns null rather
	 * than throwing, and a found name reads from the current row just as getValue does.
	 */
	public Object getValueByName(String columnName, int type) throws Exception {
		int index = -1;
		//iterate over the columns to find the column name
		for(int i=0; i < columnMetadata.length; i++){
			if(StringUtils.isEqual(columnName, columnMetadata[i].getName())){
				index = i;
				break;
			}
		}
		
		if(index == -1) return null;
		
		return getValue(index, type);
	}
	
	private boolean nextRowInChunk(){
		// Advances only while rows remain, so rowIndex never exceeds rowCount. After the last row
		// it stays put and returns false.
		if(rowIndex < rowCount){
			rowIndex++;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns null when there is no metadata. Otherwise it returns one slot per column, left null
	 * where no converter is created for the column's sf_internaltype property.
	 */
	private ColumnValueConverter[] createColumnConverters() throws Exception{
		if(this.columnMetadata == null || this.columnMetadata.length == 0)
			return null;
		
		ColumnValueConverter[] converterList = new ColumnValueConverter[this.columnMetadata.length];
		
		for(int i = 0; i < columnMetadata.length; i++){
			String colInternalType = columnMetadata[i].getProperty("sf_internaltype");
			ColumnValueConverter resultConverter =
					ColumnValueConverter.create(colInternalType, session, context);
			if(resultConverter != null){
				converterList[i] = resultConverter;
			}
		}
		return converterList;
	}
	
	private int sumAffectedRows(JsonPathReader jr) throws Exception{
		// Accumulates in a long so that sums beyond the int range can be detected and clamped
		// below.
		long affectedRows = 0;
		//iterate over the dml results
		if(jr.hasPath("$.data.rowset")){
			jr.moveTo("$.data.rowset");
			
            int rowCount = jr.getChildCount();
            String jsonFormat = "$.data.rowset[{0}]";
            for (int i = 0; i < rowCount; i++) {
                String rowJsonFormat = MessageFormatter.format(jsonFormat,
                    new String[] { 
                		StringUtils.valueOf(i),
                });
                jr.moveTo(rowJsonFormat);
                int columnCount = jr.getChildCount();
                // Every cell of every row is added, and text that does not parse counts as 0
                // through the default. For example, rowset [[3,2],[5]] gives 10.
                for (int j = 0; j < columnCount; j++) {
                    String columnJsonFormat =
                            MessageFormatter.format("$.data.rowset[{0}][{1}]", new String[] {
                                                StringUtils.valueOf(i),
                                                StringUtils.valueOf(j),
                                        });
                    jr.moveTo(columnJsonFormat);
                    affectedRows += StringUtils.toLong(jr.getValue(), 0L);
                }
            }
        }			

		// Sums above Integer.MAX_VALUE are logged and clamped, so 3000000000 returns 2147483647.
		if (affectedRows > Integer.MAX_VALUE) {
            if (session.getLogger() != null) {
                session.getLogger().log(2,
                    LogLevel.SESSION.forConnection(session.getConnectionId()), MessageFormatter.format("The affected rows '{0}' exceed the limitation.", 
                            new String[] {affectedRows + ""}));
            }

            return Integer.MAX_VALUE;
        } else {
            return (int) affectedRows;
        }
	}
	
	private int countSuccessfulStatements(JsonPathReader jr) throws Exception{
		long affectedRows = 0;
		//count the status rows that report success
		String successStr = "successfully";
		
		if(jr.hasPath("$.data.rowset")){
			jr.moveTo("$.data.rowset");
			
            int rowCount = jr.getChildCount();
            String jsonFormat = "$.data.rowset[{0}]";
            for (int i = 0; i < rowCount; i++) {
                String rowJsonFormat = MessageFormatter.format(jsonFormat,
                		new String[] { 
                				StringUtils.valueOf(i),
                		});
                jr.moveTo(rowJsonFormat);
                
				// A row counts when its first item contains "successfully" in any letter case. For
				// example, three status rows of which two report success give 2.
				if(StringUtils.containsIgnoreCase(jr.getItemText(0), successStr))
					affectedRows++;
            }
        }			

		if (affectedRows > Integer.MAX_VALUE) {
            if (session.getLogger() != null) {
                session.getLogger().log(2,
                    LogLevel.SESSION.forConnection(session.getConnectionId()), MessageFormatter.format("The affected rows '{0}' exceed the limitation.", 
                            new String[] {affectedRows + ""}));
            }

            return Integer.MAX_VALUE;
        } else {
            return (int) affectedRows;
        }
	}
	
}

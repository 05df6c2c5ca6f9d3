/*
 * Reads query results as a forward-only row cursor over chunks. The first chunk's bytes come with
 * the constructor; each later chunk is waited for until its state is 2. A chunk is a stream of
 * blocks: a type 1 block gives the column description and per-column decoders, and type 3 blocks
 * are pages of rows. next() steps rowIndex through the current page and then pulls more pages from
 * the chunk stream. After that it copies the next ready chunk into the shared buffer under
 * stateLock and starts over on it.
 */
package DradaTix;

import java.sql.Types;

class ChunkedResultSet extends AbstractChunkedResult implements ResultSet2 {
  private int rowIndex = -1;
  private ColumnMetadata[] columns;
  private ResultHeader header;
  private Page currentPage;
  private TemporalConverter[] decoders;
  private ChunkStream chunkStream;

  public ChunkedResultSet(String queryId, String requestId, int threads, byte[] data, ColumnMetadata[] metadata, JsonPathReader jsonPathReader,
                          RequestConfig requestConfig, SessionState session, boolean treatDecimalAsInt) throws Exception {
    super(requestId, jsonPathReader, treatDecimalAsInt, queryId, threads, requestConfig, session);
    columns = metadata;
    nextChunkIndex = 0;
    prefetchThreads = threads;

    // Null or empty data counts as no first chunk.
    boolean skipFirstChunk = data == null ? false : data.length > 0;
    setSkipFirstChunk(skipFirstChunk);
    currentPage = openChunk(data);
  }

  @Override
  public boolean isChunkReady() throws Exception {
    return false;
  }

  @Override
  public boolean next() throws Exception {
    // Rows left in the current chunk are served first; only when they run out is the page released
    // and the next chunk taken.
    if (currentPage != null) {
      if (advanceBlock())
        return true;

      if (nextChunkIndex < chunks.length) {
        currentPage.release();

        boolean hasDebugState = session.getLogger() != null;
        if (hasDebugState && session.getLogLevel() >= 2) {
          Chunk chunk = chunks[nextChunkIndex];
          StringBuilder msg = new StringBuilder();
          msg.append("Read Chunk#").append(chunk.index).append(" RowCount ").append(chunk.rowCount).append(", Size ");

          double size = chunk.size / 1024.0;
          String formatted = sizeFormat.format(size);
          msg.append(formatted).append("(KB).");

          Object level = LogLevel.SESSION.forConnection(session.getConnectionId());
          session.getLogger().log(2, level, msg.toString());
        }
      }
    }

    if (hasMoreChunks()) {
      Chunk current = chunks[nextChunkIndex];
      boolean hasTimeout = timeoutSec > 0;
      long beginWaitMillis = System.currentTimeMillis();
      // The wait limit grows with threadCount: 4 threads and a 30 s timeout allow 120,000 ms from
      // the start of the wait.
      long timeoutMillis = beginWaitMillis + (threadCount * timeoutSec * 1000);
      boolean isWaited = false;

      // wait until the chunk reaches state 2
      while (true) {
        // An error stored by another thread ends the wait by being rethrown.
        if (error != null)
          throw error;

        synchronized (current) {
          if (current.state == 2)
            break;

          // Waits up to 20 ms per round on the chunk's monitor, then checks the error and the
          // timeout again.
          SyncUtil.waitOn(current, 20);
          isWaited = true;
        }

        if (hasTimeout && System.currentTimeMillis() > timeoutMillis) {
          if (session.getLogger() != null && session.getLogLevel() >= 2) {
            StringBuilder msg = new StringBuilder();
            msg.append("Retrieve Chunk#").append(current.index).append(" Timeout.");
            session.getLogger().log(2, LogLevel.SESSION.forConnection(session.getConnectionId()), msg.toString());
          }

          MessageBuilder errorMsg = new MessageBuilder.SqlErrorInfoBuilder().message("Retrieved Chunk#{0} Timeout.", Integer.valueOf(current.index)).build();
          throw ErrorFactory.create(errorMsg);
        }
      }

      if (isWaited && session.getLogger() != null && session.getLogLevel() >= 2) {
        long endWaitMillis = System.currentTimeMillis();
        StringBuilder msg = new StringBuilder();
        msg.append("Waited for Chunk#").append(current.index).append(" elapsed ");
        msg.append(endWaitMillis - beginWaitMillis).append("(ms). Size: ");

        double size = current.size / 1024.0;
        String formatted = sizeFormat.format(size);
        msg.append(formatted).append("(KB).");

        session.getLogger().log(2, LogLevel.SESSION.forConnection(session.getConnectionId()), msg.toString());
      }

      int length = 0;
      // Under stateLock the chunk's bytes are copied into buffer and its cached size released;
      // nextChunkIndex then moves on and waiters on stateLock are woken.
      synchronized (stateLock) {
        ChunkBuffer chunkBuffer = current.data;
        length = chunkBuffer.size();
        byte[] bytes = chunkBuffer.getBytes();
        System.arraycopy(bytes, 0, buffer, 0, length);

        long cacheBytes = chunkBuffer.getCachedSize();
        releaseCachedBytes(cacheBytes);
        chunkBuffer.clear();

        current.release();
        ++nextChunkIndex;
        SyncUtil.signal(stateLock);
      }

      // The chunk is parsed from the copy in buffer, and rowIndex restarts before the first row.
      chunkStream = new ChunkStream(buffer, 0, length);
      currentPage = readChunk(chunkStream);
      rowIndex = -1;

      return advanceBlock();
    }

    // No chunks remain: the pool is shut down, and the stream, header and page are released.
    if (downloadPool != null) {
      downloadPool.shutdown();
      downloadPool = null;
    }

    clearChunkState();

    return false;
  }

  @Override
  public boolean isNullAt(int index) throws Exception {
    return false;
  }

  @Override
  public void close() throws Exception {
    // Teardown order is parsed state, download pool, response, then chunk layout; the pool field
    // is cleared before shutdown runs.
    closed = true;
    clearChunkState();
    chunkStream = null;
    decoders = null;

    if (downloadPool != null) {
      WorkerPool downloader = downloadPool;
      downloadPool = null;
      downloader.shutdown();
    }

    if (response != null)
      response.close();

    if (chunkLayout != null) {
      chunkLayout.cancel();
      chunkLayout.clear();
    }

    buffer = null;
    chunks = null;
  }

  @Override
  public ColumnMetadata[] getMetaData() throws Exception {
    return columns;
  }

  @Override
  public Object getObject(int index) throws Exception {
    ColumnMetadata column = columns[index];
    int columnType = column.getType();

    return getValue(index, columnType);
  }

  @Override
  public Object getValue(int columnIndex, int columnType) throws Exception {
    // A missing column reader or a null cell gives null.
    RowReader accessor = currentPage.getColumn(columnIndex);
    if (accessor == null || accessor.isNull(rowIndex))
      return null;

    Object value = null;

    if (decoders != null && decoders[columnIndex] != null) {
      // For these types a column with a decoder is converted straight by type and skips
      // convertValue; other types use the decoder's object and then convertValue.
      if (columnType == Types.VARCHAR || columnType == Types.TIME || columnType == Types.DATE || columnType == Types.TIMESTAMP || columnType == Types.DECIMAL
          || columnType == 132183)
        return decoders[columnIndex].convertByType(rowIndex, columnType, accessor);

      value = decoders[columnIndex].getObject(rowIndex, accessor);
    } else
      value = accessor.getValue(rowIndex);

    if (value == null)
      return null;

    return convertValue(columnType, value, treatDecimalAsInt);
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getRowCount() {
    return -1;
  }

  @Override
  public void onEvent(Event event) {
  }

  @Override
  public void onStart(ListenerContext context) {
  }

  @Override
  public void onStop(ListenerContext context) {
  }

  @Override
  public void onRetry(ListenerContext context) {
  }

  @Override
  public void onBegin(ListenerContext context, ListenerStatus status) {
  }

  @Override
  public void onEnd(ListenerContext context, ListenerStatus status) {
  }

  /**
   * Releases stream, header and page if present but leaves the fields set.
   */
  private void clearChunkState() {
    if (chunkStream != null)
      chunkStream.release();

    if (header != null)
      header.release();

    if (currentPage != null)
      currentPage.release();
  }

  /**
   * Moves rowIndex to the next row and loads further type 3 pages when the page is used up; no
   * block, or another block type, ends the chunk. With 10 rows and rowIndex 9, 9 + 1 < 10 fails
   * and the next block is read.
   */
  private boolean advanceBlock() throws Exception {
    boolean hasNext = false;
    while (true) {
      if (currentPage.rows != null && rowIndex + 1 < currentPage.getRowCount()) {
        hasNext = true;
        break;
      }

      RawBlock rawBlock = chunkStream.nextBlock();
      if (rawBlock == null)
        break;

      // only blocks of type 3 carry rows
      BlockHeader header = rawBlock.getHeader();
      if (header.getType() != 3)
        break;

      currentPage = chunkStream.readPage(header, rawBlock.getOffset(), rawBlock.getLength(), this.header);
      // nextChunkIndex already points past the chunk being read, so its rows are added to the
      // entry before it.
      if (nextChunkIndex > 0)
        chunks[nextChunkIndex - 1].rowCount += (int) currentPage.getRowCount();
      rowIndex = -1;
    }

    if (hasNext)
      ++rowIndex;

    return hasNext;
  }

  private Page openChunk(byte[] data) throws Exception {
    chunkStream = new ChunkStream(data);
    return readChunk(chunkStream);
  }

  /**
   * Reads the first two blocks of a chunk. The first is parsed as the header only if none exists
   * yet and it is type 1, and is otherwise passed over. The second must be type 3 to become the
   * page; otherwise null is returned.
   */
  private Page readChunk(ChunkStream chunkStream) throws Exception {
    Page page = null;
    RawBlock rawBlock = chunkStream.nextBlock();
    if (rawBlock == null)
      return page;

    // a block of type 1 holds the column description
    BlockHeader blockHeader = rawBlock.getHeader();
    if (header == null && blockHeader.getType() == 1) {
      header = this.chunkStream.readHeader(blockHeader);

      // Decoders are built once, from the first header; a column for which create returns null
      // keeps a null slot.
      if (decoders == null) {
        int columnCount = header.getColumnCount();
        decoders = new TemporalConverter[columnCount];

        for (int index = 0; index < columnCount; ++index) {
          TemporalConverter decoder = TemporalConverter.create(header.getColumn(index), session, context);
          if (decoder != null)
            decoders[index] = decoder;
        }
      }
    }

    rawBlock = chunkStream.nextBlock();
    if (rawBlock == null)
      return page;

    blockHeader = rawBlock.getHeader();
    if (blockHeader.getType() != 3)
      return page;

    page = chunkStream.readPage(blockHeader, rawBlock.getOffset(), rawBlock.getLength(), header);
    if (nextChunkIndex > 0)
      chunks[nextChunkIndex - 1].rowCount += (int) page.getRowCount();

    return page;
  }
}

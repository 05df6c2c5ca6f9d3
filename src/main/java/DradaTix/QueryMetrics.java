package DradaTix;

import java.util.concurrent.atomic.AtomicLong;

/** What a connection's queries did: the rows their results held. */
class QueryMetrics {
    private final AtomicLong rowsRead = new AtomicLong();

    void addRowsRead(long rows) {
        rowsRead.addAndGet(rows);
    }

    long getRowsRead() {
        return rowsRead.get();
    }
}

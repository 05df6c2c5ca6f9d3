package DradaTix;

/**
 * Tracks round-trip samples. A zero smoothedRtt or rttVar means no sample yet, so the getters
 * return provisional values.
 */
class RttEstimator {
    private int minRtt = Integer.MAX_VALUE;
    private int smoothedRtt = 0;
    private int rttVar;
    private int latestRtt;
    private long startTimeMillis = 0;

    /*
    * Update parameters with sample
    * side effect is to set start time on first invocation
    */
    public void onSample(int latestRtt, int ackDelay) {
        // Set the start time the first time we get a sample
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }

        // RTT parameters
        this.latestRtt = latestRtt;
        minRtt = Math.min(minRtt, latestRtt);
        // A zero first sample leaves smoothedRtt at 0, so the next sample is treated as the first
        // again.
        if (smoothedRtt == 0) {
            smoothedRtt = latestRtt;
            rttVar = latestRtt / 2;
        } else {
            // Subtract the ack delay only if the result stays above minRtt
            int adjustedAckDelay = (minRtt + ackDelay <= this.latestRtt) ? this.latestRtt - ackDelay : latestRtt;
            int rttVarSample = Math.abs(smoothedRtt - adjustedAckDelay);
            // For example, smoothed 100, var 50, adjusted sample 130: var becomes (150+30)/4 = 45
            // and smoothed (700+130)/8 = 103 after integer division.
            rttVar = (rttVar * 3 + rttVarSample)/4;
            smoothedRtt = (smoothedRtt * 7 + adjustedAckDelay)/8;
        }
    }

    /*
    * Compute the timeout: smoothed RTT plus four times the variance
    * (at least 1 msec) plus the given jitter
    */
    public long computeTimeout(long randomJitter) {
        // For example, smoothed 103, var 45 gives 103 + 180 + jitter. Before any sample it is 333
        // + 664 + jitter.
        int varianceFactor = Math.max(4 * getRttVar(), 1);
        return this.getSmoothedRtt() + varianceFactor + randomJitter;
    }

    /*
     * Get smoothed RTT; return provisional value if not set
     */
    public int getSmoothedRtt() {
        if (smoothedRtt == 0) {
            return 333; 
        }
        return smoothedRtt;
    }

    /**
     * Return rolling variance with average of 1/4 diffs; provisional value if not set
     */
    public int getRttVar() {
        if (rttVar == 0) {
            return 166; 
        }
        return rttVar;
    }

    public int getLatestRtt() {
        return latestRtt;
    }

    public long getStartTime() {
        return startTimeMillis;
    }

    @Override
    public String toString() {
        return "[RTT]: min_rtt(" + minRtt + "), smoothed_rtt(" + smoothedRtt + "), rttvar(" + rttVar + "), latest_rtt(" + latestRtt + ")";
    }
}

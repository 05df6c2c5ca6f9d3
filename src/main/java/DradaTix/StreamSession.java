package DradaTix;

import java.util.Vector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A QUIC connection as its flow controller and ACK tracker see it: the RTT estimate,
 * the log, and the frames queued for sending.
 */
class StreamSession {
    final Logger logger = LoggerFactory.getLogger(StreamSession.class);
    final RttEstimator rttEstimator = new RttEstimator();
    final Vector<ProtocolElement> sendQueue = new Vector<>();
    FlowController flowController;

    public RttEstimator getRttEstimator() {
        return rttEstimator;
    }

    public void log(String message) {
        logger.debug(message);
    }

    // Queues a MAX_DATA frame with the connection's new receive window, if one is due.
    public void sendWindowUpdate(boolean stream, long streamId) {
        long window = flowController.getReceiveWindow();
        if (window > 0) {
            MaxDataFrame f = new MaxDataFrame();
            f.maximumData = window;
            sendQueue.add(f);
        }
    }
}

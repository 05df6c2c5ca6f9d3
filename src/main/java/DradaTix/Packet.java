package DradaTix;

/** A received QUIC packet as the ACK tracker sees it. */
interface Packet {
    long getPacketNumber();

    boolean isAckEliciting();
}

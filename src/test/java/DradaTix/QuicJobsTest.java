package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class QuicJobsTest {

    /**
     * Spaces are only for readability; they are stripped before parsing, so "19 4123 01" is three
     * frames' worth of bytes.
     */
    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /**
     * All frames are written into one buffer back to back, the same way they would share a packet.
     */
    static byte[] encode(List<ProtocolElement> frames) {
        PacketBuffer b = new PacketBuffer();
        for (ProtocolElement f : frames)
            f.writeTo(b);
        return b.toByteArray();
    }

    /**
     * A received packet needs only a number and the ack-eliciting flag for the tracker.
     */
    static Packet packet(long num) {
        return new Packet() {
            public long getPacketNumber() { return num; }
            public boolean isAckEliciting() { return true; }
        };
    }

    @Test
    void everyFrameTypeRoundTrips() {
        AckFrame ack = new AckFrame();
        ack.ranges = new long[] {5, 6, 1, 3};
        ack.ackDelay = 300;
        AckFrame ecn = new AckFrame();
        ecn.type = 3;
        // 100000 and 70000 are above 16383, so they take the 4-byte varint form. 1L << 40 below
        // takes the 8-byte form.
        ecn.ranges = new long[] {100000, 100000};
        ecn.ecnCounts = new long[] {1, 2, 70000};
        ResetStreamFrame reset = new ResetStreamFrame();
        reset.streamId = 4; reset.errorCode = 9; reset.finalSize = 20000;
        StopSendingFrame stop = new StopSendingFrame();
        stop.streamId = 8; stop.errorCode = 1;
        CryptoFrame crypto = new CryptoFrame();
        crypto.offset = 70; crypto.data = new byte[] {1, 2, 3};
        NewTokenFrame token = new NewTokenFrame();
        token.token = new byte[] {9, 9};
        MaxDataFrame maxData = new MaxDataFrame();
        maxData.maximumData = 1L << 40;
        MaxStreamDataFrame maxStreamData = new MaxStreamDataFrame();
        maxStreamData.streamId = 3; maxStreamData.maximumData = 65536;
        MaxStreamsFrame maxStreams = new MaxStreamsFrame();
        maxStreams.type = 0x13; maxStreams.maximumStreams = 100;
        DataBlockedFrame dataBlocked = new DataBlockedFrame();
        dataBlocked.maximumData = 5000;
        StreamDataBlockedFrame streamBlocked = new StreamDataBlockedFrame();
        streamBlocked.streamId = 2; streamBlocked.maximumData = 6000;
        StreamsBlockedFrame streamsBlocked = new StreamsBlockedFrame();
        streamsBlocked.type = 0x17; streamsBlocked.maximumStreams = 7;
        NewConnectionIdFrame newId = new NewConnectionIdFrame();
        newId.seqNum = 2; newId.retirePriorTo = 1; newId.connId = new byte[] {1, 2, 3, 4}; newId.resetToken = new byte[16];
        RetireConnectionIdPacket retire = new RetireConnectionIdPacket();
        retire.seqNum = 300;
        PathChallengeFrame challenge = new PathChallengeFrame();
        challenge.challengeData = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        PathResponseFrame response = new PathResponseFrame();
        response.payload = challenge.challengeData;
        ConnectionCloseFrame quicClose = new ConnectionCloseFrame(0x1c);
        quicClose.errorCode = 7; quicClose.frameType = 6; quicClose.reasonPhrase = "bad crypto";
        ConnectionCloseFrame appClose = new ConnectionCloseFrame(0x1d);
        appClose.errorCode = 0x100; appClose.reasonPhrase = "bye";
        // Each frame type appears exactly once, so the parse must split the buffer at the right
        // boundaries with no length markers between frames.
        List<ProtocolElement> frames = List.of(new PaddingFrame(), new PingFrame(), ack, ecn, reset, stop, crypto, token,
                new StreamMessage(4, 1000, 2, new byte[] {7, 8}, true), maxData, maxStreamData, maxStreams, dataBlocked,
                streamBlocked, streamsBlocked, newId, retire, challenge, response, quicClose, appClose, new HandshakeDoneFrame());

        byte[] wire = encode(frames);
        Vector parsed = ProtocolElement.parseAll(wire);

        assertEquals(frames.size(), parsed.size());
        int total = 0;
        for (int i = 0; i < frames.size(); i++) {
            ProtocolElement f = (ProtocolElement) parsed.get(i);
            assertSame(frames.get(i).getClass(), f.getClass());
            assertEquals(frames.get(i).getType(), f.getType());
            // Re-encoding each parsed frame must give the same bytes, so no field is dropped or
            // widened on the way back.
            assertArrayEquals(encode(List.of(frames.get(i))), encode(List.of(f)), f.getClass().getSimpleName());
            total += f.encodedSize();
        }
        // The sizes the frames report must add up to the bytes actually written.
        assertEquals(wire.length, total);
        // Index 19 is quicClose, the 0x1c frame that carries a frame type before its reason.
        assertEquals("bad crypto", ((ConnectionCloseFrame) parsed.get(19)).reasonPhrase);
    }

    @Test
    void framesFollowTheRfc9000WireFormat() {
        // RFC 9000 A.1: the 8-byte variable-length integer 0xc2197c5eff14e88c
        Vector f = ProtocolElement.parseAll(hex("10 c2197c5eff14e88c"));
        assertEquals(151288809941952652L, ((MaxDataFrame) f.get(0)).maximumData);

        // RETIRE_CONNECTION_ID carries a variable-length sequence number
        f = ProtocolElement.parseAll(hex("19 4123 01"));
        assertEquals(0x123, ((RetireConnectionIdPacket) f.get(0)).seqNum);
        assertInstanceOf(PingFrame.class, f.get(1));
        // One type byte plus the 8 data bytes gives 9.
        assertEquals(9, ((PathResponseFrame) ProtocolElement.parseAll(hex("1b 0102030405060708")).get(0)).encodedSize());

        // ACK: largest 6, delay 0, one more range, first range 1 (5..6), gap 0, length 2 (1..3)
        AckFrame ack = (AckFrame) ProtocolElement.parseAll(hex("02 06 00 01 01 00 02")).get(0);
        assertArrayEquals(new long[] {5, 6, 1, 3}, ack.ranges);
        // 2 lies in 1..3; 4 falls in the gap between 3 and 5.
        assertTrue(ack.isAcknowledged(2) && !ack.isAcknowledged(4));
        // a range count beyond what the frame carries is refused before the ranges are allocated
        assertThrows(DriverException.class, () -> ProtocolElement.parseAll(hex("02 06 00 c000000040000000 01")));

        // STREAM with LEN and no OFF: a zero length ends the frame, and it re-encodes unchanged
        byte[] wire = hex("0a 04 00 01 0a 04 02 6869");
        f = ProtocolElement.parseAll(wire);
        assertEquals(3, f.size());
        assertEquals(0, ((StreamMessage) f.get(0)).data.length);
        assertInstanceOf(PingFrame.class, f.get(1));
        assertArrayEquals(wire, encode(List.of((ProtocolElement) f.get(0), (ProtocolElement) f.get(1), (ProtocolElement) f.get(2))));
        // without LEN the data runs to the end of the packet
        StreamMessage last = (StreamMessage) ProtocolElement.parseAll(hex("0c 01 05 616263")).get(0);
        assertEquals(5, last.offset);
        assertEquals("abc", new String(last.data));
    }

    @Test
    void transportParametersRoundTrip() {
        TransportParameters tp = new TransportParameters();
        tp.originalDestinationConnectionId = new byte[] {1, 2, 3};
        tp.statelessResetToken = new byte[16];
        tp.initialSourceConnectionId = new byte[] {4, 5};
        tp.retrySourceConnectionId = new byte[] {6, 7, 8};
        tp.maxIdleTimeout = 10000;
        tp.initialMaxData = 1 << 20;
        tp.ackDelayExponent = 5;
        tp.maxAckDelay = 40;
        tp.disableActiveMigration = true;
        tp.activeConnectionIdLimit = 8;
        tp.versionInformation = 1;
        tp.otherVersions = new long[] {1, 0x6b3343cfL};

        byte[] wire = tp.encode();
        // RFC 9000 §18: id, length and value as varints
        String spaced = HexFormat.ofDelimiter(" ").formatHex(wire);
        // 0x67 0x10 is the 2-byte varint 0x2710 = 10000. 0x80 0x10 0x00 0x00 is the 4-byte varint
        // 0x100000 = 1 << 20.
        for (String param : new String[] {"01 02 67 10", "04 04 80 10 00 00", "00 03 01 02 03", "0f 02 04 05", "10 03 06 07 08"})
            assertTrue(spaced.contains(param), param + " in " + spaced);
        TransportParameters back = new TransportParameters();
        back.decode(wire);

        assertEquals(tp.toString(), back.toString());
        assertArrayEquals(new byte[] {4, 5}, back.initialSourceConnectionId);
        assertArrayEquals(new byte[] {6, 7, 8}, back.retrySourceConnectionId);
        // A length of 5 with only one value byte present must be refused.
        assertThrows(DriverException.class, () -> back.decode(hex("00 05 01")));
        // max_ack_delay 25 is RFC 9000's default: left out, and read back as 25
        tp.maxAckDelay = 25;
        TransportParameters omitted = new TransportParameters();
        omitted.decode(tp.encode());
        assertEquals(25, omitted.maxAckDelay);
    }

    @Test
    void ackTrackerBuildsRangesAndDelay() throws Exception {
        AckTracker tracker = new AckTracker(new StreamSession());
        // With nothing received there is nothing to acknowledge.
        assertNull(tracker.generateAckFrame(false));
        long start = System.currentTimeMillis();
        for (long n = 1; n <= 3; n++)
            tracker.onPacketReceived(packet(n));
        Thread.sleep(40);
        AckFrame first = tracker.generateAckFrame(true);
        long elapsedMicros = (System.currentTimeMillis() - start) * 1000;
        assertArrayEquals(new long[] {1, 3}, first.ranges);
        // microseconds since the largest packet, scaled by 2^-ack_delay_exponent (3)
        assertTrue(first.ackDelay >= 39000 >> 3 && first.ackDelay <= elapsedMicros >> 3, "delay " + first.ackDelay);
        // No packet arrived since the last frame, so none is produced.
        assertNull(tracker.generateAckFrame(true));

        tracker.onPacketReceived(packet(5));
        tracker.onPacketReceived(packet(6));
        // A duplicate packet number adds nothing to the ranges.
        tracker.onPacketReceived(packet(6));
        AckFrame second = tracker.generateAckFrame(true);
        // Ranges are low/high pairs with the largest first. 1..3 is still reported until the peer
        // confirms it.
        assertArrayEquals(new long[] {5, 6, 1, 3}, second.ranges);
        assertEquals(6, second.getLargestAcknowledged());

        // Once the ACK carrying 1..3 is itself acknowledged, that range is no longer repeated.
        tracker.onAckFrame(new long[] {1, 3});
        tracker.onPacketReceived(packet(7));
        assertArrayEquals(new long[] {5, 7}, tracker.generateAckFrame(false).ranges);
    }

    @Test
    void ackTrackerDropsOldRangesThatDoNotFit() {
        AckTracker tracker = new AckTracker(new StreamSession());
        // Even numbers only, so each of the 600 packets is a range of its own.
        for (long n = 0; n < 1200; n += 2)
            tracker.onPacketReceived(packet(n));
        AckFrame ack = tracker.generateAckFrame(false);
        // Not all 600 ranges fit, so the frame keeps only as many as MAX_SIZE allows.
        assertTrue(ack.ranges.length < 1200 && ack.encodedSize() <= AckFrame.MAX_SIZE);
        assertEquals(1198, ack.getLargestAcknowledged());
        tracker.onPacketReceived(packet(1201));
        AckFrame next = tracker.generateAckFrame(false);
        assertEquals(1201, next.getLargestAcknowledged());
        // The oldest ranges are the ones dropped; packet 0 is no longer reported.
        assertFalse(next.isAcknowledged(0));
    }

    @Test
    void flowControlSendsWindowUpdatesAndAutoTunes() {
        StreamSession conn = new StreamSession();
        FlowControlledStream fc = new FlowControlledStream(conn, 100, 1000);

        fc.updateSendWindow(50);
        fc.addBytesSent(30);
        assertEquals(20, fc.getAvailableWindow());
        fc.addBytesSent(20);
        // Blocking is reported once per send limit; the second call at the same offset returns
        // false.
        assertTrue(fc.tryBlock());
        assertFalse(fc.tryBlock());
        assertEquals(50, fc.getBlockedOffset());

        fc.addBytesRead(70);
        // 70 bytes read with no RTT sample yet queues no window update.
        assertTrue(conn.sendQueue.isEmpty());
        // 80 of 100 read within one RTT: the window doubles and MAX_DATA goes out
        conn.getRttEstimator().onSample(1000, 0);
        fc.addBytesRead(10);
        assertEquals(1, conn.sendQueue.size());
        assertEquals(80 + 200, ((MaxDataFrame) conn.sendQueue.get(0)).maximumData);

        // The next update advertises 1000 beyond the bytes read, the constructor's second
        // argument, not 5000.
        fc.increaseWindow(5000);
        fc.addBytesRead(200);
        assertEquals(280 + 1000, ((MaxDataFrame) conn.sendQueue.get(1)).maximumData);
    }
}

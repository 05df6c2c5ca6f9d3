/*
 * Holds QUIC transport parameters and converts them to and from a wire form of identifier, length
 * and value entries. encode writes the current fields into a PacketBuffer, leading with a randomly
 * numbered filler entry and omitting values that are default or empty. decode resets the limits to
 * zero, then overwrites each field whose identifier it meets and skips unknown ones. Because the
 * fields are public and mutable, one instance can hold either this side's settings or a peer's
 * decoded settings, and toString renders all of them.
 */
package DradaTix;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

class TransportParameters {
    /**
     * Empty arrays mean absent: encode writes a connection-ID entry only when its array is
     * non-empty.
     */
    public byte[] originalDestinationConnectionId = Constants.EMPTY_BYTES;
    public int maxIdleTimeout = 30000;
    /**
     * Encoded only when it is exactly 16 bytes long.
     */
    public byte[] statelessResetToken = Constants.EMPTY_BYTES;
    public int maxUdpPayloadSize = 1252;
    public int initialMaxData = 786432;
    public int initialMaxStreamDataBidiLocal = 524288;
    public int initialMaxStreamDataBidiRemote = 524288;
    public int initialMaxStreamDataUni = 524288;
    public int initialMaxStreamsBidi = 100;
    public int initialMaxStreamsUni = 100;
    public int ackDelayExponent = 3;
    public int maxAckDelay = 25;
    public boolean disableActiveMigration = false;
    /**
     * Never encoded. decode skips identifier 0x0d without storing it, so this field stays 0.
     */
    public int preferredAddress = 0;
    public int activeConnectionIdLimit = 4;
    public byte[] initialSourceConnectionId = Constants.EMPTY_BYTES;
    public byte[] retrySourceConnectionId = Constants.EMPTY_BYTES;
    /**
     * -1 marks that no version information is set. encode emits it only when the value is positive
     * and otherVersions holds more than one entry.
     */
    public long versionInformation = -1;

    public long[] otherVersions = new long[0];

    public byte[] encode() {
        PacketBuffer buf = new PacketBuffer();

        // The first entry's identifier is 27 plus 31 times a random 0 to 99, for example 27 + 31 *
        // 5 = 182. QUIC reserves identifiers of this form so that a peer ignores them.
        int length = 27;
        length += 31 * ThreadLocalRandom.current().nextInt(100);

        // A random value length from 0 to 15 is written as the entry's length, followed by the
        // bytes of a random string created from that length.
        int version = ThreadLocalRandom.current().nextInt(16);
        buf.writeVarInt(length);
        buf.writeVarInt(version);
        buf.writeBytes(StringUtils.toBytes(StringUtils.createRandom(version)));

        // The limits are always written, in this order: stream data, connection data, stream
        // counts, idle timeout and payload size.
        buf.writeParameter(0x05L, initialMaxStreamDataBidiLocal);
        buf.writeParameter(0x06L, initialMaxStreamDataBidiRemote);
        buf.writeParameter(0x07L, initialMaxStreamDataUni);
        buf.writeParameter(0x04L, initialMaxData);

        buf.writeParameter(0x08L, initialMaxStreamsBidi);
        buf.writeParameter(0x09L, initialMaxStreamsUni);

        buf.writeParameter(0x01L, maxIdleTimeout);
        buf.writeParameter(0x03L, maxUdpPayloadSize);

        // Written only when they differ from 25 and 3, so those default values are left implicit.
        if (maxAckDelay != 25) {
            buf.writeParameter(0x0bL, maxAckDelay);
        }
        if (ackDelayExponent != 3) {
            buf.writeParameter(0x0aL, ackDelayExponent);
        }
        // A flag entry: identifier 0x0c with zero length and no value. decode rejects any other
        // length for it.
        if (disableActiveMigration) {
            buf.writeVarInt(0x0c);
            buf.writeVarInt(0);
        }
        if (statelessResetToken.length == 16) {
            buf.writeVarInt(0x02);
            buf.writeVarInt(16);
            buf.writeBytes(statelessResetToken);
        }
        if (originalDestinationConnectionId.length > 0) {
            buf.writeVarInt(0x00);
            buf.writeLengthPrefixed(originalDestinationConnectionId);
        }
        buf.writeParameter(0x0eL, activeConnectionIdLimit);
        if (initialSourceConnectionId.length > 0) {
            buf.writeVarInt(0x0f);
            buf.writeLengthPrefixed(initialSourceConnectionId);
        }
        if (retrySourceConnectionId.length > 0) {
            buf.writeVarInt(0x10);
            buf.writeLengthPrefixed(retrySourceConnectionId);
        }

        // The entry length is 4 bytes for the chosen version plus 4 per other version, so two
        // other versions give 12.
        if (versionInformation > 0L && otherVersions.length > 1) {
            buf.writeVarInt(0x11);
            buf.writeVarInt(4 * otherVersions.length + 4);
            buf.writeUInt32(versionInformation);
            for (int i = 0; i < otherVersions.length; i++) {
                buf.writeUInt32(otherVersions[i]);
            }
        }

        return buf.toByteArray();
    }

    public void decode(byte[] data) {
        PacketBuffer buf = new PacketBuffer(data);

        // Resetting before parsing makes any limit the peer omits read as 0, and the payload size
        // as 65527. The ack settings, connection IDs, migration flag and version fields keep their
        // prior values when absent.
        maxIdleTimeout = 0;
        maxUdpPayloadSize = 65527;
        initialMaxData = 0;
        initialMaxStreamDataBidiLocal = 0;
        initialMaxStreamDataBidiRemote = 0;
        initialMaxStreamDataUni = 0;
        initialMaxStreamsBidi = 0;
        initialMaxStreamsUni = 0;
        activeConnectionIdLimit = 0;

        while (buf.remaining() > 0) {
            // Each entry starts with its identifier as a variable-length integer, and the loop
            // runs until no bytes remain.
            int type = (int) buf.readVarLong();
            switch (type) {
            case 0x00:
                // readLength checks the declared length against the remaining bytes before they
                // are read.
                this.originalDestinationConnectionId = buf.readBytes(readLength(buf));
                break;
            case 0x01:
                // Numeric values come from readParameterValue and are narrowed to int.
                this.maxIdleTimeout = (int) buf.readParameterValue();
                break;
            case 0x02:
                this.statelessResetToken = buf.readBytes(readLength(buf));
                break;
            case 0x03:
                this.maxUdpPayloadSize = (int) buf.readParameterValue();
                break;
            case 0x04:
                this.initialMaxData = (int) buf.readParameterValue();
                break;
            case 0x05:
                this.initialMaxStreamDataBidiLocal = (int) buf.readParameterValue();
                break;
            case 0x06:
                this.initialMaxStreamDataBidiRemote = (int) buf.readParameterValue();
                break;
            case 0x07:
                this.initialMaxStreamDataUni = (int) buf.readParameterValue();
                break;
            case 0x08:
                this.initialMaxStreamsBidi = (int) buf.readParameterValue();
                break;
            case 0x09:
                this.initialMaxStreamsUni = (int) buf.readParameterValue();
                break;
            case 0x0a:
                this.ackDelayExponent = (int) buf.readParameterValue();
                break;
            case 0x0b:
                this.maxAckDelay = (int) buf.readParameterValue();
                break;
            case 0x0c:
                long l1 = buf.readVarLong();
                if (l1 != 0L) {
                    throw new DriverException(-1, "wrong length for disable_active_migration");
                }
                this.disableActiveMigration = true;
                break;
            case 0x0d:
                // preferred_address is read and skipped
                int l2 = readLength(buf);
                buf.readBytes(l2);
                break;
            case 0x0e:
                this.activeConnectionIdLimit = (int) buf.readParameterValue();
                break;
            case 0x0f:
                this.initialSourceConnectionId = buf.readBytes(readLength(buf));
                break;
            case 0x10:
                this.retrySourceConnectionId = buf.readBytes(readLength(buf));
                break;
            case 0x11: {
                // The version entry is parsed from its own buffer: a 4-byte chosen version, then
                // one 4-byte version per remaining group. A 12-byte entry gives versionInformation
                // plus two otherVersions, and trailing bytes short of 4 are ignored.
                PacketBuffer vbuf = new PacketBuffer(buf.readBytes(readLength(buf)));
                this.versionInformation = vbuf.readUInt32();
                this.otherVersions = new long[vbuf.remaining() / 4];
                for (int i = 0; i < otherVersions.length; i++) {
                    otherVersions[i] = vbuf.readUInt32();
                }
                break;
            }
            default: {
                // other parameters are read and skipped
                int el = readLength(buf);
                buf.readBytes(el);
                break;
            }
            }
        }
    }

    private static int readLength(PacketBuffer buf) {
        long len = buf.readVarLong();
        // Rejects negative lengths and any longer than the bytes left, so a malformed entry fails
        // with DriverException before readBytes runs.
        if (len < 0L || len > buf.remaining()) {
            throw new DriverException(-1, "transport parameter length exceeds remaining data");
        }
        return (int) len;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("original_destination_connection_id(");
        // Byte arrays are printed as hex.
        sb.append(StringUtils.toHex(this.originalDestinationConnectionId, false));
        sb.append(") ");
        sb.append("max_idle_timeout(");
        sb.append(this.maxIdleTimeout);
        sb.append(") ");
        sb.append("stateless_reset_token(");
        sb.append(StringUtils.toHex(this.statelessResetToken, false));
        sb.append(") ");
        sb.append("max_udp_payload_size(");
        sb.append(this.maxUdpPayloadSize);
        sb.append(") ");
        sb.append("initial_max_data(");
        sb.append(this.initialMaxData);
        sb.append(") ");
        sb.append("initial_max_stream_data_bidi_local(");
        sb.append(this.initialMaxStreamDataBidiLocal);
        sb.append(") ");
        sb.append("initial_max_stream_data_bidi_remote(");
        sb.append(this.initialMaxStreamDataBidiRemote);
        sb.append(") ");
        sb.append("initial_max_stream_data_uni(");
        sb.append(this.initialMaxStreamDataUni);
        sb.append(") ");
        sb.append("initial_max_streams_bidi(");
        sb.append(this.initialMaxStreamsBidi);
        sb.append(") ");
        sb.append("initial_max_streams_uni(");
        sb.append(this.initialMaxStreamsUni);
        sb.append(") ");
        sb.append("ack_delay_exponent(");
        sb.append(this.ackDelayExponent);
        sb.append(") ");
        sb.append("max_ack_delay(");
        sb.append(this.maxAckDelay);
        sb.append(") ");
        sb.append("disable_active_migration(");
        sb.append(this.disableActiveMigration);
        sb.append(") ");
        // preferred_address is never stored, so only a placeholder is printed.
        sb.append("preferred_address(...) ");
        sb.append("active_connection_id_limit(");
        sb.append(this.activeConnectionIdLimit);
        sb.append(") ");
        sb.append("initial_source_connection_id(");
        sb.append(StringUtils.toHex(this.initialSourceConnectionId, false));
        sb.append(") ");
        sb.append("retry_source_connection_id(");
        sb.append(StringUtils.toHex(this.retrySourceConnectionId, false));
        sb.append(") ");
        sb.append("version_information(");
        sb.append(this.versionInformation);
        sb.append(", ");
        sb.append(Arrays.toString(this.otherVersions));
        sb.append(")");
        return sb.toString();
    }
}

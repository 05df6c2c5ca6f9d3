/*
 * Base type for frame elements that carry a numeric type code, with a factory and a parser for a
 * packed byte array. parseAll reads a variable-length type code, has create pick the matching
 * subclass, and lets that element read its own body from the shared buffer. Each readFrom must
 * therefore consume exactly the bytes of its own frame. In this base class readFrom and writeTo do
 * nothing.
 */
package DradaTix;

import java.util.Vector;

class ProtocolElement {

    /**
     * Stays -1 for elements built directly; create overwrites it with the code that was read.
     */
    protected int type = -1;

    /**
     * get the type
     */
    public int getType() {
        return type;
    }

    /**
     * check if is valid.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * read from a buffer.
     *
     * @param buffer
     */
    public void readFrom(PacketBuffer buffer) {
    }

    /**
     * write to a buffer.
     */
    public void writeTo(PacketBuffer buffer) {
    }

    /**
     * get encoded size.
     */
    public int encodedSize() {
        // Measures the size by writing into a scratch buffer, so each call costs a full writeTo.
        PacketBuffer buffer = new PacketBuffer();
        writeTo(buffer);
        return buffer.size();
    }

    /**
     * create the element according to the type.
     *
     * @param type
     */
    public static ProtocolElement create(int type) {
        ProtocolElement frame = null;
        // Some codes share a class, such as 2 and 3 for AckFrame or 8 through 15 for
        // StreamMessage; the type field set below still records the exact code.
        switch (type) {
            case 0:
                frame = new PaddingFrame();
                break;
            case 1:
                frame = new PingFrame();
                break;
            case 2:
            case 3:
                frame = new AckFrame();
                break;
            case 4:
                frame = new ResetStreamFrame();
                break;
            case 5:
                frame = new StopSendingFrame();
                break;
            case 6:
                frame = new CryptoFrame();
                break;
            case 7:
                frame = new NewTokenFrame();
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                frame = new StreamMessage();
                break;
            case 16:
                frame = new MaxDataFrame();
                break;
            case 17:
                frame = new MaxStreamDataFrame();
                break;
            case 18:
            case 19:
                frame = new MaxStreamsFrame();
                break;
            case 20:
                frame = new DataBlockedFrame();
                break;
            case 21:
                frame = new StreamDataBlockedFrame();
                break;
            case 22:
            case 23:
                frame = new StreamsBlockedFrame();
                break;
            case 24:
                frame = new NewConnectionIdFrame();
                break;
            case 25:
                frame = new RetireConnectionIdPacket();
                break;
            case 26:
                frame = new PathChallengeFrame();
                break;
            case 27:
                frame = new PathResponseFrame();
                break;
            case 28:
                // Of the classes built here, only ConnectionCloseFrame receives its code in the
                // constructor, before the type field is assigned.
                frame = new ConnectionCloseFrame(28);
                break;
            case 29:
                frame = new ConnectionCloseFrame(29);
                break;
            case 30:
                frame = new HandshakeDoneFrame();
                break;
            default:
                // Unknown types fall back to a plain element.
                frame = new ProtocolElement();
                break;
        }
        // Assigned after construction and overrides any value a constructor set.
        frame.type = type;
        return frame;
    }

    /**
     * parse all frames in a byte array.
     *
     * @param bs
     */
    public static Vector parseAll(byte[] bs) {
        Vector frames = new Vector();
        PacketBuffer buffer = new PacketBuffer(bs);
        int type;
        ProtocolElement frame;
        while (buffer.remaining() > 0) {
            type = (int) buffer.readVarLong();
            frame = create(type);
            // An unknown code gives a base element whose readFrom reads nothing, so the bytes that
            // follow that code are read as the next type code.
            frame.readFrom(buffer);
            frames.add(frame);
        }
        return frames;
    }
}

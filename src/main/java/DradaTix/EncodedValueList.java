/*
 * Reads and writes a length-prefixed list of byte values, optionally preceded by a header and with
 * an Attribute after each value; decode and encode lay out the same fields in the same order.
 */
package DradaTix;

import java.util.Vector;

class EncodedValueList {

    public boolean withAttributes = true;
    public byte[] header = Constants.EMPTY_BYTES;
    public Vector values = new Vector();
    public Vector attributes = new Vector();

    public EncodedValueList(boolean withAttributes) {
        this.withAttributes = withAttributes;
    }

    /**
     * offset is a one-element in/out cursor: reading starts at offset[0], which ends up past the
     * header and value block; decoded items are appended to values and attributes, not replacing
     * earlier ones.
     */
    public void decode(byte[] bytes, int[] offset) {
        byte[] rawValues;
        DataBuffer helper = new DataBuffer(bytes, offset[0], bytes.length - offset[0]);

        if (withAttributes) {
            int headerLength = helper.readHeaderLength();
            header = helper.readBytes(headerLength);
        }
        int valuesLength = helper.readLength();
        if (valuesLength == 0) {
            offset[0] = helper.position();
            return;
        }
        rawValues = helper.readBytes(valuesLength);
        offset[0] = helper.position();

        helper = new DataBuffer(rawValues);
        while (helper.remaining() > 0) {
            int vLength = helper.readLength();

            // A negative length adds nothing; an attribute is read only while bytes remain, so the
            // final value may have none.
            if (vLength >= 0) {
                values.add(helper.readBytes(vLength));
                if (withAttributes && helper.remaining() > 0) {
                    Attribute attribute = new Attribute();
                    attribute.read(helper);
                    attributes.add(attribute);
                }
            }
        }
    }

    public byte[] encode() {
        DataBuffer helper = new DataBuffer();
        if (withAttributes) {
            helper.writeHeaderLength(header.length);
            if (header.length > 0) {
                helper.writeBytes(header);
            }
        }
        DataBuffer helper1 = new DataBuffer();
        for (int i = 0; i < values.size(); i++) {
            byte[] v = (byte[]) values.get(i);
            helper1.writeLength(v.length);
            helper1.writeBytes(v);
            if (withAttributes) {
                // Values beyond the attributes list get a default Attribute, so each value is
                // followed by one.
                Attribute a = (i < attributes.size()) ? (Attribute) attributes.get(i) : new Attribute();
                helper1.writeBytes(a.encode());
            }
        }
        // The block length is written even when zero, which decode reads back as an empty list.
        helper.writeLength(helper1.size());
        if (helper1.size() > 0) {
            helper.writeBytes(helper1.toBytes());
        }
        return helper.toBytes();
    }
}

/*
 * Converts MQTT 5 PUBLISH properties between parallel lists of name and value strings and their
 * wire bytes. NAMES, IDS and the letters of KINDS are parallel tables indexed alike, so a name's
 * position picks both its identifier and the layout of its value. writeProperties encodes into a
 * scratch PropertyWriter so that the total length can be written ahead of the properties.
 * readProperties decodes bytes whose length prefix has already been taken off.
 */
package DradaTix;

import java.util.List;

/**
 * MQTT 5 PUBLISH properties (MQTT 5.0 §3.3.2.3) by name; a UserProperty value is
 * written "key:value".
 */
class PropertyCodec {
    private static final String[] NAMES = {"PayloadFormatIndicator", "MessageExpiryInterval", "ContentType",
            "ResponseTopic", "CorrelationData", "SubscriptionIdentifier", "TopicAlias", "UserProperty"};
    /**
     * Each identifier shares its position with its entry in NAMES and its letter in KINDS, so
     * reordering one table means reordering all three.
     */
    private static final int[] IDS = {0x01, 0x02, 0x03, 0x08, 0x09, 0x0b, 0x23, 0x26};
    // byte, four-byte int, string (binary data has the same layout), variable int, two-byte int, string pair
    private static final String KINDS = "bisssvhp";

    // Writes the property length, then the properties.
    public static void writeProperties(PropertyWriter out, List<String> names, List<String> values) {
        // Properties go into a scratch buffer first because their length, a variable byte integer
        // that must come before them, is only known once they are encoded.
        PropertyWriter pw = new PropertyWriter();
        for (int i = 0; i < names.size(); i++) {
            // Names match case-insensitively. An unknown name throws before anything reaches out,
            // since out is only written after the loop.
            int k = indexOf(names.get(i));
            String v = values.get(i);
            pw.writeVarInt(IDS[k]);
            switch (KINDS.charAt(k)) {
                case 'b': pw.writeByte(Integer.parseInt(v)); break;
                case 'i': pw.writeInt32(Long.parseLong(v)); break;
                case 'v': pw.writeVarInt(Integer.parseInt(v)); break;
                case 'h': pw.writeUInt16(Integer.parseInt(v)); break;
                // A user property splits at its first colon: "a:b:c" gives key "a" and value
                // "b:c". Without a colon the whole text is the key and the value is empty.
                case 'p':
                    int c = v.indexOf(':');
                    pw.writeString(c < 0 ? v : v.substring(0, c));
                    pw.writeString(c < 0 ? "" : v.substring(c + 1));
                    break;
                default: pw.writeString(v);
            }
        }
        // For example, a 200-byte body gets the two-byte length prefix C8 01 before it.
        out.writeVarInt(pw.size());
        out.writeBytes(pw.toByteArray());
    }

    // Reads the properties (without their length) into names and values.
    public static void readProperties(byte[] data, List<String> names, List<String> values) {
        PropertyWriter in = new PropertyWriter();
        in.writeBytes(data);
        names.clear();
        values.clear();
        // Reading stops at the end of data. A property cut off partway throws
        // IllegalStateException from the reader.
        while (in.getPosition() < data.length) {
            int id = in.readVarInt(), k = 0;
            while (k < IDS.length && IDS[k] != id)
                k++;
            // An identifier missing from IDS has no known layout, so its value's length cannot be
            // found and decoding cannot go on.
            if (k == IDS.length)
                throw new IllegalArgumentException("Malformed MQTT property " + id);
            names.add(NAMES[k]);
            switch (KINDS.charAt(k)) {
                case 'b': values.add("" + in.readByte()); break;
                case 'i': values.add("" + in.readInt32()); break;
                case 'v': values.add("" + in.readVarInt()); break;
                case 'h': values.add("" + in.readUInt16()); break;
                // Key and value are joined as key:value, the form writeProperties splits again.
                case 'p': values.add(in.readString() + ":" + in.readString()); break;
                default: values.add(in.readString());
            }
        }
    }

    /**
     * Linear search over the names; the returned index serves IDS and KINDS alike.
     */
    private static int indexOf(String name) {
        for (int k = 0; k < NAMES.length; k++)
            if (NAMES[k].equalsIgnoreCase(name))
                return k;
        throw new IllegalArgumentException("Unknown MQTT property " + name);
    }
}
